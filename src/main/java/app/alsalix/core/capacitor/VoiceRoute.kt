package app.alsalix.core.capacitor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Where a played voice note comes out.
 *
 * While a note plays, the proximity sensor decides between the earpiece (the
 * phone is held to the ear, the screen is turned off) and the loudspeaker.
 */
object VoiceRoute {
  /** Called with true when playback moves to the earpiece, false when it moves back. */
  var onChange: ((earpiece: Boolean) -> Unit)? = null

  /** Whether playback is currently routed to the earpiece. */
  private var earpiece = false

  private var sensors: SensorManager? = null
  private var listener: SensorEventListener? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Delayed stops run on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /** A delayed stop that hasn't run yet; [start] cancels it, so notes played
   * one after another keep the sensor running. */
  private var pendingStop: Runnable? = null

  fun start(context: Context) {
    pendingStop?.let(handler::removeCallbacks)
    pendingStop = null

    // When already listening, cancelling the pending stop is all that's needed.
    if (listener != null) return
    val manager = context.getSystemService(SensorManager::class.java) ?: return
    val proximity = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
    val appContext = context.applicationContext

    val proximityListener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        val value = event.values.firstOrNull()
        // Near means below 5 or the sensor's maximum range, whichever is smaller.
        val near = value != null && value < minOf(5f, proximity.maximumRange)
        // Routing changes only when near/far flips, not on every reading.
        if (near != earpiece) route(appContext, near)
      }

      override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    manager.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL)
    sensors = manager
    listener = proximityListener
  }

  fun stop(context: Context) {
    if (listener == null) return
    // A stop already pending keeps its original deadline.
    if (pendingStop != null) return

    val appContext = context.applicationContext
    val stop = Runnable {
      pendingStop = null

      listener?.let { sensors?.unregisterListener(it) }
      listener = null
      sensors = null

      // Go back to the loudspeaker once listening has stopped.
      if (earpiece) route(appContext, false)
    }
    pendingStop = stop
    // Playing another note within 600 ms cancels this stop, so the sensor keeps running between
    // notes.
    handler.postDelayed(stop, STOP_DELAY_MS)
  }

  /** Routes playback to the earpiece, or back to the loudspeaker. */
  private fun route(context: Context, toEar: Boolean) {
    val audio = context.getSystemService(AudioManager::class.java) ?: return

    // No switch to the earpiece while a private output is connected or a
    // call is in progress.
    if (toEar && (privateOutput(audio) || audio.mode == AudioManager.MODE_IN_CALL)) return
    earpiece = toEar

    screen(context, toEar)

    if (toEar) {
      // Earpiece output needs communication mode. On S and later, if no earpiece device is listed,
      // only the mode changes.
      audio.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.availableCommunicationDevices
          .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
          ?.let { audio.setCommunicationDevice(it) }
      } else {
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = false
      }
    } else {
      // The device is cleared before the mode returns to normal.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
      audio.mode = AudioManager.MODE_NORMAL
    }

    onChange?.invoke(toEar)
  }

  /**
   * True when headphones or a headset are connected, so the sound is already
   * private.
   */
  private fun privateOutput(audio: AudioManager): Boolean {
    return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
      it.type in setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
      )
    }
  }

  @Suppress("DEPRECATION")
  private fun screen(context: Context, off: Boolean) {
    val power = context.getSystemService(PowerManager::class.java) ?: return
    // Without this lock level the screen stays on, but audio is still routed.
    if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return

    if (off) {
      val lock = wakeLock ?: power.newWakeLock(
        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pulse:voice-note"
      ).also { wakeLock = it }

      // Wake locks count acquisitions by default, so this acquires only when not held, keeping one
      // release enough. 60 * 60 * 1000 = 3,600,000 ms, so the lock lapses after an hour if never
      // released.
      if (!lock.isHeld) lock.acquire(60 * 60 * 1000L)
    } else {
      wakeLock?.takeIf { it.isHeld }?.release()
    }
  }

  private const val STOP_DELAY_MS = 600L
}
