// Stand-in for Firebase Cloud Messaging: the push service needs Google's servers, so the
// registration token is made on this machine, kept in the app's private preferences, and handed
// back through the real play-services-tasks Task. Only the calls that the app makes are written.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    /** This installation's registration token. */
    val token: Task<String>
        get() {
            val preferences = app.applicationContext.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: "local-${UUID.randomUUID()}".also { preferences.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.requireDefault())
    }
}
