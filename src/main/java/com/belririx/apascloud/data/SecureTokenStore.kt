package com.belririx.apascloud.data

import android.content.Context

/**
 * Keeps the refresh token in the app's private preferences, so a later start can restore the
 * session.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("apas_session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString(REFRESH_TOKEN, null)

    fun save(refreshToken: String) {
        preferences.edit().putString(REFRESH_TOKEN, refreshToken).apply()
    }

    fun clear() {
        preferences.edit().remove(REFRESH_TOKEN).apply()
    }

    private companion object {
        const val REFRESH_TOKEN = "refresh_token"
    }
}
