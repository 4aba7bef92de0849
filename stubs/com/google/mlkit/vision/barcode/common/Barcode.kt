// Plain stand-in for ML Kit's barcode value (Google Play services is not on the host).
package com.google.mlkit.vision.barcode.common

/** A decoded code: its text and its format. */
class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
