/*
 * Describes one numbered capacitor step whose configured kvar and relay state may each be null.
 */
package com.belririx.apascloud.data

data class CapacitorStep(
    val number: Int,
    val configuredKvar: Double?,
    val relayOn: Boolean?
)
