package com.belririx.apascloud.data

/**
 * An electrician's or technician's account: bank state, assigned devices and payouts. The bank
 * fields are null until details are submitted.
 */
data class ServiceProviderAccount(
    val id: String,
    val displayName: String,
    val bankState: String?,
    val bankAccountLast4: String?,
    val assignments: List<ProviderAssignment>,
    val payouts: List<ProviderPayout>
)
