/*
 * Holds one model's code, title and availability, each as a plain string.
 */
package com.belririx.apascloud.data

data class CommercialModel(
    val modelCode: String,
    val title: String,
    val availability: String
)
