/*
 * Immutable device assignment record; customerId and lastSeenAt may be null, but online is always
 * set.
 */
package com.belririx.apascloud.data

data class ProviderAssignment(
    val id: String,
    val deviceId: String,
    val displayName: String,
    val customerId: String?,
    val online: Boolean,
    val lastSeenAt: String?
)
