// Stand-in for Android's SMS provider (content://sms), which Robolectric lacks: it answers queries with null and
// only records inserts. Rows are kept in memory (Robolectric's SQLite has no Linux Arm build), with the columns
// PulseSms uses.
package app.alsalix.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony

/**
 * `content://sms` (or a folder such as `content://sms/inbox`) names all rows, `content://sms/<id>` one row;
 * inserts return `content://sms/<id>`. A selection is what PulseSms writes: `column = ?` terms joined by AND
 * and OR (AND binding tighter), taking the arguments in order. A sort order is one numeric column, ASC or DESC.
 */
class SmsProviderStub : ContentProvider() {
    private val rows = ArrayList<ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (column, direction) = (sortOrder ?: "_id").trim().split(Regex("\\s+")) + "ASC"
        val sorted = select(uri, selection, args).sortedBy { it.getAsLong(column) }
        val columns = projection ?: COLUMNS
        return MatrixCursor(columns).apply {
            for (row in if (direction.equals("DESC", true)) sorted.reversed() else sorted) addRow(columns.map { row.get(it) })
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply { put("_id", nextId++) }
        rows += row
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, row.getAsLong("_id"))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        select(uri, selection, args).onEach { it.putAll(values ?: ContentValues()) }.size

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val gone = select(uri, selection, args)
        rows.removeAll { row -> gone.any { it === row } }
        return gone.size
    }

    override fun getType(uri: Uri): String? = null

    /** The rows [uri] (narrowed to one row when it ends in an id) and the selection pick. */
    private fun select(uri: Uri, selection: String?, args: Array<String>?): List<ContentValues> {
        val id = uri.lastPathSegment?.toLongOrNull()
        return rows.filter { row -> (id == null || row.getAsLong("_id") == id) && matches(row, selection, args.orEmpty()) }
    }

    private fun matches(row: ContentValues, selection: String?, args: Array<out String>): Boolean {
        if (selection.isNullOrBlank()) return true
        var next = 0
        // Every term is evaluated (map, not any/all), so each `?` takes its argument in order.
        return selection.split(Regex("(?i)\\s+OR\\s+")).map { term ->
            term.split(Regex("(?i)\\s+AND\\s+")).map { row.getAsString(it.substringBefore('=').trim()) == args[next++] }.all { it }
        }.any { it }
    }

    /** `install(context)` registers it; that part needs Robolectric, so it is in launcher/app/alsalix/host/SmsHost.kt. */
    companion object {
        private val COLUMNS = arrayOf("_id", "address", "body", "date", "date_sent", "read", "seen", "type", "sub_id")
    }
}
