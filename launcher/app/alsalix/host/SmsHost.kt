// Host parts for SMS that need Robolectric's API: registering the SMS provider stand-in, and
// SmsManager.divideMessage, which Robolectric's SmsManager cannot do ("Sms is not supported").
package app.alsalix.host

import android.content.Context
import android.telephony.SmsManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** Registers [SmsProviderStub] as `content://sms`, unless a provider answers there already. */
fun SmsProviderStub.Companion.install(context: Context) {
    val client = context.contentResolver.acquireContentProviderClient("sms")
    if (client != null) client.close() else Robolectric.setupContentProvider(SmsProviderStub::class.java, "sms")
}

/**
 * Robolectric's SmsManager shadow (which records what is sent) plus divideMessage, split by the
 * GSM 7-bit limits: up to 160 characters go in one part, longer text in parts of 153 (the rest
 * of each part holds the concatenation header). Registered in robolectric.properties.
 */
@Implements(SmsManager::class)
class SmsManagerShadow : ShadowSmsManager() {
    @Implementation
    protected fun divideMessage(text: String): ArrayList<String> =
        if (text.length <= 160) arrayListOf(text) else ArrayList(text.chunked(153))
}
