package com.belririx.apascloud.data

/**
 * One electrical reading; each value may be missing from a sample.
 */
data class TelemetrySample(
    val observedAt: String,
    val voltageVolts: Double?,
    val totalPowerWatts: Double?,
    val powerFactor: Double?
)
