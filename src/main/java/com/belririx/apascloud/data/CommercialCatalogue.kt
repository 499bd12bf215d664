/*
 * Pairs a list of commercial plans with a list of commercial models.
 */
package com.belririx.apascloud.data

data class CommercialCatalogue(
    val plans: List<CommercialPlan>,
    val models: List<CommercialModel>
)
