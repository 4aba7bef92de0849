package app.alsalix.core.capacitor

import android.content.Intent
import app.alsalix.core.ffi.PulseCore
import app.alsalix.host.KeystoreStub
import app.alsalix.messenger.Page
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A core method through the plugin, as the page calls it; answers the result JSON text or the error. */
internal fun Page.core(method: String, params: JSONObject = JSONObject()): String {
    val answer = call("call", JSONObject().put("method", method).put("paramsJson", params.toString()))
    return answer.optJSONObject("data")?.getString("resultJson") ?: answer.getJSONObject("error").toString()
}

/** Points the app at this page's gateway stand-in. */
internal fun Page.configured(): Page = apply {
    call("configure", JSONObject().put("wsUrl", gateway.wsUrl).put("apiUrl", gateway.apiUrl))
}

/** What another device sends through the gateway. */
internal fun Page.push(type: String, vararg fields: Pair<String, Any>) =
    gateway.push(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } })

/** The wake-up push as the debug broadcast brings it; waits for its handling to end. */
internal fun Page.wake() {
    activity.sendBroadcast(Intent(activity, DebugWakeReceiver::class.java))
    idle()
    join("pulse-debug-wake")
    idle()
}

internal fun join(thread: String) =
    Thread.getAllStackTraces().keys.filter { it.name == thread }.forEach { it.join(10_000) }

/** The services started since the last look, as Android was asked to start them. */
internal fun started(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()

internal fun conversation(id: String) = JSONObject().put("conversation", id)

/** The data of a successful answer; an error answer fails the test. */
internal fun ok(answer: JSONObject): JSONObject {
    assertTrue(answer.toString(), answer.getBoolean("success"))
    return answer.optJSONObject("data") ?: JSONObject()
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** A started page whose core holds "hi" from alice, brought by a wake-up sync. */
    private fun withAMessageFromAlice() = Page.start().configured().apply {
        push("message", "from" to "alice", "body" to "hi")
        pause()
        wake()
    }

    @Test
    fun callAnswersFromTheCoreWithTheAppsDirsAndCodedErrors() {
        val page = withAMessageFromAlice()
        assertEquals("hi", JSONArray(page.core("listMessages", conversation("alice"))).getJSONObject(0).get("body"))
        // The backup dir is the app's staging dir, whatever dir the page sends.
        val elsewhere = File(context.cacheDir, "elsewhere")
        page.core("backupPrepare", JSONObject().put("dir", elsewhere.path))
        assertTrue(File(PulseBackup.staging(context), PulseCore.SNAPSHOT).exists())
        assertFalse(elsewhere.exists())
        val error = JSONObject(page.core("nope"))
        assertEquals("[UNKNOWN_METHOD] nope", error.get("message"))
        assertEquals("UNKNOWN_METHOD", error.get("code"))
    }

    @Test
    fun resetDropsTheAccountAndTheNextCallOpensAFreshOne() {
        val page = withAMessageFromAlice()
        // The history goes to the media dir, which outlives the account.
        page.core("historyExport")
        val key = DatabaseKey.file(context).readBytes()
        assertTrue(page.call("reset").getBoolean("success"))
        assertFalse(PulseCoreHolder.databaseFile(context).exists())
        assertEquals("[]", page.core("listMessages", conversation("alice")))
        assertFalse(key.contentEquals(DatabaseKey.file(context).readBytes()))
        assertEquals("{\"fresh\":1}", page.core("historyImport"))
        assertEquals(1, JSONArray(page.core("listMessages", conversation("alice"))).length())
    }

    @Test
    fun theKeyFileIsReusedAndADamagedOneRefused() {
        KeystoreStub.install()
        assertArrayEquals(DatabaseKey.get(context), DatabaseKey.get(context))
        DatabaseKey.file(context).writeBytes(byteArrayOf(1, 2, 3))
        val error = assertThrows(IllegalArgumentException::class.java) { DatabaseKey.get(context) }
        assertEquals("[DB_KEY] the database key file is damaged", error.message)
    }
}
