// Stand-in for the native pulse core (storage, crypto, sync), which is not to be had here.
// It keeps the account (messages, contacts, groups, calls, SMS rows, pending SMS-request
// outcomes) as JSON sealed with AES-GCM in the file at `path`, pulls events from the gateway
// stand-in (app.alsalix.host.Gateway) over HTTP, and answers the methods the app's Kotlin code
// and page send.
package app.alsalix.core.ffi

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Errors of the core. Every core error is a [Core] with its code and detail. */
sealed class PulseException(message: String) : Exception(message) {
    class Core(val code: String, val detail: String) : PulseException("[$code] $detail")
}

class PulseCore private constructor(
    private val path: String,
    private val key: SecretKeySpec,
    private var state: JSONObject,
) {
    private var closed = false

    companion object {
        private val MAGIC = "PCS1".toByteArray()
        private const val IV_BYTES = 12
        private const val DAY_MS = 86_400_000L
        private const val RING_MS = 45_000L

        /** The account snapshot's name, in a backup dir or folder. */
        const val SNAPSHOT = "pulse-account.json"
        /** The history export's name, in the media dir. */
        const val HISTORY = "pulse-history.json"

        private val READS = setOf("listContacts", "listMessages", "group", "callInfo")
        private val OTP_CODE = Regex("\\b\\d{4,8}\\b")
        private val OTP_WORD = Regex("(?i)\\b(code|otp|password|passcode|verification)\\b")
        private val BANK = Regex("(?i)\\b(bank|debited|credited|balance|card)\\b")
        private val PROMO = Regex("(?i)\\b(offer|sale|discount|promo|unsubscribe)\\b")

        /**
         * Opens the account at [path] with [key], creating it when the file is missing. The AES key
         * is derived from [key] here, so the caller may wipe its buffer afterwards.
         */
        fun open(path: String, key: ByteArray): PulseCore {
            val aes = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES")
            val file = File(path)
            if (file.exists()) return PulseCore(path, aes, unseal(file.readBytes(), aes))
            file.parentFile?.mkdirs()
            return PulseCore(path, aes, fresh()).also { it.save() }
        }

        private fun fresh() = JSONObject()
            .put("messages", JSONArray()).put("contacts", JSONObject()).put("groups", JSONObject())
            .put("calls", JSONObject()).put("sms", JSONArray()).put("outcomes", JSONArray())
            .put("nextId", 1)

        private fun unseal(sealed: ByteArray, key: SecretKeySpec): JSONObject {
            if (sealed.size <= MAGIC.size + IV_BYTES || !sealed.copyOf(MAGIC.size).contentEquals(MAGIC)) {
                throw PulseException.Core("DB_CORRUPT", "the database file is damaged")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, MAGIC.size, IV_BYTES))
            val plain = try {
                cipher.doFinal(sealed, MAGIC.size + IV_BYTES, sealed.size - MAGIC.size - IV_BYTES)
            } catch (_: AEADBadTagException) {
                throw PulseException.Core("DB_KEY", "the key does not open this database")
            }
            return JSONObject(plain.decodeToString())
        }

        private fun parse(json: String): JSONObject = try {
            JSONObject(json.ifBlank { "{}" })
        } catch (e: JSONException) {
            throw PulseException.Core("INVALID", e.message ?: "bad JSON")
        }

        private fun JSONObject.need(name: String): String =
            optString(name).ifEmpty { throw PulseException.Core("INVALID", "missing $name") }

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        /** The SMS category: a code with a code word is an OTP; then bank words, then offers. */
        private fun category(body: String): String = when {
            OTP_CODE.containsMatchIn(body) && OTP_WORD.containsMatchIn(body) -> "otp"
            BANK.containsMatchIn(body) -> "banking"
            PROMO.containsMatchIn(body) -> "promotions"
            else -> "personal"
        }

        /** One thread per address; punctuation in phone numbers does not split threads. */
        private fun thread(address: String): String =
            "sms:" + address.filter { it.isDigit() || it == '+' }.ifEmpty { address.trim().lowercase() }

        /** The HTTP side of a ws:// or wss:// gateway URL. */
        private fun httpBase(url: String) = url.replaceFirst(Regex("^ws"), "http").trimEnd('/')
    }

    private val messages get() = state.getJSONArray("messages")
    private val contacts get() = state.getJSONObject("contacts")
    private val groups get() = state.getJSONObject("groups")
    private val calls get() = state.getJSONObject("calls")
    private val sms get() = state.getJSONArray("sms")
    private val outcomes get() = state.getJSONArray("outcomes")

    private fun nextId(): Long = state.getLong("nextId").also { state.put("nextId", it + 1) }

    private fun now() = System.currentTimeMillis()

    private fun save() {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val next = File("$path.new")
        next.writeBytes(MAGIC + iv + cipher.doFinal(state.toString().toByteArray()))
        if (!next.renameTo(File(path))) throw PulseException.Core("STORAGE", "could not write $path")
    }

    private fun checkOpen() {
        if (closed) throw PulseException.Core("CLOSED", "the core is shut down")
    }

    @Synchronized
    fun call(method: String, params: String): String {
        checkOpen()
        val p = parse(params)
        val answer: Any = try { answer(method, p) } catch (e: JSONException) {
            throw PulseException.Core("INVALID", e.message ?: "bad params")
        }
        if (method !in READS) save()
        return answer.toString()
    }

    private fun answer(method: String, p: JSONObject): Any =
        when (method) {
            "listContacts" -> JSONArray(contacts.keys().asSequence().map {
                JSONObject().put("account_id", it).put("name", contacts.get(it))
            }.toList())
            "listMessages" -> {
                val conversation = p.need("conversation")
                JSONArray(messages.objects().filter { it.getString("conversation") == conversation }
                    .sortedBy { it.getLong("sent_at") }.takeLast(p.optInt("limit", 50)))
            }
            "markRead" -> {
                val conversation = p.need("conversation")
                val unread = messages.objects().filter {
                    it.getString("conversation") == conversation && !it.getBoolean("outgoing") &&
                        it.getString("status") != "read"
                }
                unread.forEach { it.put("status", "read") }
                // Reading a conversation also sees its calls.
                calls.keys().forEach { id ->
                    calls.getJSONObject(id).takeIf { it.getString("conversation") == conversation }?.put("seen", true)
                }
                JSONObject().put("count", unread.size)
            }
            "group" -> groups.optString(p.need("conversation")).ifEmpty { null }
                ?.let { JSONObject().put("title", it) } ?: JSONObject.NULL
            "callInfo" -> callInfo(p.need("callId"))
            "callEnded" -> {
                val call = calls.optJSONObject(p.need("callId"))
                    ?: throw PulseException.Core("NOT_FOUND", "no call ${p.optString("callId")}")
                when (call.getString("outcome")) {
                    "ringing" -> call.put("outcome", "missed")
                    "answered" -> call.put("outcome", "ended")
                }
                JSONObject()
            }
            "smsReceived" -> smsReceived(p)
            "smsOutgoing" -> {
                val address = p.need("address")
                val row = smsRow(address, p.optString("body"), now(), outgoing = true, read = true)
                    .put("status", "pending")
                if (p.has("providerId")) row.put("providerId", p.getLong("providerId"))
                if (p.has("requestId")) {
                    row.put("requestId", p.getString("requestId"))
                    outcomes.put(outcome(row))
                }
                JSONObject().put("localId", row.getLong("localId")).put("thread", row.getString("thread"))
            }
            "smsSendResult" -> {
                if (!p.has("localId")) throw PulseException.Core("INVALID", "missing localId")
                val row = sms.objects().firstOrNull { it.getLong("localId") == p.getLong("localId") }
                    ?: throw PulseException.Core("NOT_FOUND", "no SMS ${p.get("localId")}")
                row.put("status", if (p.optBoolean("sent")) "sent" else "failed")
                // A linked device's request gets its outcome back with the next sync.
                if (row.has("requestId")) outcomes.put(outcome(row))
                JSONObject().put("localId", row.getLong("localId")).put("thread", row.getString("thread"))
                    .put("status", row.getString("status")).putOpt("requestId", row.opt("requestId"))
            }
            "smsImport" -> {
                val rows = p.optJSONArray("messages") ?: throw PulseException.Core("INVALID", "missing messages")
                val known = sms.objects().filter { it.has("providerId") }.map { it.getLong("providerId") }.toMutableSet()
                var fresh = 0
                for (m in rows.objects()) {
                    if (!known.add(m.getLong("providerId"))) continue
                    val outgoing = m.optBoolean("outgoing")
                    smsRow(m.getString("address"), m.optString("body"), m.optLong("at"), outgoing, m.optBoolean("read"))
                        .put("providerId", m.getLong("providerId"))
                        .put("status", if (outgoing) "sent" else "received")
                    fresh++
                }
                JSONObject().put("fresh", fresh)
            }
            // The cleanup rule: one-time codes go once they are a day old.
            "smsCleanup" -> removeSms { it.getString("category") == "otp" && it.getLong("at") < now() - DAY_MS }
            "smsMarkRead" -> {
                val thread = p.need("thread")
                val unread = sms.objects().filter { it.getString("thread") == thread && !it.getBoolean("read") }
                unread.forEach { it.put("read", true) }
                JSONArray(unread.filter { it.has("providerId") }.map { it.getLong("providerId") })
            }
            "smsDelete" -> {
                val ids = p.optJSONArray("ids") ?: JSONArray()
                val wanted = (0 until ids.length()).map { ids.getLong(it) }.toSet()
                removeSms { it.getLong("localId") in wanted }
            }
            "backupPrepare" -> {
                val file = File(p.need("dir"), SNAPSHOT).apply { parentFile?.mkdirs(); writeText(state.toString()) }
                JSONObject().put("name", SNAPSHOT).put("size", file.length()).put("messages", messages.length())
            }
            "backupImport" -> {
                val file = File(p.need("dir"), SNAPSHOT)
                if (!file.exists()) throw PulseException.Core("NOT_FOUND", "no $SNAPSHOT in ${file.parent}")
                state = parse(file.readText())
                JSONObject().put("messages", messages.length())
            }
            "historyExport" -> {
                val history = JSONObject().put("messages", messages).put("contacts", contacts).put("groups", groups)
                File(p.need("dir"), HISTORY).apply { parentFile?.mkdirs(); writeText(history.toString()) }
                JSONObject().put("name", HISTORY).put("messages", messages.length())
            }
            "historyImport" -> {
                val file = File(p.need("dir"), HISTORY)
                if (!file.exists()) throw PulseException.Core("NOT_FOUND", "no $HISTORY in ${file.parent}")
                val history = parse(file.readText())
                val known = messages.objects().map { it.getString("id") }.toMutableSet()
                val fresh = history.getJSONArray("messages").objects().filter { known.add(it.getString("id")) }
                fresh.forEach { messages.put(it) }
                for (name in listOf("contacts", "groups")) {
                    val from = history.getJSONObject(name)
                    from.keys().forEach { state.getJSONObject(name).put(it, from.get(it)) }
                }
                JSONObject().put("fresh", fresh.size)
            }
            else -> throw PulseException.Core("UNKNOWN_METHOD", method)
        }

    private fun callInfo(callId: String): Any {
        val call = calls.optJSONObject(callId) ?: return JSONObject.NULL
        val conversation = call.getString("conversation")
        val peer = call.getString("peer")
        // A group call is known by its group; a one-to-one call by its peer being a contact.
        val group = conversation.startsWith("g:")
        val title = if (group) groups.opt(conversation) else contacts.opt(peer)
        return JSONObject()
            .put("call", JSONObject(call, arrayOf("conversation", "video", "outcome", "outgoing", "seen", "ringUntil")))
            .put("title", title ?: JSONObject.NULL)
            .put("accepted", if (group) groups.has(conversation) else contacts.has(peer))
    }

    private fun smsReceived(p: JSONObject): JSONObject {
        val address = p.need("address")
        val body = p.optString("body")
        val providerId = if (p.has("providerId")) p.getLong("providerId") else null
        // A row the core already holds (the same provider row again) is not alerted twice.
        val again = providerId != null &&
            sms.objects().any { it.has("providerId") && it.getLong("providerId") == providerId }
        val row = if (again) null else smsRow(address, body, p.optLong("at", now()), outgoing = false, read = false)
            .put("status", "received").putOpt("providerId", providerId)
        val category = row?.getString("category") ?: category(body)
        return JSONObject()
            .put("thread", thread(address))
            .put("title", address)
            .put("alert", if (again) "none" else if (category == "promotions") "silent" else "sound")
            .put("verdict", JSONObject().put("category", category))
    }

    private fun smsRow(address: String, body: String, at: Long, outgoing: Boolean, read: Boolean): JSONObject =
        JSONObject()
            .put("localId", nextId()).put("address", address).put("thread", thread(address)).put("body", body)
            .put("at", at).put("outgoing", outgoing).put("read", read)
            .put("category", if (outgoing) "personal" else category(body))
            .also { sms.put(it) }

    private fun outcome(row: JSONObject) = JSONObject()
        .put("requestId", row.getString("requestId")).put("localId", row.getLong("localId"))
        .put("status", row.getString("status"))

    /** Removes the SMS rows [drop] picks; answers the provider ids they had. */
    private fun removeSms(drop: (JSONObject) -> Boolean): JSONArray {
        val (gone, kept) = sms.objects().partition(drop)
        state.put("sms", JSONArray(kept))
        return JSONArray(gone.filter { it.has("providerId") }.map { it.getLong("providerId") })
    }

    @Synchronized
    fun shutdown() {
        closed = true
    }

    @Synchronized
    fun destroy() {
        closed = true
        state = JSONObject()
    }

    /**
     * Writes a snapshot of the account (and copies the media files) into the destination folder,
     * unless one was written there in the last day and [force] is false; then answers "null".
     */
    @Synchronized
    fun autoBackup(destination: String, staging: String, mediaDir: String, force: Boolean): String {
        checkOpen()
        val dest = parse(destination)
        if (dest.optString("kind") != "folder") throw PulseException.Core("INVALID", "unsupported destination")
        val folder = File(dest.need("path")).apply { mkdirs() }
        val last = File(folder, SNAPSHOT)
        if (!force && last.exists() && now() - last.lastModified() < DAY_MS) return "null"
        // Staged first, so a failed write leaves the folder's last snapshot whole.
        val staged = File(staging, SNAPSHOT).apply { parentFile?.mkdirs(); writeText(state.toString()) }
        staged.copyTo(last, overwrite = true)
        staged.delete()
        var media = 0
        File(mediaDir).listFiles()?.filter { it.isFile }?.forEach { file ->
            val copy = File(folder, "pulse-media/${file.name}")
            if (!copy.exists() || copy.length() != file.length()) {
                file.copyTo(copy, overwrite = true)
                media++
            }
        }
        return JSONObject().put("name", SNAPSHOT).put("size", last.length())
            .put("messages", messages.length()).put("media", media).toString()
    }

    /**
     * Pulls what the gateway holds, applies it, posts back the kept SMS-request outcomes, and
     * answers the events for the app (message, deleted, call, smsRequest).
     */
    @Synchronized
    fun syncOnce(url: String, apiUrl: String, budgetMs: ULong): String {
        checkOpen()
        val base = apiUrl.ifEmpty { url }.let(::httpBase)
        val budget = budgetMs.toLong().coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        val pulled = try {
            JSONArray(http("GET", "$base/events", null, budget))
        } catch (e: JSONException) {
            throw PulseException.Core("NETWORK", "bad events: ${e.message}")
        }
        val events = JSONArray()
        try {
            pulled.objects().mapNotNull(::apply).forEach { events.put(it) }
            if (outcomes.length() > 0) {
                http("POST", "$base/outcomes", outcomes.toString(), budget)
                state.put("outcomes", JSONArray())
            }
        } finally {
            save()
        }
        return events.toString()
    }

    /** Applies one gateway event; answers the app's event for it, or null for account data. */
    private fun apply(e: JSONObject): JSONObject? = when (e.optString("type")) {
        "contact" -> {
            contacts.put(e.need("account_id"), e.opt("name") ?: JSONObject.NULL)
            null
        }
        "group" -> {
            groups.put(e.need("conversation"), e.optString("title"))
            null
        }
        "message" -> {
            val from = e.need("from")
            val conversation = e.optString("conversation").ifEmpty { from }
            val id = e.optString("id").ifEmpty { "m${nextId()}" }
            if (messages.objects().any { it.getString("id") == id }) {
                null
            } else {
                messages.put(
                    JSONObject().put("id", id).put("conversation", conversation).put("author", from)
                        .put("body", e.optString("body")).put("sent_at", e.optLong("at", now()))
                        .put("outgoing", false).put("status", "delivered").put("deleted_at", JSONObject.NULL),
                )
                JSONObject().put("type", "message").put("conversation", conversation).put("from", from).put("id", id)
            }
        }
        "deleted" -> {
            val conversation = e.need("conversation")
            val id = e.need("id")
            messages.objects().firstOrNull { it.getString("id") == id }?.put("deleted_at", now())
            JSONObject().put("type", "deleted").put("conversation", conversation).put("id", id)
        }
        "call" -> {
            val callId = e.need("callId")
            val call = calls.optJSONObject(callId) ?: e.need("from").let { from ->
                JSONObject().put("peer", from).put("conversation", e.optString("conversation").ifEmpty { from })
                    .put("video", false).put("outcome", "ringing").put("outgoing", false).put("seen", false)
                    .put("ringUntil", now() + RING_MS)
            }
            for (name in listOf("video", "outcome", "outgoing", "seen", "ringUntil")) {
                if (e.has(name)) call.put(name, e.get(name))
            }
            calls.put(callId, call)
            JSONObject().put("type", "call").put("callId", callId)
        }
        "smsRequest" -> JSONObject().put("type", "smsRequest").put("requestId", e.need("requestId"))
            .put("action", e.getJSONObject("action"))
        else -> null
    }

    /** Tells the gateway that the call was declined; the call is then "declined". */
    @Synchronized
    fun callDecline(wsUrl: String, callId: String) {
        checkOpen()
        http("POST", "${httpBase(wsUrl)}/decline", JSONObject().put("callId", callId).toString(), RING_MS.toInt())
        calls.optJSONObject(callId)?.put("outcome", "declined")
        save()
    }

    private fun http(method: String, url: String, body: String?, timeoutMs: Int): String = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) {
                throw PulseException.Core("NETWORK", "$method $url answered ${connection.responseCode}")
            }
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        throw PulseException.Core("NETWORK", "$method $url: ${e.message}")
    }
}
