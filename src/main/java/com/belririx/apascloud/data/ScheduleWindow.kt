/*
 * Immutable slot entry whose on and off values may each be null.
 */
package com.belririx.apascloud.data

data class ScheduleWindow(
    val slot: Int,
    val on: String?,
    val off: String?
)
