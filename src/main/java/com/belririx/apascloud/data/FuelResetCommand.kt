/*
 * Carries a command id with fuelPercent and tankKwh, both held as Double values.
 */
package com.belririx.apascloud.data

data class FuelResetCommand(
    val commandId: String,
    val fuelPercent: Double,
    val tankKwh: Double,
)
