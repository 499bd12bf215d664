/*
 * Holds an invitation's email, expiry text and setup token, all non-null strings.
 */
package com.belririx.apascloud.data

data class TechnicianInvitation(
    val email: String,
    val expiresAt: String,
    val setupToken: String
)
