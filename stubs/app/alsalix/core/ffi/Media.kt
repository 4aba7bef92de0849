// Stand-in for the native pulse core's media side (media, mediaProgress, mediaCancel), which is not
// to be had here. Files move chunk by chunk, so an op with an id reports progress and can be
// cancelled between chunks. Backup objects are kept unencrypted (the key is not used) in the folder
// named by the destination: snapshot objects at its top, media objects under pulse-media/ (where
// autoBackup copies them too), and the last run's counter and previous in .run.json.
package app.alsalix.core.ffi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

private const val CHUNK = 64 * 1024

// The pause after each chunk, as a transfer takes, so a running op can be watched and cancelled.
private const val PACE_MS = 2L

private const val RECORD = ".run.json"

/** A running op's progress and cancel flag. */
private class Run {
    @Volatile var done = 0L
    @Volatile var total = 0L
    @Volatile var cancelled = false
}

private val runs = ConcurrentHashMap<String, Run>()

fun media(op: String, json: String): String {
    val p = JSONObject(json)
    val id = p.optString("id")
    val run = Run()
    if (id.isNotEmpty() && runs.putIfAbsent(id, run) != null) throw PulseException.Core("BUSY", id)
    try {
        return op(op, p, run).toString()
    } finally {
        if (id.isNotEmpty()) runs.remove(id, run)
    }
}

/** Two numbers, done and total, while the op with [id] runs; none otherwise. */
fun mediaProgress(id: String): List<ULong> =
    runs[id]?.let { listOf(it.done.toULong(), it.total.toULong()) } ?: emptyList()

fun mediaCancel(id: String): Boolean {
    val run = runs[id] ?: return false
    run.cancelled = true
    return true
}

private fun op(op: String, p: JSONObject, run: Run): JSONObject {
    val folder = p.optJSONObject("destination")?.let { File(it.getString("path")) }
    val media = File(folder, "pulse-media")
    return when (op) {
        "mediaDigest" -> {
            val file = File(p.getString("path"))
            run.total = file.length()
            JSONObject().put("size", file.length()).put("digest", transfer(file, null, run))
        }
        "backupPutMedia" -> {
            // Written in tempDir first, so the folder never holds a partial object.
            val name = p.getString("name")
            val source = File(p.getString("path"))
            val part = File(p.getString("tempDir"), "$name.part")
            run.total = source.length()
            val digest = transfer(source, part, run)
            media.mkdirs()
            Files.move(part.toPath(), File(media, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
            JSONObject().put("name", name).put("size", source.length()).put("digest", digest)
        }
        "backupOpenMedia" -> {
            val fileName = p.getString("fileName")
            if (fileName.isEmpty() || '/' in fileName || fileName == "." || fileName == "..") {
                throw PulseException.Core("INVALID", "fileName")
            }
            val source = File(media, p.getString("name"))
            val target = File(p.getString("dir"), fileName)
            run.total = source.length()
            val digest = transfer(source, target, run)
            if (target.length() != p.optLong("size") || digest != p.optString("digest")) {
                target.delete()
                throw PulseException.Core("CORRUPT", p.getString("name"))
            }
            JSONObject().put("file", fileName).put("size", target.length())
        }
        "backupGet" -> {
            val name = p.getString("name")
            val source = File(folder, name)
            run.total = source.length()
            transfer(source, File(p.getString("dir"), name), run)
            JSONObject().put("name", name).put("size", source.length())
        }
        "backupRun" -> {
            val job = p.getJSONObject("job")
            val uploads = job.getJSONArray("uploads").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            run.total = uploads.sumOf { File(it.getString("path")).length() }
            folder!!.mkdirs()
            for (upload in uploads) {
                transfer(File(upload.getString("path")), File(folder, upload.getString("name")), run)
            }
            var swept = 0
            if (job.optBoolean("sweepMedia")) {
                val keep = job.getJSONArray("keep").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                media.listFiles()?.filter { it.name !in keep }?.forEach { if (it.delete()) swept++ }
            }
            File(folder, RECORD).writeText(
                JSONObject().put("counter", job.optLong("counter")).put("previous", job.opt("previous")).toString(),
            )
            JSONObject().put("uploaded", uploads.size).put("swept", swept)
        }
        "backupList" -> {
            val record = File(folder, RECORD).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
            record.put("objects", list(folder!!)).put("media", list(media))
        }
        "backupDeleteAll" -> {
            folder!!.listFiles()?.forEach { it.deleteRecursively() }
            JSONObject()
        }
        else -> throw PulseException.Core("UNKNOWN_METHOD", op)
    }
}

/** The plain files of [dir] by name: `[{name, size}]`. */
private fun list(dir: File): JSONArray = JSONArray().apply {
    dir.listFiles()?.filter { it.isFile && !it.name.startsWith(".") }?.sortedBy { it.name }
        ?.forEach { put(JSONObject().put("name", it.name).put("size", it.length())) }
}

/**
 * Reads [from] chunk by chunk, writing it to [to] when given; answers its
 * SHA-256 in hex. A cancelled or failed copy removes what it wrote.
 */
private fun transfer(from: File, to: File?, run: Run): String {
    if (!from.isFile) throw PulseException.Core("NOT_FOUND", from.name)
    val sha = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(CHUNK)
    try {
        from.inputStream().use { input ->
            val out = to?.outputStream()
            out.use {
                while (true) {
                    if (run.cancelled) throw PulseException.Core("CANCELLED", from.name)
                    val n = input.read(buffer)
                    if (n < 0) break
                    out?.write(buffer, 0, n)
                    sha.update(buffer, 0, n)
                    run.done += n
                    Thread.sleep(PACE_MS)
                }
            }
        }
    } catch (t: Throwable) {
        to?.delete()
        throw t
    }
    return sha.digest().joinToString("") { "%02x".format(it) }
}
