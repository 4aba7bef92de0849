package app.alsalix.core.capacitor

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Sends a quick reply without UI: the system starts this service with
 * RESPOND_VIA_MESSAGE, a recipient and the text to send.
 */
class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val to = PulseSms.recipientOf(intent?.data)
        // An empty text counts as no text, so nothing is sent.
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotEmpty() }
        if (intent?.action == TelephonyManager.ACTION_RESPOND_VIA_MESSAGE &&
            to != null &&
            text != null
        ) {
            // The send runs off the main thread. stopSelf(startId) in finally ends this start
            // whether the send succeeded or threw.
            smsExecutor.execute {
                try {
                    PulseSms.send(applicationContext, to, text)
                } catch (e: Throwable) {
                    // a service without UI can only log the failure
                    Log.w("PulseSms", "quick reply not sent", e)
                } finally {
                    stopSelf(startId)
                }
            }
            // START_NOT_STICKY: if the process is killed, the service is not restarted and the
            // reply is not retried.
            return START_NOT_STICKY
        }
        // Wrong action, no recipient or no text: the service stops at once.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
