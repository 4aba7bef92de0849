/*
 * Tests that a wake while the page is in the background turns pushed items into notifications and
 * call rings, and serves SMS requests. Each conversation gets one MessagingStyle notice, found by
 * the conversation id's hashCode as the notification id. In the foreground, a wake leaves notices
 * and stored messages unchanged. Notices cap their visible lines but count every message, go away
 * when the conversation was read elsewhere, open their conversation, and can be cleared by the
 * page.
 */
package app.alsalix.core.capacitor

import android.app.NotificationManager
import androidx.core.app.NotificationCompat.MessagingStyle
import app.alsalix.messenger.Page
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val notices get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** The conversation's notice, as its messaging style; null without one. */
    private fun style(conversation: String) =
        notices.getNotification(conversation.hashCode())?.let(MessagingStyle::extractMessagingStyleFromNotification)

    /**
     * The sender names of the notice's lines, in order. It requires that the notice exists.
     */
    private fun names(conversation: String) = style(conversation)!!.messages.map { it.person!!.name.toString() }

    @Test
    fun aWakeUpNotifiesRingsAndServesSmsRequestsOnlyInTheBackground() {
        val page = Page.start().configured()
        page.push("contact", "account_id" to "alice", "name" to "Alice")
        page.push("contact", "account_id" to "bob", "name" to "Bob")
        page.push("group", "conversation" to "g:team", "title" to "Team")
        page.push("message", "from" to "alice", "body" to "one")
        page.push("message", "from" to "alice", "body" to "two")
        page.push("message", "from" to "bob", "conversation" to "g:team", "body" to "all")
        page.push("call", "callId" to "c1", "from" to "alice")
        page.push("smsRequest", "requestId" to "r1", "action" to JSONObject().put("address", "5550001").put("body", "ok"))
        page.pause()
        page.wake()
        // Alice's two messages share one notice. Bob's group message goes to the group's notice,
        // titled "Team".
        assertEquals(listOf("Alice", "Alice"), names("alice"))
        assertEquals(listOf("Bob"), names("g:team"))
        assertEquals("Team", style("g:team")!!.conversationTitle)
        // The call starts the ring service with the call's id.
        val ring = started().single { it.action == CallRingService.ACTION_RING }
        assertEquals("c1", ring.getStringExtra(CallRingService.EXTRA_CALL_ID))
        // The request's outcome reached the gateway with the second sync.
        assertEquals("r1", page.gateway.outcomes().getJSONObject(0).get("requestId"))
        // In front, the same broadcast does nothing.
        page.resume()
        page.push("message", "from" to "alice", "body" to "three")
        page.wake()
        // In the foreground, Alice's notice keeps its two lines and her stored messages stay at
        // two.
        assertEquals(2, names("alice").size)
        assertEquals(2, JSONArray(page.core("listMessages", conversation("alice"))).length())
    }

    @Test
    fun noticesShowSixLinesGoWhenReadAndOpenTheirConversation() {
        val page = Page.start().configured()
        // Eight messages, a0 to a7, from Alice.
        repeat(8) { page.push("message", "from" to "alice", "id" to "a$it", "body" to "m$it") }
        page.pause()
        page.wake()
        assertEquals(6, names("alice").size)
        // Only six lines are shown, but the notice's number counts all eight.
        assertEquals(8, notices.getNotification("alice".hashCode()).number)
        // Read elsewhere: the next change to the conversation takes its notice away.
        page.core("markRead", conversation("alice"))
        page.push("deleted", "conversation" to "alice", "id" to "a0")
        page.wake()
        // After marking read, the deletion push's wake drops the notice rather than updating it.
        assertNull(style("alice"))
        page.push("message", "from" to "alice", "id" to "a8", "body" to "m8")
        page.wake()
        // Delivering the notice's content intent to the page emits openConversation for "alice".
        page.newIntent(shadowOf(notices.getNotification("alice".hashCode()).contentIntent).savedIntent)
        page.listen("openConversation")
        assertEquals("alice", page.events("openConversation").single().get("conversation"))
        page.call("clearNotifications", conversation("alice"))
        assertNull(style("alice"))
    }
}
