package app.alsalix.core.capacitor

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.alsalix.core.ffi.PulseException
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capacitor bridge over the pulse-core FFI. Core calls run on one serialized
 * executor; media, backup, contacts and SMS work runs on a small pool.
 * Errors reject as `[CODE] detail`.
 *
 * Events: openConversation, call, sms, smsCode, share, voiceRoute.
 */
@CapacitorPlugin(
    name = "PulseCore",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS])
    ]
)
class PulseCorePlugin : Plugin() {
    /**
     * Every core call runs on this one thread, so calls reach the core in the order they were
     * made. callRing, callOngoing, smsMarkRead and smsDelete also queue here, behind any core
     * work already waiting.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "pulse-core-bridge") }
    /**
     * Media, backup, contacts, other SMS and share work runs here, at most three tasks at a time.
     * mediaProgress and mediaCancel use neither executor, so they answer while a long op holds
     * this pool.
     */
    private val mediaExecutor = Executors.newFixedThreadPool(3) { Thread(it, "pulse-media") }
    private var hintCall: PluginCall? = null
    private var hintLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    override fun load() {
        // The companion emitters reach this instance through this field. handleOnDestroy clears it
        // only while it still points here, so a newer instance that loaded since is kept.
        active = this
        // The launcher is registered once at load, so phoneNumberHint can launch it later. Every
        // picker result comes back through finishPhoneNumberHint.
        hintLauncher = bridge.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { finishPhoneNumberHint(it) }
        PulseCoreHolder.foreground = true
        Notifier.ensureChannel(context)
        CallRingService.ensureChannel(context)
        VoiceRoute.onChange = { earpiece ->
            notifyListeners("voiceRoute", JSObject().put("earpiece", earpiece), false)
        }
        // The launch intent is read here, and later intents in handleOnNewIntent, using the same
        // four emitters. Each emitter removes its extras or resets the action, so the same intent
        // does not emit twice.
        activity?.intent?.let {
            emitOpenConversation(it)
            emitSmsIntent(it)
            emitCallIntent(it)
            emitShare(it)
        }
    }

    override fun handleOnResume() {
        PulseCoreHolder.foreground = true
        // Foregrounded: silence any ring.
        CallRingService.stop(context, null)
    }

    override fun handleOnPause() {
        PulseCoreHolder.foreground = false
    }

    override fun handleOnNewIntent(intent: Intent) {
        emitOpenConversation(intent)
        emitSmsIntent(intent)
        emitCallIntent(intent)
        emitShare(intent)
    }

    override fun handleOnDestroy() {
        if (active === this) {
            active = null
        }
        PulseSignUp.stop(context)
        VoiceRoute.stop(context)
        PulseCoreHolder.foreground = false
        // shutdown lets queued tasks finish. Any execute call after this throws instead of
        // running.
        executor.shutdown()
        mediaExecutor.shutdown()
    }

    @PluginMethod
    fun call(call: PluginCall) {
        val method = call.getString("method")
        if (method.isNullOrEmpty()) {
            call.reject("[INVALID] missing method", "INVALID")
            return
        }
        // A missing paramsJson reaches facadeParams as an empty string, not null.
        val paramsJson = call.getString("paramsJson") ?: ""
        executor.execute {
            try {
                val core = PulseCoreHolder.get(context)
                val params = PulseBackup.facadeParams(context, method, paramsJson)
                val result = core.call(method, params)
                call.resolve(JSObject().put("resultJson", result))
            } catch (e: PulseException.Core) {
                // The core's error code is used twice: as the bracketed prefix and as the reject
                // code. For example, code NOT_FOUND with detail "x" rejects as "[NOT_FOUND] x"
                // with code NOT_FOUND.
                call.reject("[${e.code}] ${e.detail}", e.code)
            } catch (t: Throwable) {
                call.reject("[BRIDGE] ${t.message}", "BRIDGE")
            }
        }
    }

    @PluginMethod
    fun reset(call: PluginCall) {
        executor.execute {
            try {
                PulseCoreHolder.reset(context)
                call.resolve()
            } catch (t: Throwable) {
                call.reject("[BRIDGE] ${t.message}", "BRIDGE")
            }
        }
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        val wsUrl = call.getString("wsUrl")
        if (wsUrl.isNullOrEmpty()) {
            call.reject("[INVALID] missing wsUrl", "INVALID")
            return
        }
        PulseSettings.setWsUrl(context, wsUrl)
        // apiUrl is stored only when it starts with "http", which also covers "https". Otherwise
        // the stored value is left unchanged.
        call.getString("apiUrl")?.takeIf { it.startsWith("http") }?.let {
            PulseSettings.setApiUrl(context, it)
        }
        val listed = call.getArray("mediaOrigins")
        if (listed != null) {
            val parsed: List<String> = listed.toList()
            PulseSettings.setMediaOrigins(
                context,
                parsed.filter { it.startsWith("https://") }.toSet()
            )
        }
        call.resolve()
    }

    @PluginMethod
    fun openLink(call: PluginCall) {
        val uri = call.getString("href")?.let(Uri::parse)
        val safe = setOf("http", "https", "mailto", "tel")
        // The scheme is lowercased before the check, so "HTTPS" passes. An href with no scheme has
        // a null scheme, which is not in the set, so it is rejected.
        if (uri == null || uri.scheme?.lowercase() !in safe) {
            call.reject("Not a link the app opens", "BAD_LINK")
            return
        }
        val act = activity ?: run {
            call.reject("No activity", "NO_ACTIVITY")
            return
        }
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            call.resolve()
        } catch (_: ActivityNotFoundException) {
            call.reject("No app opens this link", "NO_APP")
        }
    }

    /// The system phone-number picker. Resolves `{ phone? }` — absent when
    /// the picker is unavailable or dismissed. An in-flight call resolves
    /// first so it never hangs.
    @PluginMethod
    fun phoneNumberHint(call: PluginCall) {
        val act = activity
        val launcher = hintLauncher
        if (act == null || launcher == null) {
            // With no activity or launcher, the call resolves with no phone instead of rejecting.
            call.resolve(JSObject())
            return
        }
        Identity
            .getSignInClient(act)
            .getPhoneNumberHintIntent(
                GetPhoneNumberHintIntentRequest.builder().build()
            )
            .addOnSuccessListener { pending ->
                hintCall?.resolve(JSObject())
                hintCall = call
                launcher.launch(IntentSenderRequest.Builder(pending).build())
            }
            .addOnFailureListener { call.resolve(JSObject()) }
    }

    private fun finishPhoneNumberHint(result: ActivityResult) {
        // A result that arrives with no call waiting is dropped.
        val pending = hintCall ?: return
        hintCall = null
        val act = activity
        // A cancelled picker, a missing activity, or a read that throws all give no phone.
        val phone = if (result.resultCode == Activity.RESULT_OK && act != null) {
            runCatching {
                Identity
                    .getSignInClient(act)
                    .getPhoneNumberFromIntent(result.data)
            }.getOrNull()
        } else {
            null
        }
        // The "phone" key is left out rather than set to null.
        pending.resolve(JSObject().apply { phone?.let { put("phone", it) } })
    }

    /// SMS-Retriever one-shot listener (see [PulseSignUp]): resolves the
    /// app hash, then emits a "smsCode" event (the OTP) when a matching SMS lands.
    @PluginMethod
    fun smsCodeListen(call: PluginCall) {
        PulseSignUp.listen(
            context,
            { hash -> call.resolve(JSObject().apply { hash?.let { put("appHash", it) } }) },
            { code -> notifyListeners("smsCode", JSObject().put("code", code), false) }
        )
    }

    /// Opens Google Code Scanner and resolves the decoded QR text; rejects if
    /// the user cancels or the scanner is unavailable.
    @PluginMethod
    fun scanQr(call: PluginCall) {
        val act = activity ?: run {
            call.reject("no activity", "UNAVAILABLE")
            return
        }
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(act, options)
            .startScan()
            .addOnSuccessListener { code -> call.resolve(JSObject().put("text", code.rawValue ?: "")) }
            .addOnCanceledListener { call.reject("cancelled", "CANCELLED") }
            .addOnFailureListener { e -> call.reject(e.message ?: "scanner unavailable", "UNAVAILABLE") }
    }

    // MARK: Native file media

    /// The media store directory's absolute path.
    @PluginMethod
    fun mediaDir(call: PluginCall) {
        call.resolve(JSObject().put("path", PulseMedia.dir(context).absolutePath))
    }

    /// Imports a picked `file` or inline `data` into the media store natively;
    /// resolves the stored `file`.
    @PluginMethod
    fun mediaImport(call: PluginCall) {
        val name = call.getString("name") ?: "file"
        val data = call.getString("data") ?: ""
        val sourceUri = call.getString("file")
        mediaExecutor.execute {
            runMedia(call) {
                JSObject().put("file", PulseMedia.import(context, sourceUri, name, data))
            }
        }
    }

    /// Runs a media op with its params natively; resolves `resultJson`.
    @PluginMethod
    fun media(call: PluginCall) {
        val op = call.getString("op") ?: ""
        val params = call.getObject("params") ?: JSObject()
        mediaExecutor.execute {
            runMedia(call) {
                JSObject().put(
                    "resultJson",
                    PulseMedia.call(context, op, params)
                )
            }
        }
    }

    // MARK: Backup (see PulseBackup)

    /// The device backup label and the staging directory.
    @PluginMethod
    fun backupInfo(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("label", "@device")
                .put("staging", PulseBackup.staging(context).absolutePath)
        )
    }

    /// Schedules (on) or cancels (off) the backup job.
    @PluginMethod
    fun backupSchedule(call: PluginCall) {
        BackupJob.schedule(context, call.getBoolean("on") ?: false)
        call.resolve()
    }

    /// Runs a backup op with its params natively; resolves `resultJson`.
    @PluginMethod
    fun backup(call: PluginCall) {
        val op = call.getString("op") ?: ""
        val params = call.getObject("params") ?: JSObject()
        mediaExecutor.execute {
            runMedia(call) {
                JSObject().put("resultJson", PulseBackup.call(context, op, params))
            }
        }
    }

    /// The in-flight media/backup op's progress (`done`, `total`), or an empty
    /// object when there is none. Runs directly so it never queues behind work.
    @PluginMethod
    fun mediaProgress(call: PluginCall) {
        val progress = app.alsalix.core.ffi.mediaProgress(call.getString("id") ?: "")
        // The native side returns exactly two numbers while an op is running. For example, [3, 10]
        // resolves as { done: 3, total: 10 }. Any other length resolves an empty object.
        call.resolve(if (progress.size == 2) JSObject().put("done", progress[0].toLong()).put("total", progress[1].toLong()) else JSObject())
    }

    /// Requests cancellation of the in-flight media/backup op; resolves
    /// whether it was cancelled.
    @PluginMethod
    fun mediaCancel(call: PluginCall) {
        call.resolve(JSObject().put("cancelled", app.alsalix.core.ffi.mediaCancel(call.getString("id") ?: "")))
    }

    /// Deletes named stored files.
    @PluginMethod
    fun mediaRemove(call: PluginCall) {
        val names = call.getArray("files")?.toList<String>() ?: emptyList()
        mediaExecutor.execute {
            runMedia(call) {
                PulseMedia.remove(context, names)
                JSObject()
            }
        }
    }

    /// Hands a stored file to a viewer; rejects MEDIA when no app opens it.
    @PluginMethod
    fun mediaOpen(call: PluginCall) {
        startMediaIntent(call) { file, mime, name -> PulseMedia.openIntent(context, file, mime, name) }
    }

    /// Hands a stored file to the system share sheet.
    @PluginMethod
    fun mediaSave(call: PluginCall) {
        startMediaIntent(call) { file, mime, name ->
            PulseMedia.shareIntent(context, file, mime, name)
        }
    }

    /**
     * mime falls back to application/octet-stream and name falls back to file. The intent is built
     * on the media pool and started on the UI thread. Build errors are caught on the pool, while a
     * missing app is caught in the UI block.
     */
    private fun startMediaIntent(call: PluginCall, build: (String, String, String) -> Intent) {
        val file = call.getString("file") ?: ""
        val mime = call.getString("mime") ?: "application/octet-stream"
        val name = call.getString("name") ?: file
        mediaExecutor.execute {
            try {
                val intent = build(file, mime, name)
                activity.runOnUiThread {
                    try {
                        activity.startActivity(intent)
                        call.resolve()
                    } catch (_: ActivityNotFoundException) {
                        call.reject("[MEDIA] no app can open this file", "MEDIA")
                    }
                }
            } catch (e: IllegalArgumentException) {
                call.reject("[INVALID] ${e.message}", "INVALID")
            } catch (t: Throwable) {
                call.reject("[STORAGE] ${t.message}", "STORAGE")
            }
        }
    }

    /**
     * Error mapping: core errors keep their own code. IllegalArgumentException becomes INVALID,
     * and anything else becomes STORAGE, including JSON parse errors.
     */
    private fun runMedia(call: PluginCall, block: () -> JSObject) {
        try {
            call.resolve(block())
        } catch (e: PulseException.Core) {
            call.reject("[${e.code}] ${e.detail}", e.code)
        } catch (e: IllegalArgumentException) {
            call.reject("[INVALID] ${e.message}", "INVALID")
        } catch (t: Throwable) {
            call.reject("[STORAGE] ${t.message}", "STORAGE")
        }
    }

    @PluginMethod
    fun getPushToken(call: PluginCall) {
        // Without a Firebase config there is no token to fetch.
        if (FirebaseApp.getApps(context).isEmpty()) {
            // This resolves instead of rejecting, with a null token and a reason.
            call.resolve(
                JSObject()
                    .put("platform", "fcm")
                    .put("token", null)
                    .put("reason", "no_firebase_config")
            )
            return
        }
        // A fetched token is stored, so a later failed fetch can resolve with the last known
        // token. That stored token may be null. A failed fetch always resolves, carrying the error
        // message as the reason.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            PulseSettings.setPushToken(context, token)
            call.resolve(JSObject().put("platform", "fcm").put("token", token))
        }.addOnFailureListener { error ->
            val cached = PulseSettings.pushToken(context)
            call.resolve(
                JSObject()
                    .put("platform", "fcm")
                    .put("token", cached)
                    .put("reason", error.message)
            )
        }
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so this reports
        // granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED
        ) {
            call.resolve(JSObject().put("granted", true))
        } else {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult")
        }
    }

    @PermissionCallback
    private fun notificationPermissionResult(call: PluginCall) {
        // The state is read again after the prompt, so a dismissed dialog reports false.
        call.resolve(JSObject().put("granted", getPermissionState("notifications") == PermissionState.GRANTED))
    }

    /// Plays a bundled sound by name; resolves whether it played.
    @PluginMethod
    fun playSound(call: PluginCall) {
        call.resolve(JSObject().put("played", Sounds.play(context, call.getString("name") ?: "")))
    }

    /// Starts the voice route; "voiceRoute" events report whether the
    /// earpiece is in use.
    @PluginMethod
    fun voiceRouteStart(call: PluginCall) {
        VoiceRoute.start(context)
        call.resolve()
    }

    @PluginMethod
    fun voiceRouteStop(call: PluginCall) {
        VoiceRoute.stop(context)
        call.resolve()
    }

    /// Cancels the given conversation's posted notifications; does nothing
    /// without one.
    @PluginMethod
    fun clearNotifications(call: PluginCall) {
        call.getString("conversation")?.let { Notifier.cancel(context, it) }
        call.resolve()
    }

    // MARK: Live calls (see CallRingService / CallOngoingService)

    /// Looks up the call natively and, while it is still ringing and the app
    /// is in the background, hands the ring to CallRingService.
    @PluginMethod
    fun callRing(call: PluginCall) {
        val callId = call.getString("callId")
        if (callId == null) {
            call.reject("[INVALID] missing callId", "INVALID")
            return
        }
        executor.execute {
            try {
                val info = CallNotices.info(context, callId)
                // Only ring while backgrounded.
                if (info != null && info.ringing && !PulseCoreHolder.foreground) {
                    CallRingService.start(context, info)
                }
                call.resolve()
            } catch (t: Throwable) {
                call.reject("[BRIDGE] ${t.message}", "BRIDGE")
            }
        }
    }

    /// Stops the ring service for `callId`.
    @PluginMethod
    fun callStopRing(call: PluginCall) {
        CallRingService.stop(context, call.getString("callId"))
        call.resolve()
    }

    /// Shows the ongoing-call notification, titled with the peer's name when
    /// known.
    @PluginMethod
    fun callOngoing(call: PluginCall) {
        val callId = call.getString("callId")
        if (callId == null) {
            call.reject("[INVALID] missing callId", "INVALID")
            return
        }
        executor.execute {
            try {
                val info = CallNotices.info(context, callId)
                // When the lookup finds nothing, the notification uses the unknown-caller string
                // and is not a video call.
                val title = info?.title ?: context.getString(R.string.pulse_call_unknown)
                CallOngoingService.show(context, title, info?.video == true)
                call.resolve()
            } catch (t: Throwable) {
                call.reject("[BRIDGE] ${t.message}", "BRIDGE")
            }
        }
    }

    @PluginMethod
    fun callEnded(call: PluginCall) {
        CallOngoingService.stop(context)
        call.resolve()
    }

    private fun emitCallIntent(intent: Intent) {
        // Both the answer action and a call id are needed. The action is reset to ACTION_MAIN and
        // the id removed, so a redelivered intent does not answer twice. The "call" event is
        // retained until a listener takes it.
        if (intent.action != "app.alsalix.core.call.ANSWER") return
        val callId = intent.getStringExtra("app.alsalix.call.id") ?: return
        val video = intent.getBooleanExtra("app.alsalix.call.video", false)
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra("app.alsalix.call.id")
        // Answering silences the ring.
        CallRingService.stop(context, callId)
        notifyListeners(
            "call",
            JSObject().put("action", "answer").put("callId", callId).put("video", video),
            true
        )
    }

    // MARK: Contacts

    /// The contacts permission as granted / denied / prompt.
    private fun contactsState(): String = when (getPermissionState("contacts")) {
        PermissionState.GRANTED -> "granted"
        PermissionState.DENIED -> "denied"
        else -> "prompt"
    }

    @PluginMethod
    fun contactsStatus(call: PluginCall) {
        call.resolve(JSObject().put("state", contactsState()))
    }

    @PluginMethod
    fun contactsRequest(call: PluginCall) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("state", "granted"))
        } else {
            requestPermissionForAlias("contacts", call, "contactsPermissionResult")
        }
    }

    @PermissionCallback
    private fun contactsPermissionResult(call: PluginCall) {
        call.resolve(JSObject().put("state", contactsState()))
    }

    /// The device contacts; rejects PERMISSION while ungranted.
    @PluginMethod
    fun contactsList(call: PluginCall) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("[PERMISSION] contacts not allowed", "PERMISSION")
            return
        }
        mediaExecutor.execute {
            runMedia(call) {
                JSObject().put("contacts", PulseContacts.list(context))
            }
        }
    }

    /// Opens an SMS composer for [phone] prefilled with `body`.
    @PluginMethod
    fun contactsInvite(call: PluginCall) {
        val phone = call.getString("phone")
        if (phone == null) {
            call.reject("[INVALID] missing phone", "INVALID")
            return
        }
        try {
            val activity = activity
            if (activity == null) {
                call.reject("[BRIDGE] no activity", "BRIDGE")
                return
            }
            // A missing body opens the composer with empty text.
            activity.startActivity(PulseContacts.invite(phone, call.getString("body") ?: ""))
            call.resolve()
        } catch (_: ActivityNotFoundException) {
            call.reject("[MEDIA] no SMS app", "MEDIA")
        }
    }

    /// Opens this app's system settings screen.
    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        try {
            context.startActivity(PulseContacts.appSettings(context))
            call.resolve()
        } catch (_: ActivityNotFoundException) {
            call.reject("[MEDIA] no settings screen", "MEDIA")
        }
    }

    // MARK: SMS

    /// The SMS status, read off the bridge executor.
    @PluginMethod
    fun smsStatus(call: PluginCall) {
        mediaExecutor.execute {
            runMedia(call) { JSObject.fromJSONObject(PulseSms.status(context)) }
        }
    }

    /// Asks for the default-SMS role when there is a role request to make,
    /// or resolves the current state immediately otherwise.
    @PluginMethod
    fun smsRequestDefault(call: PluginCall) {
        val intent = PulseSms.roleRequest(context)
        if (intent == null) {
            call.resolve(
                JSObject().put("granted", PulseSms.isDefault(context)).put("asked", false)
            )
            return
        }
        // Remember the current role holder.
        PulseSms.rememberPrevious(context)
        startActivityForResult(call, intent, "smsRoleResult")
    }

    @ActivityCallback
    private fun smsRoleResult(call: PluginCall?, result: ActivityResult) {
        // Without RESULT_OK, the role may still have been taken: check it.
        val granted = if (result.resultCode == Activity.RESULT_OK) true
        else PulseSms.isDefault(context)
        // If Capacitor hands back no saved call, nothing is resolved.
        call?.resolve(JSObject().put("granted", granted).put("asked", true))
    }

    /// Opens the system default-apps settings.
    @PluginMethod
    fun smsOpenDefaultApps(call: PluginCall) {
        PulseSms.rememberPrevious(context)
        try {
            context.startActivity(PulseSms.defaultAppsSettings())
            call.resolve()
        } catch (_: ActivityNotFoundException) {
            call.reject("[MEDIA] no settings screen for default apps", "MEDIA")
        }
    }

    /// Syncs the device SMS store, then runs the cleanup pass; resolves
    /// `{ fresh, cleaned }`.
    @PluginMethod
    fun smsSync(call: PluginCall) {
        mediaExecutor.execute {
            runMedia(call) {
                // sync runs before cleanup, so the cleanup pass sees the freshly synced rows.
                val fresh = PulseSms.sync(context)
                val cleaned = PulseSms.cleanup(context)
                JSObject().put("fresh", fresh).put("cleaned", cleaned)
            }
        }
    }

    /// Sends an SMS to `address`; `sim` picks the subscription and
    /// `requestId` tags the send.
    @PluginMethod
    fun smsSend(call: PluginCall) {
        val address = call.getString("address") ?: ""
        val body = call.getString("body") ?: ""
        val subscription = call.getInt("sim")
        val requestId = call.getString("requestId")
        mediaExecutor.execute {
            runMedia(call) {
                JSObject.fromJSONObject(PulseSms.send(context, address, body, subscription, requestId))
            }
        }
    }

    /// Marks a thread read: the core returns the provider ids, which are
    /// marked read on the device, and the thread's SMS notification is
    /// dismissed. Resolves `count`.
    @PluginMethod
    fun smsMarkRead(call: PluginCall) {
        val thread = call.getString("thread") ?: ""
        executor.execute {
            runMedia(call) {
                val core = PulseCoreHolder.get(context)
                // The core reply must be a JSON array of provider ids, or this throws and rejects
                // as STORAGE. The notification is cancelled only after markRead succeeds.
                val ids = JSONArray(
                    core.call("smsMarkRead", JSONObject().put("thread", thread).toString())
                )
                PulseSms.markRead(context, ids)
                SmsNotifier.cancel(context, thread)
                JSObject().put("count", ids.length())
            }
        }
    }

    /// Deletes the given messages: the core maps them to provider ids, which
    /// are removed from the provider. Resolves how many were deleted.
    @PluginMethod
    fun smsDelete(call: PluginCall) {
        // With no ids, an empty array is still sent to the core.
        val ids = call.getArray("ids") ?: JSArray()
        executor.execute {
            runMedia(call) {
                val core = PulseCoreHolder.get(context)
                val providerIds = JSONArray(
                    core.call("smsDelete", JSONObject().put("ids", ids).toString())
                )
                JSObject().put("deleted", PulseSms.delete(context, providerIds))
            }
        }
    }

    /// Runs the cleanup pass on demand; resolves how many provider rows
    /// were deleted.
    @PluginMethod
    fun smsCleanupNow(call: PluginCall) {
        mediaExecutor.execute {
            runMedia(call) { JSObject().put("deleted", PulseSms.cleanup(context, true)) }
        }
    }

    /// Emits an "sms" event that is not retained.
    private fun emitSmsEvent(data: JSObject) {
        // Not retained: the event is dropped when no listener is attached.
        notifyListeners("sms", data, false)
    }

    /// Emits retained "sms" events (open / compose) from a launch intent's
    /// extras, consuming them.
    private fun emitSmsIntent(intent: Intent) {
        // The open and compose extras are checked separately, so one intent can emit both events.
        // A missing compose body is sent as an empty string.
        val thread = intent.getStringExtra("app.alsalix.smsThread")
        if (thread != null) {
            intent.removeExtra("app.alsalix.smsThread")
            notifyListeners(
                "sms",
                JSObject().put("kind", "open").put("thread", thread),
                true,
            )
        }
        val to = intent.getStringExtra("app.alsalix.smsComposeTo")
        if (to != null) {
            val body = intent.getStringExtra("app.alsalix.smsComposeBody")
            intent.removeExtra("app.alsalix.smsComposeTo")
            intent.removeExtra("app.alsalix.smsComposeBody")
            notifyListeners(
                "sms",
                JSObject().put("kind", "compose").put("to", to).put("body", body ?: ""),
                true,
            )
        }
    }

    /// Emits a retained "share" event for a share intent, read by PulseShare
    /// off the main thread. The intent's action is reset so it cannot re-emit.
    private fun emitShare(intent: Intent) {
        if (!PulseShare.isShare(intent)) return
        // A copy is taken first because the original's action is reset right away, while
        // PulseShare.read runs later on the pool. A null read emits nothing.
        val source = Intent(intent)
        intent.action = Intent.ACTION_MAIN
        mediaExecutor.execute {
            val data = PulseShare.read(context, source) ?: return@execute
            notifyListeners("share", data, true)
        }
    }

    private fun emitOpenConversation(intent: Intent) {
        // Intents without the extra are ignored.
        val conversation = intent.getStringExtra("app.alsalix.conversation") ?: return
        // Consume the extra so the same tap cannot re-emit.
        intent.removeExtra("app.alsalix.conversation")
        // Retained until a listener consumes it.
        notifyListeners("openConversation", JSObject().put("conversation", conversation), true)
    }

    companion object {
        /// The loaded plugin instance, for emitting events outside a bridge
        /// call; null when none is loaded.
        @Volatile
        private var active: PulseCorePlugin? = null

        /// Emits an "sms" event from native code outside a PluginCall; does
        /// nothing when no plugin is active.
        fun emitSms(data: JSONObject) {
            // The volatile field is read once into a local, so a concurrent handleOnDestroy cannot
            // null it between the check and the call.
            val plugin = active ?: return
            plugin.emitSmsEvent(JSObject.fromJSONObject(data))
        }

        /// Emits a "call" event from native code outside a PluginCall.
        /// Returns false when no plugin is active.
        fun emitCall(action: String, callId: String?): Boolean {
            val plugin = active ?: return false
            // callId may be null and is passed through as given. The event is retained until a
            // listener takes it.
            plugin.notifyListeners(
                "call",
                JSObject().put("action", action).put("callId", callId),
                true,
            )
            return true
        }
    }
}
