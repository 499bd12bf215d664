/*
 * Describes one phone communication event by kind, result, reason and number, with every timestamp
 * nullable except receivedAt.
 */
package com.belririx.apascloud.data

data class CommunicationEvent(
    val id: String,
    val kind: String,
    val result: String,
    val reason: String,
    val phoneNumber: String,
    val message: String?,
    val startedAt: String?,
    val answeredAt: String?,
    val endedAt: String?,
    val durationSeconds: Long?,
    val receivedAt: String
)
