// Plain stand-in for Firebase's app registry (Google Play services is not on the host): the
// device's push service is always set up for this app.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /** The initialized apps: the default one, set up for [context]'s application. */
        @JvmStatic
        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> {
            val app = context.applicationContext
            val current = default?.takeIf { it.applicationContext === app }
            return listOf(current ?: FirebaseApp(app).also { default = it })
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
