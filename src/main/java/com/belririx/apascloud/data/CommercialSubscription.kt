/*
 * Groups a subscription's plan identity, state, optional links and dates, and device list into one
 * value.
 */
package com.belririx.apascloud.data

/**
 * The generated equals compares every property, including the devices list element by element.
 */
data class CommercialSubscription(
    val id: String,
    val externalId: String,
    val customerId: String,
    val planCode: String,
    val planVersion: String,
    val planName: String,
    val state: String,
    val activationUrl: String?,
    val managementUrl: String?,
    val effectiveFrom: String?,
    val effectiveUntil: String?,
    val cancellationEffectiveAt: String?,
    val nextBillingAt: String?,
    val updatedAt: String,
    val devices: List<SubscriptionDevice>,
    val safetyNotice: String
)
