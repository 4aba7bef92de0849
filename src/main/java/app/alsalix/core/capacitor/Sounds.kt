package app.alsalix.core.capacitor

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

/**
 * Sounds the app plays itself, through a [SoundPool].
 */
object Sounds {
  private var pool: SoundPool? = null
  private val ids = HashMap<String, Int>()
  /**
   * `ready` holds sample ids whose load succeeded. `waiting` holds ids asked for before their load
   * completed. Being a set, repeated requests while loading play once.
   */
  private val ready = HashSet<Int>()
  private val waiting = HashSet<Int>()

  private fun resource(name: String): Int? = when (name) {
    "message" -> R.raw.pulse_message
    "sent" -> R.raw.pulse_sent
    else -> null
  }

  /**
   * True when it's presently acceptable for the app to make noise of its own:
   * the ringer is normal, no call is active and no interruption filter is on.
   */
  fun allowed(context: Context): Boolean {
    val audio = context.getSystemService(AudioManager::class.java) ?: return false
    if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false
    if (audio.mode == AudioManager.MODE_IN_CALL || audio.mode == AudioManager.MODE_IN_COMMUNICATION) return false

    val notifications = context.getSystemService(NotificationManager::class.java) ?: return false
    return notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
  }

  /** Plays the named sound, but only when [allowed] says it's acceptable. */
  @Synchronized
  fun play(context: Context, name: String): Boolean {
    val resource = resource(name) ?: return false
    if (!allowed(context)) return false

    // The pool is built on the first allowed play and reused after that. At most two sounds play
    // at once.
    val created = pool ?: SoundPool.Builder()
      .setMaxStreams(2)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      .build()
      .also { fresh ->
        fresh.setOnLoadCompleteListener { pool, id, status ->
          synchronized(this) {
            // Status 0 is success. A failed load is never marked ready.
            if (status == 0) ready.add(id)
            if (waiting.remove(id) && status == 0) pool.play(id, 1f, 1f, 1, 0, 1f)
          }
        }
        pool = fresh
      }

    // Each name is loaded once. The id is cached at once, before its load completes.
    val id = ids.getOrPut(name) { created.load(context.applicationContext, resource, 1) }
    if (ready.contains(id)) {
      // A sound that is still loading is queued instead, and played by the
      // pool when the load completes.
      created.play(id, 1f, 1f, 1, 0, 1f)
    } else {
      waiting.add(id)
    }
    // True means the sound was accepted, not that it is already audible.
    return true
  }
}
