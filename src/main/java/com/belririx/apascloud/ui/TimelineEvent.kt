/*
 * Immutable record of one timeline entry, visible only within this file.
 */
package com.belririx.apascloud.ui

private data class TimelineEvent(
    val bit: Int,
    val label: String,
    val detail: String,
    val state: String,
    val observedAt: String,
)
