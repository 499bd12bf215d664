/*
 * Records one parameter change; the old and new values, the state and the creation time are all
 * kept as strings.
 */
package com.belririx.apascloud.data

data class CalibrationChange(
    val id: String,
    val parameter: String,
    val oldValue: String,
    val newValue: String,
    val reason: String,
    val state: String,
    val actorName: String,
    val createdAt: String
)
