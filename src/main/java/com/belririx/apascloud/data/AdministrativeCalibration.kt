package com.belririx.apascloud.data

/**
 * A device opened for calibration, with its current values and the changes made to them.
 */
data class AdministrativeCalibration(
    val deviceId: String,
    val displayName: String,
    val values: Map<String, String>,
    val changes: List<CalibrationChange>
)
