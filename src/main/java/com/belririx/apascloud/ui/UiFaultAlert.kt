/*
 * Immutable record of one device fault alert, visible only within this file.
 */
package com.belririx.apascloud.ui

private data class UiFaultAlert(
    val deviceName: String,
    val event: String,
    val severity: String,
    val raisedAt: String,
)
