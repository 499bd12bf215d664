/*
 * Immutable record of a pending worker tied to one device; contactPhone may be null.
 */
package com.belririx.apascloud.data

data class PendingFieldWorker(
    val id: String,
    val email: String,
    val expiresAt: String,
    val deviceId: String,
    val deviceUid: String,
    val deviceName: String,
    val contactPhone: String?
)
