package com.belririx.apascloud.data

/**
 * The access token is sent with each call; the refresh token renews it.
 */
data class SessionTokens(
    val accessToken: String,
    val refreshToken: String
)
