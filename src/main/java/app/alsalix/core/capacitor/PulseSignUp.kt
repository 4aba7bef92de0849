package app.alsalix.core.capacitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import java.security.MessageDigest

/**
 * The app's SMS Retriever listener for sign-up codes.
 *
 * The server ends its code SMS with the app's hash; the retriever hands such messages to the app
 * without any SMS permission. One listener at a time; it hands over one code, then stops.
 */
object PulseSignUp {
    /** A code is the first run of 4 to 8 digits that is not part of a longer run. */
    private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    private var receiver: BroadcastReceiver? = null

    /**
     * Answers the app hash through [onHash] (null when it cannot be worked out or the retriever
     * does not start), then hands the code of the first message holding the hash to [onCode].
     */
    @Synchronized
    fun listen(context: Context, onHash: (String?) -> Unit, onCode: (String) -> Unit) {
        val app = context.applicationContext
        stop(app)
        val hash = appHash(app)
        if (hash == null) {
            onHash(null)
            return
        }
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                if (!message.contains(hash)) return
                // The hash is taken out first, so digits inside it are never read as the code.
                val code = CODE.find(message.replace(hash, " "))?.value ?: return
                synchronized(this@PulseSignUp) {
                    if (receiver !== this) return
                    stop(app)
                }
                onCode(code)
            }
        }
        // Only the retriever, which holds SEND_PERMISSION, can deliver to this receiver.
        ContextCompat.registerReceiver(
            app,
            listener,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiver = listener
        SmsRetriever.getClient(app).startSmsRetriever()
            .addOnSuccessListener { onHash(hash) }
            .addOnFailureListener {
                synchronized(this) {
                    if (receiver === listener) stop(app)
                }
                onHash(null)
            }
    }

    /** Unregisters the listener, if one is registered. */
    @Synchronized
    fun stop(context: Context) {
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
    }

    /**
     * The 11-character hash the SMS Retriever API matches: the first 9 bytes of the SHA-256 of
     * "<package> <signing certificate as hex chars>", in base64.
     */
    private fun appHash(context: Context): String? {
        val signature = runCatching { signers(context) }.getOrNull()?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${context.packageName} ${signature.toCharsString()}".toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP)
            .substring(0, 11)
    }

    @Suppress("DEPRECATION")
    private fun signers(context: Context): Array<Signature>? {
        val manager = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
    }
}
