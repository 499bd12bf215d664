/*
 * Immutable pair of a state string and its observation time, both kept as text.
 */
package com.belririx.apascloud.data

data class PresenceEvent(val state: String, val observedAt: String)
