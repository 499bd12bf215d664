/*
 * Holds an id, email and expiry, plus the device's id, uid, name and nullable customer id.
 */
package com.belririx.apascloud.data

data class PendingElectrician(
    val id: String,
    val deviceId: String,
    val email: String,
    val expiresAt: String,
    val deviceUid: String,
    val deviceName: String,
    val customerId: String?,
)
