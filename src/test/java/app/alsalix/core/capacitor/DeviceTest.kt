/*
 * Robolectric tests of device plugin calls on a page the test class starts: the push token kept
 * across a restart, the notification permission flow, sound playback limited to known names with
 * the ringer on normal, and proximity-driven voice routing. JUnit makes a new instance for each
 * test, so each test gets a page of its own.
 */
package app.alsalix.core.capacitor

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import app.alsalix.messenger.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val page = Page.start()

    @Test
    fun pushTokenIsKeptAcrossRestart() {
        val token = page.call("getPushToken").getJSONObject("data").getString("token")
        page.controller.pause().stop().destroy()
        val again = Page.start()
        // A second page started after the first was destroyed must answer the same token, and that
        // token must be the one PulseSettings holds.
        assertEquals(token, again.call("getPushToken").getJSONObject("data").getString("token"))
        assertEquals(token, PulseSettings.pushToken(again.activity))
    }

    @Test
    fun requestNotificationPermissionAsksThenReportsGranted() {
        val answer = page.callAnswering("requestNotificationPermission") {
            // Answers false when the plugin asked for no permission, which makes callAnswering
            // fail the test.
            val asked = shadowOf(page.activity).lastRequestedPermission ?: return@callAnswering false
            shadowOf(page.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // 0 is PERMISSION_GRANTED.
            page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
            true
        }
        assertEquals(true, answer.getJSONObject("data").getBoolean("granted"))
    }

    private fun played(name: String) =
        page.call("playSound", JSONObject().put("name", name)).getJSONObject("data").getBoolean("played")

    @Test
    fun playSoundOnlyKnownSoundsWithRingerNormal() {
        // An unknown sound name plays nothing.
        assertEquals(listOf(true, false), listOf(played("message"), played("nope")))
        page.activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals(false, played("message"))
    }

    @Test
    fun voiceRouteGoesToEarpieceWhenNearThenBackAfterStop() {
        val sensors = shadowOf(page.activity.getSystemService(SensorManager::class.java))
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // With a maximum range of 5, the value 0 sent below reads as near.
        shadowOf(proximity).setMaximumRange(5f)
        sensors.addSensor(proximity)
        page.listen("voiceRoute")
        page.call("voiceRouteStart")
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
        page.call("voiceRouteStop")
        // After stop only the earpiece event has arrived, so the switch back to the speaker is
        // delayed.
        assertEquals(1, page.events("voiceRoute").size)
        // Moving the clock 600 ms forward and idling delivers the delayed event with earpiece
        // false, and the audio mode is back to normal.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        page.idle()
        assertEquals(listOf(true, false), page.events("voiceRoute").map { it.getBoolean("earpiece") })
        assertEquals(AudioManager.MODE_NORMAL, page.activity.getSystemService(AudioManager::class.java).mode)
    }
}
