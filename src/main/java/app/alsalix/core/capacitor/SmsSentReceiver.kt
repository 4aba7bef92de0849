package app.alsalix.core.capacitor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the "message sent" broadcast for each part of an outgoing SMS and
 * records the result once, for the last part of the message.
 *
 * The intent extras are defined here, next to the code that reads them.
 */
class SmsSentReceiver : BroadcastReceiver() {
  companion object {
    const val EXTRA_LOCAL_ID = "app.alsalix.smsLocalId"
    const val EXTRA_PROVIDER_ID = "app.alsalix.smsProviderId"
    const val EXTRA_LAST_PART = "app.alsalix.smsLastPart"
  }

  override fun onReceive(context: Context, intent: Intent) {
    // A missing extra counts as the last part, so a single-part message without it is still
    // recorded.
    if (!intent.getBooleanExtra(EXTRA_LAST_PART, true)) {
      // Not the last part of the message.
      return
    }

    val sent = resultCode == Activity.RESULT_OK
    val localId = intent.getLongExtra(EXTRA_LOCAL_ID, -1L)
    val providerId = intent.getLongExtra(EXTRA_PROVIDER_ID, -1L)
    // Without a local id there is nothing to record. This returns before `goAsync`, so no pending
    // result is left unfinished. A provider id of -1 is still passed on.
    if (localId < 0L) {
      return
    }

    // `goAsync` keeps the broadcast alive while the result is recorded on the
    // executor, and it must be told when that is done.
    val pending = goAsync()
    // The application context outlives this call, unlike the receiver's context.
    val appContext = context.applicationContext
    smsExecutor.execute {
      try {
        PulseSms.sendResult(appContext, localId, providerId, sent)
      } catch (error: Throwable) {
        Log.w("PulseSms", "could not record an SMS send result", error)
      } finally {
        // This runs in `finally` so the broadcast is released even when recording throws.
        pending.finish()
      }
    }
  }
}
