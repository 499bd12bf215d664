/*
 * Holds one immutable site plan draft: customer contact details, boards, generator, connectivity
 * and wiring length.
 */
package com.belririx.apascloud.data

/**
 * Only googleMapsUrl and generatorModulePowerSource may be null, and copy() yields a changed
 * draft.
 */
data class SitePlanDraft(
    val customerName: String,
    val address: String,
    val phone: String,
    val email: String,
    val googleMapsUrl: String?,
    val boards: List<SitePlanBoard>,
    val generatorCount: Int,
    val wifiAvailable: Boolean,
    val mobileProvider: String,
    val generatorModuleRequired: Boolean,
    val generatorModulePowerSource: String?,
    val wireMeters: Double
)
