package app.alsalix.core.capacitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject

/**
 * Notifications for incoming SMS.
 *
 * SMS has its own channels, one per category, so the user can set each kind apart.
 * Channels are created lazily, when a notification is about to be posted.
 */
object SmsNotifier {
  /** Accent colour of SMS notifications. */
  private const val SLATE = 0xFF475569.toInt()

  /** Notification channels by message category, with their name resources. */
  private val CHANNELS = mapOf(
    "personal" to R.string.pulse_sms_channel_personal,
    "otp" to R.string.pulse_sms_channel_otp,
    "banking" to R.string.pulse_sms_channel_banking,
    "promotions" to R.string.pulse_sms_channel_promotions
  )

  private const val GROUP = "sms"

  /** Groups SMS notifications together in the shade. */
  private const val GROUP_KEY = "app.alsalix.sms"

  /** The RemoteInput key, read back in [SmsReplyReceiver]. */
  const val REPLY_KEY = "app.alsalix.smsReply"

  /**
   * For example, "otp" becomes "sms_otp".
   */
  private fun channelId(category: String) = "sms_$category"

  fun ensureChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannelGroup(
      NotificationChannelGroup(GROUP, context.getString(R.string.pulse_sms_group))
    )

    for ((category, label) in CHANNELS) {
      // A channel that already exists is skipped, so changes to importance or lock screen settings
      // here reach only channels not yet created.
      if (manager.getNotificationChannel(channelId(category)) != null) continue
      val importance =
        when (category) {
          // Promotions arrive without a sound.
          "promotions" -> NotificationManager.IMPORTANCE_LOW
          else -> NotificationManager.IMPORTANCE_DEFAULT
        }
      val channel = NotificationChannel(channelId(category), context.getString(label), importance).apply {
        group = GROUP
        lightColor = SLATE
        // Codes keep their content off a secure lock screen.
        if (category == "otp") lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }
      manager.createNotificationChannel(channel)
    }
  }

  /** Posts a notification for one received SMS, if one should be shown at all. */
  fun show(context: Context, received: JSONObject, body: String, address: String) {
    // "none" posts nothing. "silent" posts without sound, below.
    if (received.optString("alert") == "none") return

    val notifications = NotificationManagerCompat.from(context)
    // This returns before any channel is created while notifications are off.
    if (!notifications.areNotificationsEnabled()) return

    ensureChannels(context)

    val verdict = received.getJSONObject("verdict")
    // A missing or unknown category falls back to "personal", so the id always names a channel
    // made by ensureChannels.
    val category = verdict.optString("category", "personal").takeIf { it in CHANNELS } ?: "personal"
    val silent = received.optString("alert") == "silent"

    val thread = received.optString("thread")
    val title = received.optString("title")

    val builder = NotificationCompat.Builder(context, channelId(category))
      .setSmallIcon(R.drawable.ic_stat_sms)
      .setColor(SLATE)
      .setSubText(context.getString(R.string.pulse_sms_label))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setGroup(GROUP_KEY)
      .setAutoCancel(true)
      .setContentIntent(openThread(context, thread))

    if (silent) builder.setSilent(true)

    // Only phone-number senders get a reply action; short codes and named senders do not.
    if (address.count { it.isDigit() } >= 6 && address.all { it.isDigit() || it in "+ -()" }) {
      // This is reached for "+1 555-0100" (8 digits). "12345" (5 digits) or any address with a
      // letter gets no reply action.
      val reply = RemoteInput.Builder(REPLY_KEY).setLabel(context.getString(R.string.pulse_sms_reply)).build()
      val replyIntent = Intent(context, SmsReplyReceiver::class.java)
        .putExtra(SmsReplyReceiver.EXTRA_ADDRESS, address)
        .putExtra(SmsReplyReceiver.EXTRA_THREAD, thread)
      // The request code is per thread, so each thread has its own reply intent.
      // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_MUTABLE lets the system add the typed
      // reply.
      val pendingReply = PendingIntent.getBroadcast(
        context,
        notificationId(thread),
        replyIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      )
      builder.addAction(
        NotificationCompat.Action.Builder(R.drawable.ic_stat_sms, context.getString(R.string.pulse_sms_reply), pendingReply)
          .addRemoteInput(reply)
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setShowsUserInterface(false)
          .build()
      )
    }

    // On a secure lock screen a code shows only this public version, which leaves out the body.
    if (category == "otp") {
      builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      // Only the title is shown, wrapped in the hidden-code string.
      builder.setPublicVersion(
        NotificationCompat.Builder(context, channelId(category))
          .setSmallIcon(R.drawable.ic_stat_sms)
          .setColor(SLATE)
          .setSubText(context.getString(R.string.pulse_sms_label))
          .setContentTitle(context.getString(R.string.pulse_sms_otp_hidden, title))
          .build()
      )
    }

    try {
      // The same id per thread replaces that thread's earlier notification instead of stacking a
      // new one.
      notifications.notify(notificationId(thread), builder.build())
    } catch (_: SecurityException) {
      // POST_NOTIFICATIONS lost between the check above and the post. Nothing to do.
    }
  }

  /**
   * Posted when an MMS arrives, which is not supported, so that it is not silently
   * discarded.
   */
  fun showMmsUnsupported(context: Context, from: String) {
    val notifications = NotificationManagerCompat.from(context)
    if (!notifications.areNotificationsEnabled()) return

    ensureChannels(context)

    val notification = NotificationCompat.Builder(context, channelId("personal"))
      .setSmallIcon(R.drawable.ic_stat_sms)
      .setColor(SLATE)
      .setSubText(context.getString(R.string.pulse_sms_label))
      .setContentTitle(context.getString(R.string.pulse_sms_mms_unsupported, from))
      .setGroup(GROUP_KEY)
      .setAutoCancel(true)
      .build()

    try {
      // There is one notice per sender; a later MMS from the same sender replaces it.
      notifications.notify(notificationId("mms:$from"), notification)
    } catch (_: SecurityException) {
    }
  }

  fun cancel(context: Context, thread: String) {
    // This uses the same id as show, so it removes exactly that thread's notification.
    NotificationManagerCompat.from(context).cancel(notificationId(thread))
  }

  /** One notification per thread, with a stable id. */
  private fun notificationId(thread: String) = ("sms:$thread").hashCode()

  private fun openThread(context: Context, thread: String): PendingIntent {
    val launch =
      context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
    val intent = launch
      .putExtra("app.alsalix.smsThread", thread)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // The per-thread request code keeps each thread's open intent distinct. FLAG_UPDATE_CURRENT
    // keeps its extras current.
    return PendingIntent.getActivity(
      context,
      notificationId(thread),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
