/*
 * Carries a command's state string, while actualActive and errorCode are nullable and may be
 * absent.
 */
package com.belririx.apascloud.data

data class FeedCommandStatus(
    val state: String,
    val actualActive: Boolean?,
    val errorCode: Int?
)
