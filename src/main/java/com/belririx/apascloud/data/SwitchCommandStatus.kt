/*
 * Carries a switch command's state text and its nullable actual on/off reading.
 */
package com.belririx.apascloud.data

data class SwitchCommandStatus(
    val state: String,
    val actualOn: Boolean?
)
