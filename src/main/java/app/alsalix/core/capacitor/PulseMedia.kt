package app.alsalix.core.capacitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import app.alsalix.core.ffi.media
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * The media store: files the page imports, opens and shares, kept in one
 * directory and named by the page with plain file names only.
 */
object PulseMedia {
    /** The media store directory, created on demand. */
    fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "pulse-media").apply { mkdirs() }

    /**
     * Copies a picked `content:` or `file:` [sourceUri] into the store, or
     * decodes the inline base64 [data] when there is no URI. Answers the
     * stored file's name: [name], numbered when that name is taken.
     */
    fun import(context: Context, sourceUri: String?, name: String, data: String): String {
        plain(name)
        // Bad base64 throws IllegalArgumentException before any file is created.
        val input = if (!sourceUri.isNullOrEmpty()) {
            context.contentResolver.openInputStream(Uri.parse(sourceUri))
                ?: throw FileNotFoundException(sourceUri)
        } else {
            Base64.decode(data, Base64.DEFAULT).inputStream()
        }
        val target = create(dir(context), name)
        input.use { source ->
            try {
                target.outputStream().use { source.copyTo(it) }
            } catch (t: Throwable) {
                // A failed copy leaves no partial file behind.
                target.delete()
                throw t
            }
        }
        return target.name
    }

    /**
     * Runs a media op in the core. The page names a stored `file`; the core
     * gets its path and the store directory.
     */
    fun call(context: Context, op: String, params: JSONObject): String =
        when (op) {
            // Reads the stored file chunk by chunk; answers its size and SHA-256 digest.
            "mediaDigest" -> media(
                op,
                JSONObject()
                    .put("dir", dir(context).absolutePath)
                    .put("path", resolve(context, params.optString("file")).absolutePath)
                    .put("id", params.optString("id"))
                    .toString(),
            )
            else -> throw IllegalArgumentException("unknown media call $op")
        }

    /** Deletes the named stored files; every name is checked before any is deleted. */
    fun remove(context: Context, names: List<String>) {
        names.map { resolve(context, it) }.forEach { it.delete() }
    }

    /** The store's file for a stored name; anything but a plain file name throws. */
    fun resolve(context: Context, file: String): File = File(dir(context), plain(file))

    /** A viewer intent for a stored file, with read access to its content URI. */
    fun openIntent(context: Context, file: String, mime: String, name: String): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri(context, file, name), mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** The system share sheet for a stored file, titled with its name. */
    fun shareIntent(context: Context, file: String, mime: String, name: String): Intent {
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri(context, file, name))
            .putExtra(Intent.EXTRA_TITLE, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, name)
    }

    /** A PulseFileProvider URI for a stored file, showing [name] as its display name. */
    private fun uri(context: Context, file: String, name: String): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.pulse.files", resolve(context, file), name)

    /** [name] when it is a plain file name: not empty, no separator, not "." or "..". */
    private fun plain(name: String): String =
        name.takeIf { it.isNotEmpty() && '/' !in it && it != "." && it != ".." }
            ?: throw IllegalArgumentException("not a plain file name: $name")

    /**
     * A new empty file named [name], or "a-1.jpg", "a-2.jpg", ... while that
     * name is taken. createNewFile claims the name atomically.
     */
    private fun create(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = name.substring(base.length)
        var n = 0
        while (true) {
            val file = File(dir, if (n == 0) name else "$base-$n$ext")
            if (file.createNewFile()) return file
            n++
        }
    }
}
