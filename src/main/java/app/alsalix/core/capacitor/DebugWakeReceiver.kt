package app.alsalix.core.capacitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * A debugging hook: runs the same wake-up handling as a push does,
 * triggered by a broadcast instead.
 */
class DebugWakeReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // goAsync keeps the broadcast alive after onReceive returns. finish runs in finally, so it
        // is released even if handle throws.
        val pending = goAsync()
        thread(name = "pulse-debug-wake") {
            try {
                PushWake.handle(context.applicationContext)
            } finally {
                pending.finish()
            }
        }
    }
}
