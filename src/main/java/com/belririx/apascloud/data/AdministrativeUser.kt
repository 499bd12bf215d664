package com.belririx.apascloud.data

/**
 * A user as the administrative list shows it; email and phone may each be null.
 */
data class AdministrativeUser(
    val id: String,
    val displayName: String,
    val role: String,
    val email: String?,
    val phone: String?
)
