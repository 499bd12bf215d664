package com.belririx.apascloud.data

/**
 * A device as the administrative list shows it; customerId and lastSeenAt may be null.
 */
data class AdministrativeDevice(
    val id: String,
    val deviceId: String,
    val displayName: String,
    val customerId: String?,
    val online: Boolean,
    val lastSeenAt: String?
)
