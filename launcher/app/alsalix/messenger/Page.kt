package app.alsalix.messenger

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import app.alsalix.core.capacitor.PulseCoreHolder
import app.alsalix.host.ContactsStub
import app.alsalix.host.Gateway
import app.alsalix.host.KeystoreStub
import app.alsalix.host.SmsProviderStub
import app.alsalix.host.install
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web page's part for the app under Robolectric: posts plugin calls through Capacitor's JavaScript
 * interface (`androidBridge`), as the page does, and reads back what the bridge evaluates in the WebView
 * (`window.Capacitor.fromNative(...)`): answers by callback id, and events for the listeners added.
 */
class Page private constructor(val controller: ActivityController<MainActivity>, val gateway: Gateway) {
    val activity: MainActivity get() = controller.get()

    private var next = 0
    private val answers = HashMap<String, JSONObject>()
    private val listeners = HashMap<String, String>()
    private val received = LinkedHashMap<String, MutableList<JSONObject>>()

    /** Called with each event as it arrives (the launcher prints them). */
    var onEvent: ((String, JSONObject) -> Unit)? = null

    /** Posts a plugin call and waits, bounded, for its answer: {success, data} or {success, error}. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject = await(post(method, options))

    /** Waits, bounded, for the answer to the call posted under [id]. */
    fun await(id: String): JSONObject {
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (id !in answers) {
            if (!step()) Thread.sleep(5)
            check(System.currentTimeMillis() < deadline) { "no answer to call $id" }
        }
        return answers.remove(id)!!
    }

    /** Adds a listener for [event]; retained events reach it at once. */
    fun listen(event: String) {
        listeners[post("addListener", JSONObject().put("eventName", event))] = event
        idle()
    }

    fun events(event: String): List<JSONObject> = received[event].orEmpty()

    fun pause() {
        controller.pause()
        idle()
    }

    fun resume() {
        controller.resume()
        idle()
    }

    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /** Runs the main looper until nothing has happened for a while, so background work can post back. */
    fun idle(quietMs: Long = 150) {
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < deadline) {
            if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(5)
        }
    }

    /** Posts a plugin call without waiting; answers its callback id, for [await]. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++next).toString()
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "PulseCore")
                .put("methodName", method).put("options", options).toString(),
        )
        return id
    }

    /** Runs one main-looper task; true when there was one. Reads what it evaluated in the WebView. */
    private fun step(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) return false
        looper.runOneTask()
        val webView = activity.bridge.webView
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return true
        if (!script.startsWith(FROM_NATIVE)) return true
        webView.evaluateJavascript("", null)
        val message = JSONObject(script.substring(FROM_NATIVE.length, script.length - 1))
        val id = message.getString("callbackId")
        val event = listeners[id]
        if (event == null) {
            answers[id] = message
        } else {
            val data = message.optJSONObject("data") ?: JSONObject()
            received.getOrPut(event) { ArrayList() }.add(data)
            onEvent?.invoke(event, data)
        }
        return true
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        private const val TIMEOUT_MS = 20_000L
        private var running: Gateway? = null

        /**
         * Installs the host parts that Robolectric lacks, starts the gateway stand-in and the app's MainActivity
         * (with [intent] as its launch intent, when given).
         */
        fun start(intent: Intent? = null): Page {
            val context = RuntimeEnvironment.getApplication()
            KeystoreStub.install()
            SmsProviderStub.install(context)
            ContactsStub.install(context, emptyList())
            // An installed app is signed: the SMS Retriever's app hash is made from the certificate.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("3082010a0282"))) }
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" })
            // A new process has no core open yet.
            PulseCoreHolder.reset(context)
            // One gateway at a time: the one an earlier start left running stops.
            running?.stop()
            val gateway = Gateway.start().also { running = it }
            val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            val page = Page(Robolectric.buildActivity(MainActivity::class.java, launch).setup(), gateway)
            page.idle()
            return page
        }
    }
}
