package app.alsalix.core.capacitor

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import app.alsalix.core.capacitor.CallRingService.Companion.ACTION_RING
import app.alsalix.core.capacitor.CallRingService.Companion.EXTRA_CALL_ID
import app.alsalix.messenger.Page
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val notices get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Read fresh on each use, so it is null once the ring notice has been cancelled.
     */
    private val ringNotice: Notification? get() = notices.getNotification(CallRingService.NOTIFICATION_ID)
    /**
     * Reads the default vibrator's shadow state at the moment of the check.
     */
    private val vibrating get() = shadowOf(context.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating

    private fun id(callId: String) = JSONObject().put("callId", callId)

    /** A page gone to the background after a wake-up brought Alice's call [callId]. */
    private fun calling(callId: String, vararg fields: Pair<String, Any>): Page {
        // The page is pointed at the gateway and given Alice as a contact, and her call is pushed
        // before the pause, so the wake-up sync finds it while the page is in the background.
        val page = Page.start().configured()
        page.push("contact", "account_id" to "alice", "name" to "Alice")
        page.push("call", "callId" to callId, "from" to "alice", *fields)
        page.pause()
        page.wake()
        return page
    }

    /** CallRingService started with [intent], as Android starts it; the phone can play the ring sound. */
    private fun ring(intent: Intent): CallRingService {
        val sound = Uri.parse("android.resource://${context.packageName}/${R.raw.pulse_ring}")
        // Registers the ring sound with a 60 000 ms duration so the shadow media player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // The first command gets start id 1; the tests pass later commands with 2 and 3 by hand.
        return Robolectric.buildService(CallRingService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun callRingRingsInTheBackgroundAndItsActionsAnswerDeclineOrSilence() {
        val page = calling("c1")
        // Drops the starts caused by the wake-up so the checks below see only what callRing
        // starts.
        started()
        // callRing with no callId is refused as INVALID.
        assertEquals("INVALID", page.call("callRing").getJSONObject("error").get("code"))
        page.call("callRing", id("nope"))
        // An unknown call id starts no service.
        assertEquals(emptyList<Intent>(), started())
        page.call("callRing", id("c1"))
        val service = ring(started().single())
        assertEquals("Alice", ringNotice!!.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(vibrating)
        // The notice's actions come in the order silence, decline, answer; savedIntent is the
        // intent each PendingIntent would deliver to the service.
        val (silence, decline, answer) =
            NotificationCompat.WearableExtender(ringNotice!!).actions.map { shadowOf(it.actionIntent).savedIntent }
        // Silence stops the vibration but keeps the ring notice showing.
        service.onStartCommand(silence, 0, 2)
        assertFalse(vibrating)
        assertNotNull(ringNotice)
        // Listening starts before the decline so that its event is recorded.
        page.listen("call")
        service.onStartCommand(decline, 0, 3)
        page.idle()
        assertEquals("decline", page.events("call").single().get("action"))
        assertNull(ringNotice)
        // Answer opens the app: the page gets it and the ring stops.
        page.newIntent(Intent(answer))
        assertEquals("answer", page.events("call").last().get("action"))
        // Answering also starts one service intent that carries c1.
        assertEquals("c1", started().single().getStringExtra(EXTRA_CALL_ID))
        page.resume()
        page.call("callRing", id("c1"))
        // After the answer, asking to ring c1 again starts no ring.
        assertTrue(started().none { it.action == ACTION_RING })
        // Without a page the decline goes to the gateway through the core.
        page.controller.pause().stop().destroy()
        // A fresh service is started from the answer intent turned into a ring. Its decline runs
        // on the pulse-call-decline thread, which is joined before the gateway is checked.
        ring(Intent(answer).setAction(ACTION_RING)).onStartCommand(decline, 0, 2)
        join("pulse-call-decline")
        assertEquals(listOf("c1"), page.gateway.declined())
    }

    @Test
    fun aRingTimesOutWithinOneTo45SecondsIntoAMissedNotice() {
        // ringUntil is ten minutes ahead, yet the ring still ends between 44.9 s and 45.1 s, so no
        // ring lasts longer than 45 s.
        calling("c1", "ringUntil" to System.currentTimeMillis() + 600_000)
        ring(started().single { it.action == ACTION_RING })
        idle(44_900)
        assertNotNull(ringNotice)
        idle(200)
        assertNull(ringNotice)
        join("pulse-call-missed")
        // The missed notice is keyed by CallNotices.missedId, and tapping it opens Alice's
        // conversation.
        val missed = notices.getNotification(CallNotices.missedId("c1"))
        assertEquals("alice", shadowOf(missed.contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_CONVERSATION))
        // A ring whose time has already run out still rings for one second.
        ring(Intent(context, CallRingService::class.java).setAction(ACTION_RING).putExtra(EXTRA_CALL_ID, "c2")
            .putExtra(CallRingService.EXTRA_RING_UNTIL, 1L))
        // ringUntil 1 has long passed, yet the notice is still there at 0.9 s and gone by 1.1 s.
        idle(900)
        assertNotNull(ringNotice)
        idle(200)
        assertNull(ringNotice)
        join("pulse-call-missed")
    }

    @Test
    fun onlyAcceptedRingingCallsRingOneAtATimeAndOnlyUnseenMissedCallsAreNoticed() {
        val page = calling("c1")
        // The pushes below cover a caller who is not a contact (c2), an unseen missed call (c3), a
        // seen missed call (c4) and an outgoing ringing call (c5).
        page.push("call", "callId" to "c2", "from" to "stranger")
        page.push("call", "callId" to "c3", "from" to "alice", "outcome" to "missed")
        page.push("call", "callId" to "c4", "from" to "alice", "outcome" to "missed", "seen" to true)
        page.push("call", "callId" to "c5", "from" to "alice", "outcome" to "ringing", "outgoing" to true)
        page.wake()
        val rings = started().filter { it.action == ACTION_RING }
        // Of all the pushed calls, only Alice's incoming c1 rings.
        assertEquals(listOf("c1"), rings.map { it.getStringExtra(EXTRA_CALL_ID) })
        assertNotNull(notices.getNotification(CallNotices.missedId("c3")))
        assertNull(notices.getNotification(CallNotices.missedId("c4")))
        val service = ring(rings.single())
        // A second ring, for c6, arrives while c1 is ringing and does not replace c1's notice or
        // its title.
        service.onStartCommand(Intent(rings.single()).putExtra(EXTRA_CALL_ID, "c6").putExtra(CallRingService.EXTRA_TITLE, "Bob"), 0, 2)
        assertEquals("Alice", ringNotice!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun callStopRingEndsOnlyItsCallsRing() {
        val page = calling("c1")
        val service = ring(started().single { it.action == ACTION_RING })
        page.call("callStopRing", id("other"))
        // Replays onto the running service every intent that callStopRing started.
        started().forEach { service.onStartCommand(it, 0, 2) }
        // Stopping another call's ring leaves c1 ringing.
        assertNotNull(ringNotice)
        page.call("callStopRing", id("c1"))
        started().forEach { service.onStartCommand(it, 0, 3) }
        assertNull(ringNotice)
    }

    @Test
    fun callOngoingShowsThePeerAndItsHangUpReachesThePage() {
        val page = calling("c1")
        started()
        // An unknown call id still starts the ongoing service, and its notice shows the
        // unknown-caller title.
        page.call("callOngoing", id("nope"))
        val show = started().single()
        val controller = Robolectric.buildService(CallOngoingService::class.java, show).create().startCommand(0, 1)
        val title = { notices.allNotifications.single().extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(context.getString(R.string.pulse_call_unknown), title())
        page.call("callOngoing", id("c1"))
        // A second callOngoing for c1 updates the same notice with Alice's name.
        controller.get().onStartCommand(started().single(), 0, 2)
        assertEquals("Alice", title())
        page.listen("call")
        // The hang-up action goes to the page as a "hangUp" call event.
        controller.get().onStartCommand(Intent(show).setAction("app.alsalix.core.call.HANG_UP"), 0, 3)
        page.idle()
        assertEquals("hangUp", page.events("call").single().get("action"))
        page.call("callEnded")
        // callEnded stops the ongoing service.
        assertEquals(show.component, shadowOf(context).nextStoppedService.component)
        controller.destroy()
    }
}
