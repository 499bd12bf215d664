package com.belririx.apascloud.data

/**
 * The ISO-8601 instants that a history section was loaded for, kept as given.
 */
data class HistoryRange(
    val from: String,
    val to: String
)
