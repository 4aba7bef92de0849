package app.alsalix.core.capacitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Rings for an incoming call from native code: a foreground service that plays
 * the ringtone, vibrates and keeps the call notification up until the call is
 * answered, declined, silenced, stopped or its ring time runs out.
 *
 * Actions:
 *  - [ACTION_RING]    start ringing + the call notification
 *  - [ACTION_STOP]    stop for a specific call (or for any call without an id)
 *  - [ACTION_DECLINE] / [ACTION_SILENCE]  from the notification actions
 *  - [ACTION_ANSWER]  carried by the answer intent that opens the app
 */
class CallRingService : Service() {

  companion object {
    private const val TAG = "PulseCallRing"

    const val CHANNEL_ID = "incoming_calls_v1"
    const val NOTIFICATION_ID = 4711

    const val ACTION_RING = "app.alsalix.core.call.RING"
    const val ACTION_STOP = "app.alsalix.core.call.STOP"
    const val ACTION_ANSWER = "app.alsalix.core.call.ANSWER"
    const val ACTION_DECLINE = "app.alsalix.core.call.DECLINE"
    const val ACTION_SILENCE = "app.alsalix.core.call.SILENCE"

    const val EXTRA_CALL_ID = "app.alsalix.call.id"
    const val EXTRA_CONVERSATION = "app.alsalix.call.conversation"
    const val EXTRA_TITLE = "app.alsalix.call.title"
    const val EXTRA_VIDEO = "app.alsalix.call.video"

    /** Absolute wall-clock (ms since epoch) the ring gives up at; one stamp per call. */
    const val EXTRA_RING_UNTIL = "app.alsalix.call.ringUntil"

    /** Ring time when no expiry is given, and the upper bound for any ring. */
    private const val RING_MS = 45_000L

    /** Bring the ringing up. Safe to call again for the same call. */
    fun start(context: Context, info: CallNotices.Info) {
      val intent = Intent(context, CallRingService::class.java)
        .setAction(ACTION_RING)
        .putExtra(EXTRA_CALL_ID, info.callId)
        .putExtra(EXTRA_CONVERSATION, info.conversation)
        .putExtra(EXTRA_TITLE, info.title ?: context.getString(R.string.pulse_call_unknown))
        .putExtra(EXTRA_VIDEO, info.video)
        .putExtra(EXTRA_RING_UNTIL, info.ringUntil)
      try {
        ContextCompat.startForegroundService(context, intent)
      } catch (e: Exception) {
        // A background start can be refused; log it and carry on.
        Log.w(TAG, "could not start ringing", e)
      }
    }

    /** Stop ringing for one call. Only that call: other offers may still ring. */
    fun stop(context: Context, callId: String?) {
      val intent = Intent(context, CallRingService::class.java).setAction(ACTION_STOP)
      if (callId != null) {
        intent.putExtra(EXTRA_CALL_ID, callId)
      }
      try {
        context.startService(intent)
      } catch (_: Exception) {
        // The service could not be reached. Still clear the notice, which is
        // the part the user can actually see.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
      }
    }

    /** Channel settings are fixed once the channel is created. */
    fun ensureChannel(context: Context) {
      val nm = context.getSystemService(NotificationManager::class.java)
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      val channel = NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.pulse_channel_calls),
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        // The service owns the sound and the vibration. A second set of
        // channel sounds would stack on top of the ringing.
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setBypassDnd(true)
        setShowBadge(false)
      }
      nm.createNotificationChannel(channel)
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var ringing: Ring? = null
  private var timeout: Runnable? = null

  private data class Ring(
    val callId: String,
    val conversation: String,
    val title: String,
    val video: Boolean,
  )

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Null for a STOP sent without an id, and for any intent without this extra.
    val callId = intent?.getStringExtra(EXTRA_CALL_ID)
    when (intent?.action) {
      // Only reached when the action matched, so intent is non-null here.
      ACTION_RING -> ring(intent!!)
      ACTION_STOP -> {
        // Without a call id we can only stop blindly, which is what a caller
        // that has no id means to ask for.
        if (callId == null || callId == ringing?.callId) stopEverything() else stopSelfIfIdle()
      }
      ACTION_SILENCE -> {
        // Quiet the phone; the notification stays up.
        stopAudio()
      }
      ACTION_DECLINE -> {
        if (callId != null && callId == ringing?.callId) {
          decline(callId)
          stopEverything()
        } else {
          // A decline for a call we are no longer ringing: nothing to send.
          stopEverything()
        }
      }
      else -> stopSelfIfIdle()
    }
    // A system restart would bring back no call data, so the service is not recreated.
    return START_NOT_STICKY
  }

  private fun ring(intent: Intent) {
    val callId = intent.getStringExtra(EXTRA_CALL_ID)
    if (callId == null) {
      stopSelfIfIdle()
      return
    }
    val ring = Ring(
      callId = callId,
      conversation = intent.getStringExtra(EXTRA_CONVERSATION).orEmpty(),
      title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.pulse_call_unknown),
      video = intent.getBooleanExtra(EXTRA_VIDEO, false),
    )

    // Ringing again for the same call changes nothing, not even the timeout.
    if (ring.callId == ringing?.callId) return
    // A second, different call is dropped here: it gets no notification and no timeout of its own.
    if (ringing != null) {
      // Only one call rings at a time; a second ring here would stack two
      // ringtones on top of each other.
      return
    }

    ringing = ring
    ensureChannel(this)
    val note = notification(ring)
    try {
      // Must come soon after startForegroundService in start(), or the system may stop the app.
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        note,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
      )
    } catch (e: Exception) {
      // The promotion can be refused; the call notification is then posted
      // as a plain notification instead.
      Log.w(TAG, "startForeground failed; posting the call notification without it", e)
      try {
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, note)
      } catch (se: SecurityException) {
        // Posting needs POST_NOTIFICATIONS on 13+ and can be refused.
        Log.w(TAG, "notifications are off: the call can't be shown", se)
      }
    }

    startRinging()

    // One timeout for the whole call, measured from the stamp, not from "now",
    // and kept between one second and RING_MS.
    val remaining = (intent.getLongExtra(EXTRA_RING_UNTIL, System.currentTimeMillis() + RING_MS) - System.currentTimeMillis())
      .coerceIn(1_000L, RING_MS)
    // Captures this ring, so the timeout still reports the right call after ringing has been
    // cleared.
    val runnable = Runnable { timedOut(ring) }
    handler.postDelayed(runnable, remaining)
    // Kept so stopEverything and onDestroy can remove it.
    timeout = runnable
  }

  /**
   * The ring ran out: stop ringing, report the call as ended and, when the
   * call's outcome is "missed", post the missed-call notice.
   */
  private fun timedOut(ring: Ring) {
    // Taken before stopEverything, because the thread below can outlive the service that stopSelf
    // ends.
    val app = applicationContext
    stopEverything()
    // Off the main thread: the missed-call notice depends on what comes back here.
    Thread({
      // Order matters: info is read only after ended has returned.
      CallNotices.ended(app, ring.callId)
      val info = CallNotices.info(app, ring.callId)
      if (info != null && info.outcome == "missed") {
        CallNotices.missed(app, info)
      }
    }, "pulse-call-missed").start()
  }

  private fun decline(callId: String) {
    // Prefer the WebView; without it, send the decline from the native core.
    if (PulseCorePlugin.emitCall("decline", callId)) return
    val app = applicationContext
    // With no socket URL configured, the decline is not sent at all.
    val wsUrl = PulseSettings.wsUrl(app) ?: return
    Thread({
      try {
        // Network work stays off the main thread; a failure is only logged.
        PulseCoreHolder.get(app).callDecline(wsUrl, callId)
      } catch (e: Exception) {
        Log.w(TAG, "decline not delivered: ${e.message}")
      }
    }, "pulse-call-decline").start()
  }

  private fun notification(ring: Ring): Notification {
    // Distinct request codes 1-4 keep the four PendingIntents apart. FLAG_UPDATE_CURRENT puts the
    // current call's id into any existing one with the same code.
    val answer = PendingIntent.getActivity(
      this,
      1,
      CallNotices.launchIntent(this)
        .setAction(ACTION_ANSWER)
        .putExtra(EXTRA_CALL_ID, ring.callId)
        .putExtra(EXTRA_VIDEO, ring.video),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val decline = servicePendingIntent(ACTION_DECLINE, ring.callId, 2)
    val silence = servicePendingIntent(ACTION_SILENCE, ring.callId, 3)
    val body = PendingIntent.getActivity(
      this,
      4,
      CallNotices.launchIntent(this),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val subtitle = getString(
      if (ring.video) R.string.pulse_call_incoming_video
      else R.string.pulse_call_incoming_voice,
    )

    // Ongoing, so the user cannot swipe the call notice away while it rings.
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_pulse)
      .setColor(CallNotices.VIOLET)
      .setContentTitle(ring.title)
      .setContentText(subtitle)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setContentIntent(body)

    // In car mode the call uses the system CallStyle template.
    val isCar = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
      ?.currentModeType == Configuration.UI_MODE_TYPE_CAR
    // Outside car mode, or below API 31, the notice uses the custom views below.
    if (isCar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return builder
        .setStyle(
          NotificationCompat.CallStyle.forIncomingCall(
            Person.Builder().setName(ring.title).setImportant(true).build(),
            decline,
            answer,
          ),
        )
        .build()
    }

    // Custom content views elsewhere: an expanded one with all three actions
    // and a collapsed one with decline and answer.
    val remote = RemoteViews(packageName, R.layout.pulse_call_incoming)
    remote.setTextViewText(R.id.call_title, ring.title)
    remote.setTextViewText(R.id.call_subtitle, subtitle)
    remote.setOnClickPendingIntent(R.id.action_silence, silence)
    remote.setOnClickPendingIntent(R.id.action_decline, decline)
    remote.setOnClickPendingIntent(R.id.action_answer, answer)

    // The collapsed view shows no subtitle and no silence action.
    val collapsed = RemoteViews(packageName, R.layout.pulse_call_incoming_small)
    collapsed.setTextViewText(R.id.call_title, ring.title)
    collapsed.setOnClickPendingIntent(R.id.action_decline, decline)
    collapsed.setOnClickPendingIntent(R.id.action_answer, answer)

    // The buttons live in the custom views, so watches get the same three actions through the
    // extender.
    return builder
      .setStyle(NotificationCompat.DecoratedCustomViewStyle())
      .setCustomContentView(collapsed)
      .setCustomHeadsUpContentView(remote)
      .setCustomBigContentView(remote)
      .extend(
        NotificationCompat.WearableExtender()
          .addAction(
            NotificationCompat.Action.Builder(0, getString(R.string.pulse_call_silence), silence).build(),
          )
          .addAction(
            NotificationCompat.Action.Builder(0, getString(R.string.pulse_call_decline), decline).build(),
          )
          .addAction(
            NotificationCompat.Action.Builder(0, getString(R.string.pulse_call_answer), answer).build(),
          ),
      )
      .build()
  }

  private fun servicePendingIntent(action: String, callId: String, request: Int): PendingIntent =
    PendingIntent.getService(
      this,
      request,
      Intent(this, CallRingService::class.java)
        .setAction(action)
        .putExtra(EXTRA_CALL_ID, callId),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  // MARK: - Ringtone

  private fun startRinging() {
    // The same attributes go to the player and to the vibration.
    val audio = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    // Honor the ringer mode at the moment the call arrives: sound only in
    // normal mode. The notification keeps going either way.
    try {
      val audioManager = getSystemService(AudioManager::class.java)
      // With no AudioManager, the ringer mode counts as normal and the phone rings.
      val mode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
      if (mode == AudioManager.RINGER_MODE_NORMAL) {
        val mediaPlayer = MediaPlayer()
        try {
          mediaPlayer.setDataSource(
            this,
            Uri.parse("android.resource://$packageName/${R.raw.pulse_ring}"),
          )
        } catch (e: Exception) {
          // The bundled tune failed: reset and fall back to the system ringtone.
          mediaPlayer.reset()
          // Uses the user's chosen ringtone first, then the system default URI.
          val fallback = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
          mediaPlayer.setDataSource(this, fallback)
        }
        mediaPlayer.setAudioAttributes(audio)
        // Loops until stopAudio; the timeout or a stop action ends it.
        mediaPlayer.isLooping = true
        mediaPlayer.prepare()
        mediaPlayer.start()
        player = mediaPlayer
      }
      // Vibrate for both "normal" and "vibrate"; only silent suppresses it.
      if (audioManager == null || audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
        // Waveform: no delay, 1 s on, 1 s off. Repeat index 0 loops the 2 s cycle until cancel().
        // Set only when a vibration was actually started, so stopAudio cancels just that one.
        vibrator = vibrator()?.takeIf { it.hasVibrator() }?.also {
          it.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0),
            audio,
          )
        }
      }
    } catch (e: Exception) {
      // No ringtone must not mean no notification. The call still shows.
      Log.w(TAG, "ringtone failed; the notification is still up", e)
    }
  }

  /** API 31 moved the default vibrator into VibratorManager. */
  private fun vibrator(): Vibrator? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
    }
  }

  /**
   * Leaves the notification and the ringing state alone; silence relies on that.
   */
  private fun stopAudio() {
    try {
      player?.let {
        it.stop()
        it.release()
      }
    } catch (_: Exception) {
      // already released
    }
    // Cleared even if stop or release threw, so a later call does nothing.
    player = null
    try {
      vibrator?.cancel()
    } catch (_: Exception) {
      // losing the vibration beats crashing the call
    }
    vibrator = null
  }

  /**
   * The timer is cancelled first so timedOut cannot fire after teardown. Cancelling the notice by
   * id also clears it when it was posted without foreground.
   */
  private fun stopEverything() {
    timeout?.let { handler.removeCallbacks(it) }
    timeout = null
    ringing = null
    stopAudio()
    try {
      NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
    } catch (_: Exception) {
      // nothing to clean up
    }
    // REMOVE takes the foreground notice down together with the service.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Keeps the service alive while a call rings, so an unrelated stop or action does not end it.
   */
  private fun stopSelfIfIdle() {
    if (ringing == null) stopSelf()
  }

  override fun onDestroy() {
    timeout?.let { handler.removeCallbacks(it) }
    stopAudio()
    super.onDestroy()
  }
}
