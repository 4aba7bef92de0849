// Plain stand-in for the system contacts provider, which Robolectric does not have: it answers the
// ContactsContract Phone rows (one row per number) from rows the launcher or a test installs.
// Registering it with the content resolver needs Robolectric, so `ContactsStub.install(context,
// rows)` lives beside the launcher (launcher/app/alsalix/host/ContactsHost.kt).
package app.alsalix.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsStub : ContentProvider() {
    /** One phone row of a contact; [normalized] is the E.164 form when the provider has one. */
    class Row(val contactId: Long, val name: String?, val number: String?, val normalized: String?)

    companion object {
        @Volatile
        var rows: List<Row> = emptyList()
    }

    override fun onCreate(): Boolean = true

    /** Phone rows with the asked columns, sorted by display name (case-insensitive). */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        if (uri != Phone.CONTENT_URI) return null
        val columns = projection ?: arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER)
        val cursor = MatrixCursor(columns)
        for (row in rows.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.orEmpty() })) {
            cursor.addRow(columns.map {
                when (it) {
                    Phone.CONTACT_ID -> row.contactId
                    Phone.DISPLAY_NAME -> row.name
                    Phone.NUMBER -> row.number
                    Phone.NORMALIZED_NUMBER -> row.normalized
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
