// Stand-in for Android's SMS provider (content://sms), which Robolectric lacks: it answers queries with null and
// only records inserts. One in-memory SQLite table with the columns PulseSms uses.
package app.alsalix.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Rows live in table `sms`. `content://sms` (or a folder such as `content://sms/inbox`) names all rows,
 * `content://sms/<id>` one row; inserts return `content://sms/<id>`.
 */
class SmsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER," +
                " date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, sub_id INTEGER)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        where(uri, selection, args).let { (sql, all) -> db.query("sms", projection, sql, all, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(Uri.parse("content://sms"), db.insertOrThrow("sms", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        where(uri, selection, args).let { (sql, all) -> db.update("sms", values, sql, all) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        where(uri, selection, args).let { (sql, all) -> db.delete("sms", sql, all) }

    override fun getType(uri: Uri): String? = null

    /** The caller's selection, narrowed to one row when the URI ends in an id. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val sql = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return sql to arrayOf(id.toString()) + args.orEmpty()
    }

    /** `install(context)` registers it; that part needs Robolectric, so it is in launcher/app/alsalix/host/SmsHost.kt. */
    companion object
}
