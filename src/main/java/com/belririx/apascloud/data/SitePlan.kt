package com.belririx.apascloud.data

/**
 * A site plan as the server keeps it; quotedTotalMinor is null until a quotation is sent.
 */
data class SitePlan(
    val id: String,
    val planNumber: String,
    val customerName: String,
    val state: String,
    val createdAt: String,
    val quotedTotalMinor: Long?
)
