package app.alsalix.core.capacitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import org.json.JSONObject

/**
 * The reply typed into an SMS notification. It sends on its own and then tidies
 * up: the read state and the notification.
 */
class SmsReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing or blank reply ends here, sending nothing.
    val body =
      RemoteInput.getResultsFromIntent(intent)
        ?.getCharSequence(SmsNotifier.REPLY_KEY)
        ?.toString()
        ?.takeIf { it.isNotBlank() } ?: return
    val address = intent.getStringExtra(EXTRA_ADDRESS) ?: return
    val thread = intent.getStringExtra(EXTRA_THREAD) ?: ""

    // On the shared single thread, a reply is handled in turn with incoming SMS.
    val pending = goAsync()
    val app = context.applicationContext
    smsExecutor.execute {
      try {
        PulseSms.send(app, address, body)
        // Replying counts as reading the thread.
        PulseCoreHolder.get(app).call("smsMarkRead", JSONObject().put("thread", thread).toString())
        // This is reached only after the send and mark-read succeed, so a failed send leaves the
        // notification up.
        SmsNotifier.cancel(app, thread)
      } catch (t: Throwable) {
        Log.w("PulseSms", "notification reply not sent", t)
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    /**
     * These keys must match the extras SmsNotifier puts on the reply intent.
     */
    const val EXTRA_ADDRESS = "app.alsalix.smsReplyTo"
    const val EXTRA_THREAD = "app.alsalix.smsReplyThread"
  }
}
