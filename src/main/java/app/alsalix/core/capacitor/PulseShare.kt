package app.alsalix.core.capacitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

/**
 * Turns a share intent from another app into the `share` event's data.
 */
object PulseShare {
    fun isShare(intent: Intent): Boolean =
        intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE

    /**
     * The shared text and the shared streams, each imported into the media
     * store: `{text, files: [{file, name, mime}]}`. Null when there is
     * neither text nor a stream that could be read.
     */
    fun read(context: Context, intent: Intent): JSObject? {
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val streams: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        val files = JSArray()
        for (uri in streams) {
            // The sending app's streams are foreign input: one that cannot be read is skipped
            // rather than failing the whole share.
            runCatching {
                val name = displayName(context, uri)
                val mime = context.contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"
                JSObject()
                    .put("file", PulseMedia.import(context, uri.toString(), name, ""))
                    .put("name", name)
                    .put("mime", mime)
            }.onSuccess { files.put(it) }
        }
        if (text.isNullOrEmpty() && files.length() == 0) return null
        return JSObject().put("text", text).put("files", files)
    }

    /**
     * The stream's display name, else its last path segment, cut to a plain
     * file name; "shared" when nothing usable is left.
     */
    private fun displayName(context: Context, uri: Uri): String {
        val shown = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        return (shown ?: uri.lastPathSegment)?.substringAfterLast('/')
            ?.takeIf { it.trim('.').isNotEmpty() } ?: "shared"
    }
}
