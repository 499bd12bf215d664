/*
 * Holds one fault record: an Int bit plus event, severity, state and observedAt strings.
 */
package com.belririx.apascloud.data

data class FaultEvent(
    val bit: Int,
    val event: String,
    val severity: String,
    val state: String,
    val observedAt: String,
)
