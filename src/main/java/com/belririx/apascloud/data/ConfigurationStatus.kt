/*
 * Immutable snapshot pairing the desired and reported configuration maps with their revisions, a
 * pending flag, result text and an optional error.
 */
package com.belririx.apascloud.data

data class ConfigurationStatus(
    val desiredRevision: Long,
    val reportedRevision: Long,
    val pending: Boolean,
    val result: String,
    val error: String?,
    val desired: Map<String, Any?>,
    val reported: Map<String, Any?>,
    val reportedAt: String?,
    val fullReadbackComplete: Boolean
)
