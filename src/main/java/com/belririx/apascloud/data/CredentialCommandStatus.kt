/*
 * Holds a credential command's state string and an optional numeric error code.
 */
package com.belririx.apascloud.data

data class CredentialCommandStatus(
    val state: String,
    val errorCode: Int?
)
