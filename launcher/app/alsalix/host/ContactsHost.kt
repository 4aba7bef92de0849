// Registers the contacts provider stand-in (stubs/app/alsalix/host/ContactsStub.kt) with
// Robolectric's content resolver; Robolectric has no contacts provider of its own.
package app.alsalix.host

import android.content.Context
import android.provider.ContactsContract
import org.robolectric.Robolectric

/** Installs [rows] as the device's contacts. Idempotent: a second call replaces the rows. */
fun ContactsStub.Companion.install(context: Context, rows: List<ContactsStub.Row>) {
    ContactsStub.rows = rows
    Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY)
}
