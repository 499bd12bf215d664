/*
 * Immutable value holder for an authorization id, its expiry text and caller's last four phone
 * digits.
 */
package com.belririx.apascloud.data

data class NvmCallAuthorization(
    val id: String,
    val expiresAt: String,
    val callerPhoneLast4: String,
)
