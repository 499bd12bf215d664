/*
 * Fault with its event, severity and raise time, all as strings.
 */
package com.belririx.apascloud.data

data class ActiveFault(
    val event: String,
    val severity: String,
    val raisedAt: String
)
