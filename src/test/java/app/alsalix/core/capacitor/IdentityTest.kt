/*
 * Robolectric tests of identity and system plugin calls: configure rules, opening links, the phone
 * number hint, SMS code retrieval, QR scanning, contacts with their permission, the invite SMS
 * composer and the app settings screen. callAnswering covers calls that open a system screen: post
 * sends the call without waiting, idle lets the plugin open the screen, the answer lambda plays
 * that screen's result, and await collects the plugin's answer. code() reads the error code of an
 * error answer.
 */
package app.alsalix.core.capacitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import app.alsalix.host.ContactsStub
import app.alsalix.host.install
import app.alsalix.messenger.Page
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.ScannerCamera
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls [method], then [answer] plays the system screen it opened (true when there was one). */
internal fun Page.callAnswering(method: String, answer: () -> Boolean): JSONObject {
    // post returns the call's id at once, before the plugin has answered.
    val id = post(method)
    idle()
    // Fails the test if the answer lambda found no screen to play.
    check(answer()) { "$method opened no screen" }
    return await(id)
}

/**
 * Throws when the answer holds no error object, so it only suits calls expected to fail.
 */
internal fun JSONObject.code(): String = getJSONObject("error").getString("code")

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val page = Page.start()
    private val act get() = shadowOf(page.activity)

    @Test
    fun configureKeepsApiUrlUnlessHttpAndNeedsWsUrl() {
        val media = JSONArray(listOf("https://cdn.example", "http://plain.example"))
        page.call("configure", obj("wsUrl" to "wss://gw", "apiUrl" to "https://api", "mediaOrigins" to media))
        // An ftp apiUrl is not stored, yet the call still succeeds and the new wsUrl is kept.
        assertTrue(page.call("configure", obj("wsUrl" to "wss://gw2", "apiUrl" to "ftp://x")).getBoolean("success"))
        assertEquals("wss://gw2", PulseSettings.wsUrl(page.activity))
        assertEquals("https://api", PulseSettings.apiUrl(page.activity))
        val stored = page.activity.getSharedPreferences("pulse_settings", 0).getStringSet("media_origins", null)
        // Of the two media origins, only the https one is stored.
        assertEquals(setOf("https://cdn.example"), stored)
        // A configure with no wsUrl is refused as INVALID.
        assertEquals("INVALID", page.call("configure", obj("apiUrl" to "https://api")).code())
    }

    @Test
    fun openLinkStartsBrowsableViewForSafeSchemesOnly() {
        for (href in listOf("https://example.org/a", "tel:+15550100")) {
            assertTrue(page.call("openLink", obj("href" to href)).getBoolean("success"))
            val started = act.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to href, started.action to started.dataString)
            // Each link is opened as a VIEW intent with the browsable category.
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        for (href in listOf("javascript:alert(1)", "example.org")) {
            // A javascript: link and a link without a scheme are both refused as BAD_LINK.
            assertEquals("BAD_LINK", page.call("openLink", obj("href" to href)).code())
        }
    }

    private fun hint(resultCode: Int, data: Intent?) = page.callAnswering("phoneNumberHint") {
        // Answers false when no activity was started for a result; otherwise it delivers the given
        // result to the picker.
        val picker = act.nextStartedActivityForResult ?: return@callAnswering false
        act.receiveResult(picker.intent, resultCode, data)
        true
    }

    @Test
    fun phoneNumberHintAnswersPickedNumberOrNothing() {
        val picked = hint(Activity.RESULT_OK, Intent().putExtra("phone_number", "+15550100"))
        assertEquals("+15550100", picked.getJSONObject("data").getString("phone"))
        // A cancelled picker answers an empty data object.
        assertEquals(0, hint(Activity.RESULT_CANCELED, null).getJSONObject("data").length())
        // A second hint while the first is open answers the first with no phone, so it never hangs.
        val first = page.post("phoneNumberHint")
        page.idle()
        val second = hint(Activity.RESULT_OK, Intent().putExtra("phone_number", "+15550101"))
        assertEquals(0, page.await(first).getJSONObject("data").length())
        assertEquals("+15550101", second.getJSONObject("data").getString("phone"))
    }

    @Test
    fun smsCodeListenTakesTheCodeOnlyFromAMessageWithTheHash() {
        page.listen("smsCode")
        val hash = page.call("smsCodeListen").getJSONObject("data").getString("appHash")
        // The app hash is 11 characters long.
        assertEquals(11, hash.length)
        fun retrieved(text: String) = page.activity.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text),
            SmsRetriever.SEND_PERMISSION,
        )
        retrieved("Your code is 111111")
        page.idle()
        // A message without the hash gives no code.
        assertTrue(page.events("smsCode").isEmpty())
        retrieved("<#> Pulse code: 482913\n$hash")
        retrieved("<#> Pulse code: 777777\n$hash")
        page.idle()
        // Only the first message with the hash yields a code; the second one brings no further
        // event.
        assertEquals(listOf("482913"), page.events("smsCode").map { it.getString("code") })
    }

    @Test
    fun scanQrAnswersTheCodeInFrontOfTheCameraElseCancelled() {
        ScannerCamera.inFront = Barcode("pulse:link/abc", Barcode.FORMAT_QR_CODE)
        // The scan answers the text of the barcode placed in front of the camera; with none there,
        // the call fails as CANCELLED.
        assertEquals("pulse:link/abc", page.call("scanQr").getJSONObject("data").getString("text"))
        ScannerCamera.inFront = null
        assertEquals("CANCELLED", page.call("scanQr").code())
    }

    @Test
    fun contactsNeedPermissionAndMergeNumbersPerContact() {
        ContactsStub.install(page.activity, listOf(
            ContactsStub.Row(2, "Zoe", "555 0102", "+15550102"),
            ContactsStub.Row(1, "Adam", "555 0101", "+15550101"),
            ContactsStub.Row(2, "Zoe", "(555) 0102", "+15550102"),
            ContactsStub.Row(2, "Zoe", " 0700 1 ", null),
            ContactsStub.Row(3, "Nobody", null, null),
        ))
        // Before the permission is granted, listing fails as PERMISSION and the status reads
        // "prompt".
        assertEquals("PERMISSION", page.call("contactsList").code())
        assertEquals("prompt", page.call("contactsStatus").getJSONObject("data").getString("state"))
        val granted = page.callAnswering("contactsRequest") {
            val asked = act.lastRequestedPermission ?: return@callAnswering false
            shadowOf(page.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
            page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
            true
        }
        assertEquals("granted", granted.getJSONObject("data").getString("state"))
        val contacts = page.call("contactsList").getJSONObject("data").getJSONArray("contacts")
        assertEquals(
            """[{"name":"Adam","phones":["+15550101"]},{"name":"Zoe","phones":["+15550102","0700 1"]}]""",
            contacts.toString(),
        )
    }

    @Test
    fun contactsInviteOpensSmsComposerAndOpenAppSettings() {
        page.call("contactsInvite", obj("phone" to "+15550100", "body" to "Join me"))
        val sms = act.nextStartedActivity
        // The composer opens an smsto: URI with the + encoded as %2B and the body in sms_body.
        assertEquals("smsto:%2B15550100" to "Join me", sms.dataString to sms.getStringExtra("sms_body"))
        // An invite without a phone is refused as INVALID.
        assertEquals("INVALID", page.call("contactsInvite", obj("body" to "x")).code())
        page.call("openAppSettings")
        val settings = act.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${page.activity.packageName}", settings.dataString)
        // The settings intent carries FLAG_ACTIVITY_NEW_TASK.
        assertFalse(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK == 0)
    }
}
