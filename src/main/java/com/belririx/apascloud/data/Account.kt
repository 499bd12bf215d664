/*
 * Account holding an id, display name, role, and optional email and phone.
 */
package com.belririx.apascloud.data

data class Account(
    val id: String,
    val displayName: String,
    val role: AccountRole,
    val email: String?,
    val phone: String?
)
