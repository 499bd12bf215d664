/*
 * Immutable pairing of a command id with its state, both plain strings.
 */
package com.belririx.apascloud.data

data class PublishedCommand(
    val commandId: String,
    val state: String
)
