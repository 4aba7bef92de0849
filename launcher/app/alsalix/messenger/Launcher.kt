package app.alsalix.messenger

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import app.alsalix.host.ContactsStub
import app.alsalix.host.install
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.ScannerCamera
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, its host here, and plays the web page's part from a file of steps, one JSON
 * object a line (see the README and example/calls.jsonl): `mvn -q test -Dtest=Launcher -Dcalls=FILE`. It prints each answer and event that
 * the page receives.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val lines = File(System.getProperty("calls") ?: return).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
        val context = RuntimeEnvironment.getApplication()
        val page = Page.start(lines.firstOrNull()?.let(::JSONObject)?.optJSONObject("start")?.let(::intentOf))
        // {ws} and {api} in a step stand for the gateway stand-in's addresses, which change with each start.
        val steps = lines.map { JSONObject(it.replace("{ws}", page.gateway.wsUrl).replace("{api}", page.gateway.apiUrl)) }
        page.onEvent = { name, data -> println("event $name $data") }
        println("gateway ${page.gateway.wsUrl} ${page.gateway.apiUrl}")
        for (step in steps) {
            when {
                step.has("method") -> {
                    val method = step.getString("method")
                    println("$method -> ${page.call(method, step.optJSONObject("options") ?: JSONObject())}")
                }
                step.has("addListener") -> page.listen(step.getString("addListener"))
                step.has("gateway") -> page.gateway.push(step.getJSONObject("gateway"))
                step.has("intent") -> page.newIntent(intentOf(step.getJSONObject("intent")))
                step.has("broadcast") -> {
                    val permission = step.optString("permission").ifEmpty { null }
                    context.sendBroadcast(intentOf(step.getJSONObject("broadcast")), permission)
                    page.idle(500)
                }
                step.has("pause") -> page.pause()
                step.has("resume") -> page.resume()
                step.has("scan") -> ScannerCamera.inFront = Barcode(step.getString("scan"), Barcode.FORMAT_QR_CODE)
                step.has("contacts") -> {
                    val rows = step.getJSONArray("contacts")
                    ContactsStub.install(context, (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                        ContactsStub.Row(it.getLong("id"), it.getString("name"), it.getString("number"), null)
                    })
                }
            }
        }
        page.idle()
        page.gateway.stop()
    }

    /** {action, data, component, extras: {name: string | boolean | number}} as an Intent. */
    private fun intentOf(json: JSONObject): Intent {
        val intent = Intent(json.optString("action").ifEmpty { null })
        json.optString("data").ifEmpty { null }?.let { intent.data = Uri.parse(it) }
        json.optString("component").ifEmpty { null }?.let {
            intent.component = ComponentName(RuntimeEnvironment.getApplication().packageName, it)
        }
        val extras = json.optJSONObject("extras") ?: JSONObject()
        for (name in extras.keys()) {
            when (val value = extras.get(name)) {
                is Boolean -> intent.putExtra(name, value)
                is Int -> intent.putExtra(name, value)
                is Long -> intent.putExtra(name, value)
                else -> intent.putExtra(name, value.toString())
            }
        }
        return intent
    }
}
