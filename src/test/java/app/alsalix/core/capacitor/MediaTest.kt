/*
 * Robolectric tests that drive the media methods through a started Page, checking results against
 * the real files in the folder that PulseMedia.dir gives for the application. The tests cover
 * several things. Imports land under their asked name, or a numbered one when that name is taken.
 * Names and paths that reach outside the folder are refused as INVALID. A long op with an id can
 * be watched through mediaProgress and stopped with mediaCancel. mediaRemove is refused as a whole
 * when any name is bad. Opening, saving and launch share intents go through the app's file
 * provider. Each test starts its own Page, writes fixtures straight into the store, and checks by
 * reading or listing that folder.
 */
package app.alsalix.core.capacitor

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import app.alsalix.messenger.Page
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The folder the page imports into and reads from. Tests write fixtures here directly and list
     * it to check what a call left behind.
     */
    private val store get() = PulseMedia.dir(app)

    /** Job 9: a picked content URI and inline data are stored, a taken name numbered; names stay plain. */
    @Test
    fun mediaImportStoresPickedAndInlineFiles() {
        val page = Page.start()
        // mediaDir answers the store's absolute path, so the page and the test name the same
        // folder.
        assertEquals(store.absolutePath, ok(page.call("mediaDir")).getString("path"))
        val picked = Uri.parse("content://app.picker/doc/7")
        // The shadow resolver serves this stream for the URI, so importing "file" reads the bytes
        // "picked".
        shadowOf(app.contentResolver).registerInputStream(picked, "picked".byteInputStream())
        val inline = Base64.encodeToString("inline".toByteArray(), Base64.NO_WRAP)
        // Both imports ask for "a.txt". The second finds it taken and is stored as "a-1.txt", as
        // the final listing shows.
        val a = ok(page.call("mediaImport", obj("file" to picked.toString(), "name" to "a.txt"))).getString("file")
        val b = ok(page.call("mediaImport", obj("data" to inline, "name" to "a.txt"))).getString("file")
        assertEquals(listOf("picked", "inline"), listOf(File(store, a).readText(), File(store, b).readText()))
        // Both a parent reference with a separator and a bare ".." are refused.
        for (bad in listOf("../x", "..")) {
            assertEquals("INVALID", page.call("mediaImport", obj("data" to inline, "name" to bad)).code())
        }
        // A single base64 character cannot make a whole byte, so the test expects the data to be
        // refused.
        assertEquals("INVALID", page.call("mediaImport", obj("data" to "A", "name" to "c")).code())
        // An unreadable URI fails as STORAGE and leaves no partial file.
        assertEquals("STORAGE", page.call("mediaImport", obj("file" to "content://none/1", "name" to "c")).code())
        // After the refused and failed calls, only the two good imports remain: no "c" and no
        // partial file.
        assertEquals(listOf("a-1.txt", "a.txt"), store.list()!!.sorted())
    }

    /** Job 10: a long op reports progress by id, and mediaCancel stops it with the core's code. */
    @Test
    fun mediaOpReportsProgressAndCancels() {
        val page = Page.start()
        File(store, "s.txt").writeText("abc")
        // The synchronous "media" call answers resultJson as a JSON string, parsed again here.
        // "abc" gives size 3.
        val small = ok(page.call("media", obj("op" to "mediaDigest", "params" to obj("file" to "s.txt"))))
        assertEquals(3, JSONObject(small.getString("resultJson")).getInt("size"))
        // 32L shl 20 is 32 × 1,048,576 = 33,554,432 bytes of zeros, big enough that the digest is
        // still running while the test polls.
        RandomAccessFile(File(store, "big.bin"), "rw").use { it.setLength(32L shl 20) }
        // post starts the call without waiting and gives a handle that await later resolves.
        val op = page.post("media", obj("op" to "mediaDigest", "params" to obj("file" to "big.bin", "id" to "d1")))
        var progress = JSONObject()
        val deadline = System.currentTimeMillis() + 10_000
        // Progress for d1 is empty until the op registers its run, so this polls until "total"
        // appears. The 10-second deadline stops a hang.
        while (!progress.has("total") && System.currentTimeMillis() < deadline) {
            progress = ok(page.call("mediaProgress", obj("id" to "d1")))
        }
        assertEquals(32L shl 20, progress.getLong("total"))
        // done below total shows the op was caught mid-transfer, before cancelling.
        assertTrue(progress.getLong("done") < progress.getLong("total"))
        // cancelled is true only because an op with id d1 is still running.
        assertTrue(ok(page.call("mediaCancel", obj("id" to "d1"))).getBoolean("cancelled"))
        assertEquals("CANCELLED", page.await(op).code())
        // Once the op ends, its id is gone and progress answers an empty object.
        assertEquals(0, ok(page.call("mediaProgress", obj("id" to "d1"))).length())
        assertEquals("INVALID", page.call("media", obj("op" to "nope", "params" to obj("file" to "s.txt"))).code())
        assertEquals("INVALID", page.call("media", obj("op" to "mediaDigest", "params" to obj("file" to "../s"))).code())
    }

    /** Job 11: the named files go; one bad name rejects the call before anything is deleted. */
    @Test
    fun mediaRemoveDeletesNamedFiles() {
        val page = Page.start()
        listOf("a", "b", "c").forEach { File(store, it).writeText(it) }
        // "a" is valid but travels with "../b", so the whole call is refused.
        assertEquals("INVALID", page.call("mediaRemove", obj("files" to JSONArray(listOf("a", "../b")))).code())
        ok(page.call("mediaRemove", obj("files" to JSONArray(listOf("a", "b")))))
        assertEquals(listOf("c"), store.list()!!.toList())
    }

    /** Job 12: a viewer gets a PulseFileProvider URI that reads back; save opens a chooser; no app is MEDIA. */
    @Test
    fun mediaOpenAndSaveUseTheFileProvider() {
        val page = Page.start()
        File(store, "p.txt").writeText("bytes")
        val args = obj("file" to "p.txt", "mime" to "text/plain", "name" to "Note.txt")
        ok(page.call("mediaOpen", args))
        // nextStartedActivity pops the intent the activity started, here the viewer intent.
        val view = shadowOf(page.activity).nextStartedActivity
        // The data URI's authority is the package name plus ".pulse.files", which the test treats
        // as the file provider's.
        assertEquals(listOf(Intent.ACTION_VIEW, "text/plain", "${app.packageName}.pulse.files"),
            listOf(view.action, view.type, view.data!!.authority))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI back through the resolver proves the provider maps it to p.txt's bytes.
        assertEquals("bytes", app.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })
        ok(page.call("mediaSave", args))
        val chooser = shadowOf(page.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND), listOf(chooser.action, send.action))
        // With checked activities, starting an intent that nothing resolves throws, and mediaOpen
        // reports that as MEDIA.
        shadowOf(app).checkActivities(true)
        assertEquals("MEDIA", page.call("mediaOpen", args).code())
        assertEquals("INVALID", page.call("mediaOpen", obj("file" to "../p.txt")).code())
    }

    /** Job 13: a launch share intent gives a retained share event; an empty share gives none. */
    @Test
    fun shareIntentBecomesShareEvent() {
        // The shadow resolver serves three bytes for this image URI, so the share import has
        // content to copy.
        val image = Uri.parse("content://app.gallery/images/cat.png")
        shadowOf(app.contentResolver).registerInputStream(image, byteArrayOf(1, 2, 3).inputStream())
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, image)
        // The page launches with the share intent, before any listener exists.
        val page = Page.start(share)
        // The share event is kept until a listener comes, so listening after launch still receives
        // it.
        page.listen("share")
        val deadline = System.currentTimeMillis() + 10_000
        // Runs the main looper until the share event appears or 10 seconds pass.
        while (page.events("share").isEmpty() && System.currentTimeMillis() < deadline) page.idle()
        // A SEND with neither text nor stream must add no event, which single() below checks.
        page.newIntent(Intent(Intent.ACTION_SEND))
        val event = page.events("share").single()
        assertEquals("look", event.getString("text"))
        val file = event.getJSONArray("files").getJSONObject(0)
        // The expected name is the URI's last path segment, and the mime is the intent's type.
        assertEquals(listOf("cat.png", "image/png"), listOf(file.getString("name"), file.getString("mime")))
        // "file" names the copy inside the store, which must match the source byte for byte.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(store, file.getString("file")).readBytes())
    }
}
