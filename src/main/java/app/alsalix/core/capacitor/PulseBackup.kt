package app.alsalix.core.capacitor

import android.content.Context
import app.alsalix.core.ffi.media
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backup glue. Owns the staging and backup directories and injects their
 * paths into the parameters handed to the native core.
 */
object PulseBackup {
    /**
     * Scratch storage for backup work, kept under `noBackupFilesDir`.
     */
    fun staging(context: Context): File =
        File(context.applicationContext.noBackupFilesDir, "pulse/backup-staging")
            .apply { mkdirs() }

    /**
     * Folder holding the backups: the external files dir, or the internal
     * files dir when there is none.
     */
    fun folder(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, and backups then go
        // to internal storage instead.
        val root = context.applicationContext.getExternalFilesDir(null)
            ?: context.applicationContext.filesDir
        return File(root, "AlsaLix Backup").apply { mkdirs() }
    }

    // Allowed object names; `obj` also rejects traversal segments.
    private val OBJECT = Regex("^[A-Za-z0-9_][A-Za-z0-9._-]{0,63}$")

    // Allowed ids: anchored, no dots or path separators.
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    // Methods whose params get a local directory injected.
    private val DIR_METHODS = setOf(
        "backupInspect", "backupUnlockRecovery", "backupUnlockVault",
        "backupPrepare", "backupRestorePlan", "backupImport",
    )
    private val MEDIA_DIR_METHODS = setOf("historyExport", "historyImport")

    /**
     * Adds the local directory for methods that need one; params of any other
     * method are returned unchanged.
     */
    fun facadeParams(context: Context, method: String, paramsJson: String): String {
        // Unlisted methods return early, so their params pass through untouched, even when blank
        // or malformed.
        val dir = when (method) {
            in DIR_METHODS -> staging(context)
            in MEDIA_DIR_METHODS -> PulseMedia.dir(context)
            else -> return paramsJson
        }
        // Blank params become an empty object. put overwrites any "dir" the page sent, so the page
        // cannot choose the directory.
        return JSONObject(paramsJson.ifBlank { "{}" }).put("dir", dir.absolutePath).toString()
    }

    /**
     * A missing key reads as "", which fails the pattern and throws. The first character excludes
     * '.', so "." and ".." never match.
     */
    private fun obj(p: JSONObject, key: String): String =
        p.optString(key).takeIf { it.matches(OBJECT) && !it.contains("..") }
            ?: throw IllegalArgumentException(key)

    // Validated id; the page never names a filesystem path.
    private fun id(p: JSONObject): String =
        p.optString("id").takeIf { it.matches(ID) }
            ?: throw IllegalArgumentException("id")

    fun call(context: Context, op: String, p: JSONObject): String {
        val staging = staging(context)
        // Every backup call carries the backup folder as its destination.
        val destination = JSONObject()
            .put("destination", JSONObject().put("kind", "folder").put("path", folder(context).absolutePath))
        // Each branch adds fields to the shared destination object, and any failed check throws
        // before media is called.
        return when (op) {
            "backupDeleteAll" -> media(op, destination.toString())
            "backupList" -> media(op, destination.toString())
            // Resolve the file id to where PulseMedia actually stored it.
            "backupPutMedia" -> media(
                op,
                destination
                    .put("name", obj(p, "name"))
                    .put("path", PulseMedia.resolve(context, p.optString("file")).absolutePath)
                    .put("key", p.optString("key"))
                    .put("tempDir", staging.absolutePath)
                    .put("id", id(p))
                    .toString(),
            )
            // The opened media goes to the media directory.
            "backupOpenMedia" -> media(
                op,
                destination
                    .put("name", obj(p, "name"))
                    .put("key", p.optString("key"))
                    .put("digest", p.optString("digest"))
                    .put("size", p.optLong("size"))
                    .put("fileName", p.optString("fileName"))
                    .put("dir", PulseMedia.dir(context).absolutePath)
                    .put("id", id(p))
                    .toString(),
            )
            "backupGet" ->
                media(op, destination
                    .put("name", obj(p, "name")).put("id", id(p)).put("dir", staging.absolutePath).toString())
            "backupRun" -> {
                // The page hands over only names; upload paths are derived
                // here inside the staging directory.
                val job = p.optJSONObject("job") ?: JSONObject()
                val uploads = JSONArray()
                val items = job.optJSONArray("uploads") ?: JSONArray()
                for (i in 0 until items.length()) {
                    // A non-object entry becomes an empty object, whose missing name throws and
                    // aborts the whole run.
                    val item = items.optJSONObject(i) ?: JSONObject()
                    // Validated names hold no path separators, so each upload path stays directly
                    // inside staging.
                    val name = obj(item, "name")
                    uploads.put(
                        JSONObject()
                            .put("name", name)
                            .put("path", File(staging, name).absolutePath),
                    )
                }
                val keep = JSONArray()
                val wanted = job.optJSONArray("keep") ?: JSONArray()
                for (i in 0 until wanted.length()) {
                    // Unlike uploads, invalid keep names are dropped silently rather than failing
                    // the call.
                    wanted.optString(i).takeIf { it.matches(OBJECT) }?.let(keep::put)
                }
                // A missing or null "previous" is sent as JSON null, a missing counter as 0, and
                // missing flags as false.
                media(
                    op,
                    destination
                        .put("id", id(p))
                        .put(
                            "job",
                            JSONObject()
                                .put("counter", job.optLong("counter"))
                                .put("previous", if (job.isNull("previous")) JSONObject.NULL else job.optString("previous"))
                                .put("uploads", uploads)
                                .put("keep", keep)
                                .put("sweepMedia", job.optBoolean("sweepMedia"))
                                .put("more", job.optBoolean("more")),
                        )
                        .toString(),
                )
            }
            else -> throw IllegalArgumentException("unknown backup call $op")
        }
    }
}
