/*
 * Reads one call's summary from the core as JSON through the "callInfo" command and turns it into
 * Info. After a sync, each touched call either starts the ringing service or stops it and may post
 * a missed-call notice. Missed notices go on a channel that is created, if absent, just before
 * each post. VIOLET and launchIntent are also used by the ongoing-call service, so the two kinds
 * of call notice share a colour and an open target.
 */
package app.alsalix.core.capacitor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Turns what the core reports about calls into OS notices: ringing, and
 * missed-call notifications.
 */
object CallNotices {
    /** Accent colour of the call and message notifications. */
    const val VIOLET: Int = 0xFF7C3AED.toInt()

    private const val CHANNEL_MISSED = "missed_calls_v1"

    /** What the notices need to know about one call. */
    data class Info(
        val callId: String,
        val conversation: String,
        val title: String?,
        val video: Boolean,
        val outcome: String,
        val outgoing: Boolean,
        val seen: Boolean,
        val ringUntil: Long,
        val accepted: Boolean,
    ) {
        /**
         * ringUntil is compared with System.currentTimeMillis, so it is epoch milliseconds; an
         * incoming "ringing" call with a deadline 1000 ms ahead rings, and the same call a second
         * later does not.
         */
        val ringing: Boolean get() = !outgoing && outcome == "ringing" && ringUntil > System.currentTimeMillis()
    }

    /**
     * Returns null when the core answers with the text "null", meaning it has no summary for that
     * id.
     */
    fun info(
        context: Context,
        callId: String,
    ): Info? {
        val summary =
            PulseCoreHolder.get(context)
                .call("callInfo", JSONObject().put("callId", callId).toString())
        if (summary == "null") return null
        val obj = JSONObject(summary)
        val call = obj.getJSONObject("call")
        // A JSON null or empty title becomes null, so missed() falls back to the unknown-caller
        // string; absent flags read as false and an absent ringUntil as 0, which makes ringing
        // false.
        return Info(
            callId = callId,
            conversation = call.getString("conversation"),
            title = if (obj.isNull("title")) null else obj.optString("title").ifEmpty { null },
            video = call.optBoolean("video"),
            outcome = call.getString("outcome"),
            outgoing = call.optBoolean("outgoing"),
            seen = call.optBoolean("seen"),
            ringUntil = call.optLong("ringUntil"),
            accepted = obj.optBoolean("accepted"),
        )
    }

    /**
     * Reports the end of the call to the core through the "callEnded" command.
     */
    fun ended(context: Context, callId: String) {
        try {
            PulseCoreHolder.get(context)
                .call("callEnded", JSONObject().put("callId", callId).toString())
        } catch (e: Exception) {
        }
    }

    /** After a sync pass, rings or shows a missed call for each touched call. */
    fun afterSync(context: Context, callIds: Collection<String>) {
        // Each id is handled on its own: a call whose summary cannot be read or parsed is skipped,
        // and the loop goes on with the rest.
        for (callId in callIds) {
            val info =
                try {
                    info(context, callId)
                } catch (e: Exception) {
                    null
                } ?: continue
            if (info.ringing && info.accepted) {
                // Only an accepted call rings.
                CallRingService.start(context, info)
            } else {
                CallRingService.stop(context, callId)
                // Ringing is stopped first, so a call that has just turned missed loses its ring
                // before the missed notice appears; only unseen, accepted missed calls get a
                // notice.
                if (info.outcome == "missed" && !info.seen && info.accepted) missed(context, info)
            }
        }
    }

    /** Creates the missed-call channel unless it already exists. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_MISSED) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MISSED,
                context.getString(R.string.pulse_channel_missed_calls),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    /** A missed call: one notice per call, keyed by [missedId], so a repeat
     *  replaces rather than stacks. */
    fun missed(context: Context, info: Info) {
        val manager = NotificationManagerCompat.from(context)
        // Nothing is built or posted while notifications are turned off for the app.
        if (!manager.areNotificationsEnabled()) return
        ensureChannel(context)
        val title = info.title ?: context.getString(R.string.pulse_call_unknown)
        val text =
            context.getString(
                if (info.video) R.string.pulse_call_missed_video else R.string.pulse_call_missed_voice,
            )
        // The request code comes from the call id, so each call gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not swap one call's conversation extra into another's.
        val pending =
            PendingIntent.getActivity(
                context,
                info.callId.hashCode(),
                launchIntent(context).putExtra("app.alsalix.conversation", info.conversation),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            NotificationCompat.Builder(context, CHANNEL_MISSED)
                .setSmallIcon(R.drawable.ic_stat_pulse)
                .setColor(VIOLET)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
        try {
            manager.notify(missedId(info.callId), notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * The same call id always yields the same number, so posting the notice again for one call
     * replaces the earlier one.
     */
    fun missedId(callId: String): Int = "missed:$callId".hashCode()

    /** The app's launcher activity, brought back to the front. */
    fun launchIntent(context: Context): Intent =
        (
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent()
        ).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
}
