package app.alsalix.core.capacitor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Private to this file; the receivers log under "PulseSms" themselves.
 */
private const val TAG = "PulseSms"

/**
 * The SMS receivers do their work on this single thread, off the main thread.
 */
internal val smsExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "pulse-sms") }
