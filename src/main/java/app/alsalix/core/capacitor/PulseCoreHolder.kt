package app.alsalix.core.capacitor

import android.content.Context
import app.alsalix.core.ffi.PulseCore
import java.io.File

/**
 * Owns the long-lived native core for this process.
 */
object PulseCoreHolder {
    @Volatile
    var foreground: Boolean = false

    /** Guards [core]. */
    private val lock = Any()
    private var core: PulseCore? = null

    /**
     * Where the account database lives; its directory is created on demand.
     */
    fun databaseFile(context: Context): File {
        val app = context.applicationContext

        return File(app.noBackupFilesDir, "pulse/account.db").apply {
            parentFile?.mkdirs()
        }
    }

    /**
     * Opens once under the lock. If open throws, core stays null, the key is still zeroed, and the
     * next call retries.
     */
    fun get(context: Context): PulseCore = synchronized(lock) {
        core ?: run {
            val key = DatabaseKey.get(context)
            val opened = try {
                PulseCore.open(databaseFile(context).absolutePath, key)
            } finally {
                // Scrub the key buffer once the core is opened.
                key.fill(0)
            }
            core = opened; opened
        }
    }

    /** Close the handle and remove the account database's directory. */
    fun reset(context: Context): Boolean? = synchronized(lock) {
        core?.let { it.shutdown(); it.destroy() }; core = null
        // This removes the whole pulse directory, including the backup staging directory under it.
        databaseFile(context).parentFile?.deleteRecursively()
    }
}
