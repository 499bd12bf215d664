package com.belririx.apascloud.push

import android.content.Context
import java.util.UUID

/**
 * Push settings kept on this phone: one installation id, the signed-in user, and per user whether
 * push is on and which sound each fault uses.
 */
class PushPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("apas_push", Context.MODE_PRIVATE)

    /** Made on first use and kept, so the server sees one installation per phone. */
    val installationId: String
        get() = preferences.getString(INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(INSTALLATION_ID, it).apply() }

    val activeUser: String?
        get() = preferences.getString(ACTIVE_USER, null)

    fun activate(userId: String) {
        preferences.edit().putString(ACTIVE_USER, userId).apply()
    }

    fun clearSession() {
        preferences.edit().remove(ACTIVE_USER).apply()
    }

    fun enabled(userId: String): Boolean = preferences.getBoolean("enabled.$userId", false)

    fun setEnabled(userId: String, enabled: Boolean) {
        preferences.edit().putBoolean("enabled.$userId", enabled).apply()
    }

    fun mode(userId: String, fault: String): FaultNotificationMode =
        preferences.getString("mode.$userId.$fault", null)
            ?.let { name -> FaultNotificationMode.entries.firstOrNull { it.name == name } }
            ?: FaultNotificationMode.SMALL_BEEP

    fun setMode(userId: String, fault: String, mode: FaultNotificationMode) {
        preferences.edit().putString("mode.$userId.$fault", mode.name).apply()
    }

    private companion object {
        const val INSTALLATION_ID = "installation_id"
        const val ACTIVE_USER = "active_user"
    }
}
