/*
 * Started by show(), which marks the call as wanted and sends the title and video flag.
 * onStartCommand then either handles the hang-up button, refreshes an existing notice, or goes
 * foreground. Two companion flags span service instances and threads. running records whether
 * startForeground succeeded and is cleared in onDestroy. wanted lets a stop() that arrives before
 * the service is up make the new instance stop itself. Hang-up is forwarded to the plugin as a
 * "hangUp" event.
 */
package app.alsalix.core.capacitor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service for a call in progress: shows a call-style ongoing
 * notification with a chronometer and a hang-up button, and holds the
 * microphone and camera foreground types that have been granted.
 */
class CallOngoingService : Service() {
    /**
     * Title and video persist across start commands, so an intent without those extras keeps the
     * previous values.
     */
    private var title: String = ""
    private var video: Boolean = false
    /**
     * Fixed when the instance is created; it is the chronometer base for every refresh of the
     * notice.
     */
    private val startedAt = System.currentTimeMillis()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The hang-up button of this notification.
        if (intent?.action == ACTION_HANG_UP) {
            // When emitCall reports false, the service stops itself, so the ongoing notice does
            // not stay up with nothing to end the call.
            if (!PulseCorePlugin.emitCall("hangUp", null)) stopSelf()
            return START_NOT_STICKY
        }
        intent?.getStringExtra(EXTRA_TITLE)?.let { title = it }
        // A missing extra keeps the current video value rather than resetting it to false.
        video = intent?.getBooleanExtra(EXTRA_VIDEO, video) ?: video
        ensureChannel()
        // Already foreground: the same notification id is re-posted with fresh content instead of
        // calling startForeground again.
        if (running) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
            return START_NOT_STICKY
        }
        running = goForeground()
        // Stops when neither foreground attempt worked, or when stop() cleared wanted while this
        // start was in flight.
        if (!running || !wanted) stopSelf()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The call outlives its screen; the service keeps running.
        Log.i(TAG, "app swiped away during a call; the call goes on")
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    /** Goes foreground with the granted types, falling back to the phone-call
     *  type alone. Never throws. */
    private fun goForeground(): Boolean =
        try {
            // First attempt holds every type whose permission is granted, as built by types().
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), types())
            true
        } catch (error: Exception) {
            Log.w(TAG, "could not hold the microphone and camera", error)
            try {
                // Second attempt holds only the phone-call type; if that also throws, false makes
                // onStartCommand stop the service.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                true
            } catch (degraded: Exception) {
                Log.w(TAG, "could not keep the call going in the background", degraded)
                false
            }
        }

    /**
     * Example: microphone granted on a voice call gives PHONE_CALL or MICROPHONE; camera is added
     * only on a video call with the camera permission granted.
     */
    private fun types(): Int {
        // A type is held only when its permission is granted.
        var bits = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            bits = bits or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        if (video && granted(Manifest.permission.CAMERA)) {
            bits = bits or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        return bits
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.pulse_channel_ongoing_calls),
                NotificationManager.IMPORTANCE_LOW,
            ).also { it.setShowBadge(false) },
        )
    }

    private fun notification(): Notification {
        // Request codes 0 and 1 keep the open and hang-up PendingIntents distinct.
        val open =
            PendingIntent.getActivity(
                this,
                0,
                CallNotices.launchIntent(this),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // The end-call button comes back to this service.
        val hangUp =
            PendingIntent.getService(
                this,
                1,
                Intent(this, CallOngoingService::class.java).setAction(ACTION_HANG_UP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // The caller person falls back to the unknown-caller string when the title is empty, while
        // the content title shows the raw title.
        val person =
            Person.Builder()
                .setName(title.ifEmpty { getString(R.string.pulse_call_unknown) })
                .build()
        val notice =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pulse)
                .setColor(CallNotices.VIOLET)
                .setContentTitle(title)
                .setContentText(getString(if (video) R.string.pulse_call_ongoing_video else R.string.pulse_call_ongoing_voice))
                .setContentIntent(open)
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangUp))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                // The chronometer counts from the service's start, so refreshes
                // do not reset it.
                .setOnlyAlertOnce(true)
                .setUsesChronometer(true)
                .setWhen(startedAt)
                .build()
        return notice
    }

    companion object {
        private const val TAG = "PulseCall"
        private const val CHANNEL_ID = "ongoing_calls_v1"
        private const val NOTIFICATION_ID = 0x1268
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VIDEO = "video"
        private const val ACTION_SHOW = "app.alsalix.core.call.SHOW"
        private const val ACTION_HANG_UP = "app.alsalix.core.call.HANG_UP"

        /**
         * Volatile because the companion functions and the service callbacks may read and write
         * these flags from different threads.
         */
        @Volatile
        private var running: Boolean = false

        @Volatile
        private var wanted: Boolean = false

        /** Shows the ongoing-call notice; when already running, only the
         *  content is refreshed. */
        fun show(
            context: Context,
            title: String,
            video: Boolean,
        ) {
            // Set before the start request, so the service sees the call as wanted when it checks
            // at the end of onStartCommand.
            wanted = true
            val intent =
                Intent(context, CallOngoingService::class.java)
                    .setAction(ACTION_SHOW)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_VIDEO, video)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Exception) {
                // The call goes on without the service; only logged.
                Log.w(TAG, "could not start the call service", error)
            }
        }

        /** Call over: stops the service. Safe to call when nothing is
         *  showing. */
        fun stop(context: Context) {
            wanted = false
            // With no running service nothing is stopped; clearing wanted is enough, because a
            // service that is still starting checks it and stops itself.
            if (running) context.stopService(Intent(context, CallOngoingService::class.java))
        }
    }
}
