/*
 * Checks that the page starts with the PulseCore plugin loaded from the plugin list, with the
 * message and call-ring notification channels created. It also checks that a page call reaches the
 * plugin through the bridge.
 */
package app.alsalix.messenger

import android.app.NotificationManager
import app.alsalix.core.capacitor.CallRingService
import app.alsalix.core.capacitor.Notifier
import app.alsalix.core.capacitor.PulseCorePlugin
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithThePluginLoadedFromTheList() {
        val page = Page.start()
        val plugin = page.activity.bridge.getPlugin("PulseCore")
        assertNotNull(plugin)
        // The plugin registered as "PulseCore" must be a PulseCorePlugin instance.
        assert(plugin.instance is PulseCorePlugin)
        val channels = page.activity.getSystemService(NotificationManager::class.java)
        // The channels exist as soon as the page starts, before anything is posted.
        assertNotNull(channels.getNotificationChannel(Notifier.CHANNEL_MESSAGES))
        assertNotNull(channels.getNotificationChannel(CallRingService.CHANNEL_ID))
        // The page reaches the plugin through the bridge.
        assert(page.call("mediaDir").getBoolean("success"))
    }
}
