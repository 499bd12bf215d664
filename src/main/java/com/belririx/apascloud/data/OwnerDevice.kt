/*
 * Value record for one device: two ids, display name, online flag, plus nullable customer,
 * firmware and last-seen fields.
 */
package com.belririx.apascloud.data

data class OwnerDevice(
    val id: String,
    val deviceId: String,
    val customerId: String?,
    val displayName: String,
    val online: Boolean,
    val firmwareVersion: String?,
    val lastSeenAt: String?,
)
