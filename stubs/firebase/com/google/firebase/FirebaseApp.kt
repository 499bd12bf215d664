// Stand-in for Firebase's FirebaseApp: the real library is not served whole here and its push
// service needs Google's servers. Only the call that the app makes is written.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /** Returns the default app, made on the first call. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            default ?: synchronized(this) {
                default ?: FirebaseApp(context.applicationContext).also { default = it }
            }

        internal fun requireDefault(): FirebaseApp =
            checkNotNull(default) { "FirebaseApp is not initialized: call FirebaseApp.initializeApp(context) first." }
    }
}
