/*
 * Robolectric tests for the SMS side, run through a started Page and the platform's shadows. They
 * cover the default-SMS role, multipart sending and how the radio's results are recorded, the
 * quick-reply service, incoming SMS and MMS, sync cleanup, mark-read, delete, the compose intent
 * and recipient parsing. Helpers build GSM deliver PDUs, broadcast them or replay sent intents,
 * then drain. Draining idles the main looper, waits on smsExecutor, and idles again, so work
 * passed between the two threads finishes before assertions. The roles and sms shadows belong to
 * each test instance, and tests add a held SMS role when a case needs one.
 */
package app.alsalix.core.capacitor

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import app.alsalix.messenger.Page
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Makes the SMS role available but not held. Tests that need to be the default app add it as
     * held.
     */
    private val roles = shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_SMS) }
    /**
     * Records the last multipart send made through the default SmsManager: its address, parts and
     * sent intents.
     */
    private val sms: ShadowSmsManager = shadowOf(SmsManager.getDefault())

    /** The default SmsManager outlives a test. */
    @Before
    fun fresh() = sms.clearLastSentMultipartTextMessageParams()

    /**
     * Calls a method and unwraps the successful reply. Options default to an empty object.
     */
    private fun Page.ok(method: String, options: JSONObject = JSONObject()): JSONObject = ok(call(method, options))

    /** Lets the main looper hand out broadcasts, and the SMS thread finish their work. */
    private fun Page.drain() {
        idle()
        // The empty task's get waits up to 5 seconds for the executor to reach it, behind work the
        // first idle queued. The last idle runs what that work posted back.
        smsExecutor.submit {}.get(5, TimeUnit.SECONDS)
        idle()
    }

    /**
     * Every SMS provider row, ordered by _id, so last() is the newest insert. The sequence ends
     * when moveToNext is false.
     */
    private fun rows(): List<ContentValues> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, "_id")!!.use {
            generateSequence { if (it.moveToNext()) ContentValues().apply { DatabaseUtils.cursorRowToContentValues(it, this) } else null }.toList()
        }

    /**
     * Inserts an unread inbox row (type 1 is MESSAGE_TYPE_INBOX) dated ageMs in the past, so
     * cleanup sees it as old.
     */
    private fun store(address: String, body: String, ageMs: Long) = app.contentResolver.insert(
        Telephony.Sms.Inbox.CONTENT_URI,
        ContentValues().apply {
            put("address", address); put("body", body); put("type", 1); put("read", 0)
            put("date", System.currentTimeMillis() - ageMs)
        },
    )

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A GSM SMS-DELIVER PDU with a UCS-2 body; type 0x91 is an international number, 0x81 any other. */
    private fun pdu(from: String, body: String): ByteArray {
        val digits = from.removePrefix("+")
        // Swaps each digit pair into semi-octets, padding an odd count with F. "+15550100" gives
        // 15,55,01,00, which becomes 0x51 0x55 0x10 0x00. "12345" gives 12,34,5F, which becomes
        // 0x21 0x43 0xF5.
        val bcd = (digits + "F".repeat(digits.length % 2)).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        // UCS-2 body: two bytes per character, so "Hi" is 4 bytes.
        val text = body.toByteArray(Charsets.UTF_16BE)
        val type = if (from.startsWith("+")) 0x91 else 0x81
        // The address length byte counts digits, not bytes: "+15550100" gives 8. The body length
        // is a single byte, so a body must stay within 255 bytes.
        return byteArrayOf(0, 4, digits.length.toByte(), type.toByte()) + bcd + byteArrayOf(0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0) +
            byteArrayOf(text.size.toByte()) + text
    }

    /**
     * Ints above 0x7F keep only their low byte, so 0x8C becomes the byte 0x8C.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** One SMS_DELIVER with these (sender, text) parts. */
    private fun Page.deliver(vararg parts: Pair<String, String>) {
        // Each pair becomes its own PDU in one "pdus" array, so all the parts arrive in a single
        // delivery.
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SmsDeliverReceiver::class.java)
                .putExtra("pdus", parts.map { pdu(it.first, it.second) }.toTypedArray<Any>()).putExtra("format", "3gpp"),
        )
        drain()
    }

    /** The radio reporting a part sent: the part's sent intent, with its result code. */
    private fun Page.report(part: PendingIntent, result: Int) {
        // Replays the part's saved intent as an ordered broadcast whose initial result code is the
        // send result.
        app.sendOrderedBroadcast(shadowOf(part).savedIntent, null, null, null, result, null, null)
        drain()
    }

    @Test
    fun smsStatusRequestDefaultAndDefaultApps() {
        // Another package holds the default, so status reports default false, and canRequest true
        // since the role is available.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        val page = Page.start()
        val status = page.ok("smsStatus")
        assertFalse(status.getBoolean("default"))
        assertTrue(status.getBoolean("canRequest"))

        // The role request is answered RESULT_OK while the call waits.
        var answer = page.callAnswering("smsRequestDefault") {
            // Answers false while no role request has been started yet.
            val asked = shadowOf(page.activity).peekNextStartedActivityForResult() ?: return@callAnswering false
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.action)
            // The role is marked held before RESULT_OK arrives, so a check after the result sees
            // it held.
            roles.addHeldRole(RoleManager.ROLE_SMS)
            shadowOf(page.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
            true
        }.getJSONObject("data")
        assertTrue(answer.getBoolean("granted") && answer.getBoolean("asked"))
        answer = page.ok("smsRequestDefault")
        // With the role already held, the second request grants without asking.
        assertTrue(answer.getBoolean("granted") && !answer.getBoolean("asked"))

        page.ok("smsOpenDefaultApps")
        // Drains every activity the app started. The failure message lists their actions.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.toString(), Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS in started)
        // "previous" reports the package that was the default before, the one set at the start of
        // this test.
        assertEquals("com.example.sms", page.ok("smsStatus").getString("previous"))
    }

    @Test
    fun smsSendSendsInPartsAndRecordsTheLastPartsResult() {
        roles.addHeldRole(RoleManager.ROLE_SMS)
        val page = Page.start()
        page.listen("sms")
        // 400 characters. A concatenated GSM 7-bit part holds 153, so the parts are 153 + 153 + 94
        // = 400.
        val body = "0123456789".repeat(40)
        val sent = page.ok("smsSend", JSONObject().put("address", "+15550100").put("body", body))
        val parts = sms.lastSentMultipartTextMessageParams
        assertEquals("+15550100", parts.destinationAddress)
        assertEquals(listOf(153, 153, 94), parts.parts.map { it.length })
        assertEquals(body, parts.parts.joinToString(""))
        // The row waits in the outbox until the radio reports.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, rows().single().getAsInteger("type"))

        // Only the last part's result counts.
        page.report(parts.sentIntents[0], Activity.RESULT_OK)
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, rows().single().getAsInteger("type"))
        page.report(parts.sentIntents[2], Activity.RESULT_OK)
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, rows().single().getAsInteger("type"))
        // The sent event carries the same localId the send call answered.
        val event = page.events("sms").single { it.optString("kind") == "sent" }.getJSONObject("sent")
        assertEquals(sent.getLong("localId"), event.getLong("localId"))
        assertEquals("sent", event.getString("status"))

        page.ok("smsSend", JSONObject().put("address", "+15550100").put("body", "short"))
        // A one-part send failing with RESULT_ERROR_GENERIC_FAILURE marks the newest row as
        // FAILED.
        page.report(sms.lastSentMultipartTextMessageParams.sentIntents.single(), SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, rows().last().getAsInteger("type"))
    }

    @Test
    fun quickReplySendsOnlyWithText() {
        Page.start().apply {
            val to = Uri.parse("smsto:+15550100")
            // A respond-via-message start with the recipient in the smsto: URI and the text in
            // EXTRA_TEXT, start id 1.
            Robolectric.buildService(HeadlessSmsSendService::class.java,
                Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, to).putExtra(Intent.EXTRA_TEXT, "On my way")).create().startCommand(0, 1)
            drain()
            assertEquals(listOf("On my way"), sms.lastSentMultipartTextMessageParams.parts)
            sms.clearLastSentMultipartTextMessageParams()
            // The same start without text: nothing is sent and the service stops itself.
            val empty = Robolectric.buildService(HeadlessSmsSendService::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, to))
                .create().startCommand(0, 2).get()
            drain()
            assertNull(sms.lastSentMultipartTextMessageParams)
            assertTrue(shadowOf(empty).isStoppedBySelf)
        }
    }

    @Test
    fun incomingSmsIsStoredJoinedNotifiedAndRepliedTo() {
        roles.addHeldRole(RoleManager.ROLE_SMS)
        val page = Page.start()
        // With the page in the background, incoming SMS post notifications rather than events.
        page.pause()
        // Two parts from one sender join into one row: "See you at the station " + "at six.".
        page.deliver("+15550100" to "See you at the station ", "+15550100" to "at six.")
        val row = rows().single()
        assertEquals("See you at the station at six.", row.getAsString("body"))
        val note = notifications().single()
        assertEquals("sms_personal", note.channelId)
        // The personal notice has exactly one action, the reply.
        val reply = note.actions.single()

        // A short code gets no reply action; a code is kept off the lock screen.
        page.deliver("12345" to "Your verification code is 482913")
        // A message from a short code carrying a code goes to sms_otp, whose public version leaves
        // the code out of the title.
        val otp = notifications().single { it.channelId == "sms_otp" }
        assertNull(otp.actions)
        assertEquals(Notification.VISIBILITY_PRIVATE, otp.visibility)
        assertFalse(otp.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("482913"))

        // A reply typed into the notification.
        val typed = Intent()
        // Puts "Thanks" under SmsNotifier.REPLY_KEY, as a typed notification reply would.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence(SmsNotifier.REPLY_KEY, "Thanks") })
        // The action's PendingIntent is sent with the typed intent filled in.
        reply.actionIntent.send(app, 0, typed)
        page.drain()
        assertEquals(listOf("Thanks"), sms.lastSentMultipartTextMessageParams.parts)
        assertEquals("+15550100", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // Replying removes the personal notice, leaving only the code notice.
        assertEquals(listOf("sms_otp"), notifications().map { it.channelId })
        val thread = page.ok("smsSend", JSONObject().put("address", "+15550100").put("body", "x")).getString("thread")
        // The test expects no unread rows left in this thread once the reply has gone.
        assertEquals(0, page.ok("smsMarkRead", JSONObject().put("thread", thread)).getInt("count"))

        // With the page in front, events instead of notifications; parts are joined per sender.
        page.resume()
        page.listen("sms")
        // One delivery from two senders gives two events, one per sender, in order. No notice is
        // added, so the count stays 1.
        page.deliver("+15550199" to "Hi", "+15550188" to "Hello")
        assertEquals(1, notifications().size)
        val received = page.events("sms").map { it.getString("kind") + " " + it.getJSONObject("received").getString("title") }
        assertEquals(listOf("received +15550199", "received +15550188"), received)
    }

    @Test
    fun incomingMmsPostsTheUnsupportedNotice() {
        // m-notification-ind: type, transaction id, version, class, size (a long integer holding a 0x89 byte),
        // expiry (value length), From, content location.
        val pdu = bytes(0x8C, 0x82, 0x98) + "T1".toByteArray() + bytes(0, 0x8D, 0x92, 0x8A, 0x80, 0x8E, 2, 0x89, 0x80) +
            bytes(0x88, 5, 0x81, 3, 1, 0x51, 0x80) + bytes(0x89, 21, 0x80) + "+15550123/TYPE=PLMN".toByteArray() +
            bytes(0, 0x83) + "http://mmsc/1".toByteArray() + 0
        val page = Page.start()
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setClass(app, MmsDeliverReceiver::class.java)
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu),
        )
        page.idle()
        val title = notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        assertTrue(title, title.contains("+15550123") && !title.contains("TYPE"))
    }

    @Test
    fun syncCleanupMarkReadAndDelete() {
        roles.addHeldRole(RoleManager.ROLE_SMS)
        // One day in milliseconds: 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val page = Page.start()
        store("12345", "Your code is 111111", 2 * day)
        store("+15550100", "Lunch?", 2 * day)
        var synced = page.ok("smsSync")
        // Both old rows are new to the first sync, and its cleanup deletes only the code message
        // from the short code.
        assertEquals(2, synced.getInt("fresh"))
        assertEquals(1, synced.getInt("cleaned"))
        assertEquals(listOf("Lunch?"), rows().map { it.getAsString("body") })

        // The unforced pass runs at most once a day; smsCleanupNow runs it anyway.
        store("12345", "Your code is 222222", 2 * day)
        // A second sync inside the same day counts the new row but skips cleanup. smsCleanupNow
        // then deletes it.
        synced = page.ok("smsSync")
        assertEquals(1, synced.getInt("fresh"))
        assertEquals(0, synced.getInt("cleaned"))
        assertEquals(1, page.ok("smsCleanupNow").getInt("deleted"))
        assertEquals(1, rows().size)

        page.pause()
        page.deliver("+15550100" to "Still on?")
        val sent = page.ok("smsSend", JSONObject().put("address", "+15550100").put("body", "Yes"))
        // Marking read is a core call: it waits behind the core work already queued.
        val plugin = page.activity.bridge.getPlugin("PulseCore").instance
        // Reads PulseCorePlugin's private executor by reflection, so a task blocked on the latch
        // can hold it.
        val core = PulseCorePlugin::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(plugin) as ExecutorService
        val held = CountDownLatch(1)
        core.execute { held.await() }
        val read = page.post("smsMarkRead", JSONObject().put("thread", sent.getString("thread")))
        page.idle()
        // Still unread after idling, so the mark is queued behind the blocked task.
        assertTrue(rows().any { it.getAsInteger("read") == 0 })
        held.countDown()
        // Once released, "Lunch?" and "Still on?", the thread's two unread rows, are marked read.
        assertEquals(2, page.await(read).getJSONObject("data").getInt("count"))
        assertTrue(rows().all { it.getAsInteger("read") == 1 })
        // Marking read also removes the notice for "Still on?".
        assertTrue(notifications().isEmpty())
        assertEquals(1, page.ok("smsDelete", JSONObject().put("ids", JSONArray().put(sent.getLong("localId")))).getInt("deleted"))
        // Deleting the sent "Yes" leaves the two incoming rows.
        assertEquals(2, rows().size)
    }

    @Test
    fun composeIntentBecomesARetainedSmsEvent() {
        val page = Page.start()
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100")).putExtra("sms_body", "Hello")
        // ComposeSmsActivity finishes at once and starts another activity, which the page receives
        // as a new intent.
        val compose = Robolectric.buildActivity(ComposeSmsActivity::class.java, intent).setup().get()
        assertTrue(compose.isFinishing)
        page.newIntent(shadowOf(compose).nextStartedActivity)
        // The compose event is kept, so listening after the intent still receives it.
        page.listen("sms")
        val event = page.events("sms").single()
        assertEquals("compose", event.getString("kind"))
        assertEquals("+15550100", event.getString("to"))
        assertEquals("Hello", event.getString("body"))
    }

    @Test
    fun recipientParsing() {
        // Percent escapes decode (%2B to +, %20 to space) and the query is dropped.
        assertEquals("+1555 0100", PulseSms.recipientOf(Uri.parse("smsto:%2B1555%200100?body=hi")))
        // The scheme is matched regardless of case, and only the first of the ';'-separated
        // recipients is kept.
        assertEquals("+15550100", PulseSms.recipientOf(Uri.parse("MMS:+15550100;+15550111")))
        // An empty recipient, a tel: URI and null all give no recipient.
        assertNull(PulseSms.recipientOf(Uri.parse("sms:")))
        assertNull(PulseSms.recipientOf(Uri.parse("tel:+15550100")))
        assertNull(PulseSms.recipientOf(null))
    }
}
