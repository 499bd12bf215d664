/*
 * Immutable payout statement record; netMinor is a Long paired with a currency string, and
 * paymentReference may be null.
 */
package com.belririx.apascloud.data

data class ProviderPayout(
    val statementId: String,
    val paymentMonth: String,
    val eligibleDeviceCount: Int,
    val netMinor: Long,
    val currency: String,
    val state: String,
    val paymentReference: String?
)
