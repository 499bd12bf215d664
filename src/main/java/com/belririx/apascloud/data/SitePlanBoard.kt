package com.belririx.apascloud.data

/**
 * One electrical board of a site, with the motors it feeds.
 */
data class SitePlanBoard(
    val name: String,
    val motorCount: Int,
    val motorHorsePower: Double
)
