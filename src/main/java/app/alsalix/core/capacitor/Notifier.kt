/*
 * Turns a batch of core events into one messaging-style notification per conversation. The
 * conversation string's hashCode serves as the notification id, the PendingIntent request code and
 * the test for whether a notification is already showing. showNewMessages first collects the
 * affected conversations. For each one it asks the local core, through PulseCoreHolder, for its
 * unread messages, then either cancels the notification or posts it again. ensureChannel runs
 * before anything is posted, and cancel removes a notification by the same id.
 */
package app.alsalix.core.capacitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import org.json.JSONArray
import org.json.JSONObject

/**
 * Notifications of newly arrived messages.
 *
 * There is one notification per conversation, in the messaging style,
 * built from the unread messages that the local core holds.
 */
object Notifier {
    const val CHANNEL_MESSAGES = "messages_v2"
    /**
     * Extra put on the launch intent, naming the conversation whose notification was tapped.
     */
    const val EXTRA_CONVERSATION = "app.alsalix.conversation"

    /** How many of the most recent unread messages one notification shows. */
    private const val MAX_LINES = 6

    /** The channel of an earlier version; it is deleted so it doesn't linger. */
    private const val OLD_CHANNEL = "messages"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The old channel is deleted on every call, before the early return, so it goes away even
        // when the new channel already exists.
        manager.deleteNotificationChannel(OLD_CHANNEL)
        // Android fixes a channel's sound and importance once it is created, so an existing
        // channel is left as it is.
        if (manager.getNotificationChannel(CHANNEL_MESSAGES) != null) return
        val channel =
            NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.pulse_channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(
                    Uri.parse("android.resource://${context.packageName}/${R.raw.pulse_message}"),
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
        manager.createNotificationChannel(channel)
    }

    fun showNewMessages(
        context: Context,
        events: JSONArray,
    ) {
        val manager = NotificationManagerCompat.from(context)
        val conversations = mutableSetOf<String>()
        // Only deletions consult these ids, to see whether their conversation currently has a
        // notification on screen.
        val showing =
            manager.activeNotifications.map { it.id }.toSet()

        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            // An event with no conversation falls back to its "from" field.
            val conversation =
                event.optString("conversation").ifEmpty {
                    event.optString("from")
                }
            // A "message" always marks its conversation. A "deleted" marks it only when its
            // notification is showing, so a deletion never raises a new notification. The set
            // merges duplicates: three messages in one conversation cause one rebuild.
            when (event.optString("type")) {
                "message" -> conversations.add(conversation)
                "deleted" -> if (conversation.hashCode() in showing) {
                    conversations.add(conversation)
                }
            }
        }
        if (conversations.isEmpty()) return

        // without the user's permission to notify, manager.notify does nothing
        if (!manager.areNotificationsEnabled()) return
        // The channel is ensured only once there is something to post.
        ensureChannel(context)

        // Contact names are fetched once for the whole batch, not once per conversation.
        val names = contactNames(context)
        val unknown = context.getString(R.string.pulse_notification_unknown_sender)
        for (conversation in conversations) {
            val unread = unreadMessages(context, conversation)
            // An unread list that is now empty cancels the notification instead of posting it.
            if (unread.isEmpty()) {
                // everything has been read already: the notification
                // should no longer hang
                manager.cancel(conversation.hashCode())
                continue
            }
            val me =
                Person
                    .Builder()
                    .setName(context.getString(R.string.pulse_notification_you))
                    .build()
            val style = NotificationCompat.MessagingStyle(me)
            // A conversation key starting with "g:" is treated as a group, titled from its
            // descriptor or as unknown.
            if (conversation.startsWith("g:")) {
                style.setGroupConversation(true)
                style.setConversationTitle(groupTitle(context, conversation) ?: unknown)
            }
            // With 9 unread messages, the last 6 in the core's list order are shown, while
            // setNumber below still reports 9.
            for (message in unread.takeLast(MAX_LINES)) {
                // authors without a contact name are shown as unknown
                val who = message.getString("author")
                val author =
                    Person
                        .Builder()
                        .setName(names[who] ?: unknown)
                        .setKey(who)
                        .build()
                // A message with deleted_at set shows a placeholder instead of its body.
                val text =
                    if (message.isNull("deleted_at")) {
                        message.getString("body")
                    } else {
                        context.getString(R.string.pulse_notification_deleted)
                    }
                style.addMessage(text, message.getLong("sent_at"), author)
            }
            val notification =
                NotificationCompat
                    .Builder(context, CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.ic_stat_pulse)
                    .setColor(CallNotices.VIOLET)
                    .setStyle(style)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setNumber(unread.size)
                    .setAutoCancel(true)
                    .setContentIntent(openApp(context, conversation))
                    .build()
            // A SecurityException from notify is swallowed, so the remaining conversations are
            // still handled.
            try {
                manager.notify(conversation.hashCode(), notification)
            } catch (_: SecurityException) {
            }
        }
    }

    /** Removes the notification of a conversation. */
    fun cancel(
        context: Context,
        conversation: String,
    ) {
        // Uses the same hashCode id that showNewMessages posts under.
        NotificationManagerCompat.from(context).cancel(conversation.hashCode())
    }

    /** Account → name of the contact, from the local core. */
    private fun contactNames(context: Context): Map<String, String> {
        // Contacts with a null name are left out, so their authors are shown as unknown.
        val contacts = JSONArray(PulseCoreHolder.get(context).call("listContacts", ""))
        return (0 until contacts.length())
            .map { contacts.getJSONObject(it) }
            .filterNot { it.isNull("name") }
            .associate { it.getString("account_id") to it.getString("name") }
    }

    /** Title of the group from its descriptor, or null if there is no descriptor on the device. */
    private fun groupTitle(
        context: Context,
        conversation: String,
    ): String? {
        val params = JSONObject().put("conversation", conversation).toString()
        val raw = PulseCoreHolder.get(context).call("group", params)
        // The core answers with the literal text "null" when the device has no descriptor. An
        // empty title is also turned into null.
        if (raw == "null") return null
        val title = JSONObject(raw).optString("title")
        return title.ifEmpty { null }
    }

    /**
     * Unread means not outgoing and with a status other than "read". Only the 50 fetched messages
     * are checked, so older unread ones are not counted.
     */
    private fun unreadMessages(
        context: Context,
        conversation: String,
    ): List<JSONObject> {
        // only the latest 50 messages of the conversation are looked at
        val params =
            JSONObject()
                .put("conversation", conversation)
                .put("limit", 50)
                .toString()
        val messages = JSONArray(PulseCoreHolder.get(context).call("listMessages", params))
        return (0 until messages.length())
            .map { messages.getJSONObject(it) }
            .filter { !it.getBoolean("outgoing") && it.getString("status") != "read" }
    }

    private fun openApp(
        context: Context,
        conversation: String,
    ): PendingIntent {
        // If there is no launch intent, a bare Intent still carries the conversation extra.
        val intent =
            (
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent()
            ).putExtra(EXTRA_CONVERSATION, conversation)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code differs per conversation, so each conversation has its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        return PendingIntent.getActivity(
            context,
            conversation.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
