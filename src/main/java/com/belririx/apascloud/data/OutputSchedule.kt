/*
 * Holds a date mode, optional from/to date strings and its ScheduleWindow list.
 */
package com.belririx.apascloud.data

data class OutputSchedule(
    val dateMode: String?,
    val fromDate: String?,
    val toDate: String?,
    val windows: List<ScheduleWindow>,
)
