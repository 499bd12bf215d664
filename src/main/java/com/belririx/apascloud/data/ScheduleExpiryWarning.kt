/*
 * Immutable warning about one output's schedule end date.
 */
package com.belririx.apascloud.data

data class ScheduleExpiryWarning(
    val deviceId: String,
    val deviceName: String,
    val groupName: String,
    val outputName: String,
    val endDate: String,
    val daysRemaining: Long
) {
    /**
     * Zero days remaining is not expired; -1 is.
     */
    val expired: Boolean get() = daysRemaining < 0
}
