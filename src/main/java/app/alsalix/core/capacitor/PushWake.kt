package app.alsalix.core.capacitor

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * Handles a wake-up push while the app is in the background: one short sync,
 * then notifications for new messages and calls, and any SMS requests from
 * linked devices that arrived with it.
 *
 * With the app in the foreground nothing is done here (see [PulseCoreHolder.foreground]).
 */
object PushWake {
  private const val TAG = "PulsePush"

  /** Time budget for the background sync. */
  private const val BUDGET_MS = 8_000UL

  /** Time budget for the sync that posts the outcomes of SMS requests. */
  private const val RELAY_BUDGET_MS = 5_000UL

  fun handle(context: Context) {
    // Nothing runs while the app is in the foreground, not even the sync.
    if (PulseCoreHolder.foreground) return

    val url = PulseSettings.wsUrl(context)
    if (url == null) {
      Log.w(TAG, "no gateway URL yet (the app has not been opened since install)")
      return
    }

    val events =
      try {
        JSONArray(PulseCoreHolder.get(context).syncOnce(url, PulseSettings.apiUrl(context).orEmpty(), BUDGET_MS))
      } catch (e: Exception) {
        Log.w(TAG, "background sync failed: ${e.message}")
        return
      }

    Notifier.showNewMessages(context, events)

    // Runs the ringing gate for each call the sync recorded.
    val callIds = LinkedHashSet<String>()
    // The set passes a call that appears in several events only once, in first-seen order.
    for (i in 0 until events.length()) {
      val event = events.getJSONObject(i)
      if (event.optString("type") == "call") callIds.add(event.optString("callId"))
    }
    if (callIds.isNotEmpty()) CallNotices.afterSync(context, callIds)

    // Serves SMS requests from linked devices that came down with this sync.
    var any = false

    for (i in 0 until events.length()) {
      val event = events.getJSONObject(i)
      if (event.optString("type") != "smsRequest") continue
      // A failing request is logged and the rest still run. If every request failed, `any` stays
      // false and no second sync happens.
      try {
        PulseSms.handleRequest(context, event.optString("requestId"), event.getJSONObject("action"))
        any = true
      } catch (t: Throwable) {
        Log.w(TAG, "SMS request from a linked device failed: ${t.message}")
      }
    }

    // With no request handled there are no outcomes to post, so the second sync is skipped.
    if (!any) return
    // A second short sync posts the outcomes of the handled requests.
    try {
      PulseCoreHolder.get(context).syncOnce(
        url,
        PulseSettings.apiUrl(context).orEmpty(),
        RELAY_BUDGET_MS
      )
    } catch (e: Exception) {
      Log.w(TAG, "SMS relay after a request failed: ${e.message}")
    }
  }

  /**
   * Runs [handle] on its own thread, unless the app is in the foreground.
   */
  fun relaySoon(context: Context) {
    if (PulseCoreHolder.foreground) return
    // The caller returns at once. The foreground check is repeated inside handle, when the thread
    // runs.
    Thread({ handle(context) }, "pulse-sms-relay").start()
  }
}
