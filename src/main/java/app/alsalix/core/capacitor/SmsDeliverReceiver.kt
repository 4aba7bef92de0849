package app.alsalix.core.capacitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import org.json.JSONObject

/**
 * Receives `SMS_DELIVER`, which only the default SMS app is sent.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return

    // A null or empty parts array leaves nothing to store.
    val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
    if (parts.isEmpty()) return

    // Which SIM received it, when the intent says so.
    val subscription = intent.getIntExtra("subscription", -1).takeIf { it >= 0 }

    // goAsync keeps the broadcast alive until finish in the finally block, so the work can move to
    // smsExecutor.
    val pending = goAsync()
    val app = context.applicationContext
    smsExecutor.execute {
      try {
        // A concatenated message arrives as several parts under one originating
        // address; rejoining them gives back the whole message.
        val byAddress = LinkedHashMap<String, MutableList<SmsMessage>>()
        for (part in parts) {
          // Parts with no address at all are grouped under the same key.
          val address = part.displayOriginatingAddress ?: part.originatingAddress ?: ""
          byAddress.getOrPut(address) { ArrayList() }.add(part)
        }

        for ((address, group) in byAddress) {
          val body = group.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }
          // The whole message takes the first part's timestamp.
          val timestamp = group.first().timestampMillis
          val now = System.currentTimeMillis()

          // A null result leaves providerId out of the input below.
          val stored = PulseSms.writeIncoming(app, address, body, timestamp, now, subscription)

          val input = JSONObject().put("address", address).put("body", body).put("at", now)
          stored?.let { input.put("providerId", it) }
          subscription?.let { input.put("sim", it) }

          val received = JSONObject(PulseCoreHolder.get(app).call("smsReceived", input.toString()))

          // With the app in the foreground the UI is told directly, and no notification is posted.
          if (PulseCoreHolder.foreground) {
            PulseCorePlugin.emitSms(JSONObject().put("kind", "received").put("received", received))
          } else {
            SmsNotifier.show(app, received, body, address)
          }
        }

        PulseSms.cleanup(app)
        // Sync now, while the process is awake.
        PushWake.relaySoon(app)
      } catch (t: Throwable) {
        Log.w("PulseSms", "could not handle an incoming SMS", t)
      } finally {
        // Always reached, even on failure, so the broadcast is never left pending.
        pending.finish()
      }
    }
  }
}
