// Plain stand-in for Firebase Cloud Messaging (Google Play services is not on the host): the
// device's push service. Its token is made once for the install and kept in the app's data.
package com.google.firebase.messaging

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging private constructor(private val context: Context) {
    /** This install's registration token. */
    val token: Task<String>
        get() = synchronized(FirebaseMessaging::class.java) {
            val prefs = context.getSharedPreferences("fcm-stand-in", Context.MODE_PRIVATE)
            val kept = prefs.getString("token", null)
            if (kept != null) return Tasks.forResult(kept)
            val bytes = ByteArray(33).also { SecureRandom().nextBytes(it) }
            val made = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
            prefs.edit().putString("token", made).commit()
            Tasks.forResult(made)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
