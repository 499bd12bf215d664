/*
 * Pairs a device identifier with the name shown for it.
 */
package com.belririx.apascloud.data

data class SubscriptionDevice(
    val deviceId: String,
    val displayName: String
)
