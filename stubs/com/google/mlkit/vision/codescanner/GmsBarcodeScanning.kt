// Plain stand-in for ML Kit's Google code scanner (Google Play services is not on the host). The
// camera is [ScannerCamera]: the launcher or a test puts a code in front of it.
package com.google.mlkit.vision.codescanner

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

/** What the camera sees; null when no code is in front of it. */
object ScannerCamera {
    @Volatile
    @JvmStatic
    var inFront: Barcode? = null
}

class GmsBarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = setOf(format) + moreFormats.toSet()
            return this
        }

        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions(formats)
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(activity: Activity, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
        GmsBarcodeScanner(options)
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    /**
     * Answers the code in front of the camera when its format is one asked for; otherwise the
     * user backs out and the scan is cancelled.
     */
    fun startScan(): Task<Barcode> {
        val code = ScannerCamera.inFront
        return if (code != null && (options.formats.isEmpty() || code.format in options.formats)) {
            Tasks.forResult(code)
        } else {
            Tasks.forCanceled()
        }
    }
}
