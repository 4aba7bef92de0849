/*
 * Reads phone rows from the contacts provider and groups their numbers under each contact id, and
 * separately builds intents for an SMS invite and for this app's system settings page; the three
 * functions share no state.
 */
package app.alsalix.core.capacitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

object PulseContacts {
    /**
     * Every contact that has a number, with its numbers merged per contact.
     */
    fun list(context: Context): JSONArray {
        // Keyed by contact id in first-seen order, which follows the name-sorted query; the name
        // comes from the contact's first row, and the set drops repeated numbers.
        val order = LinkedHashMap<Long, Pair<String, LinkedHashSet<String>>>()
        // A null cursor yields an empty array.
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )
        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val name = it.getString(1)?.trim().orEmpty()
                // Prefer the normalized number, else the trimmed raw one.
                val phone =
                    it.getString(3)?.takeIf(String::isNotBlank) ?: it.getString(2)?.trim()
                // Rows without a usable number are skipped, so a contact with only blank numbers
                // is left out.
                if (phone.isNullOrEmpty()) continue
                order.getOrPut(id) { name to LinkedHashSet() }.second += phone
            }
        }
        return JSONArray().apply {
            // Rows (7, "Ann", "12 34", null) and (7, "Ann", "12 34", "+1234") give one entry whose
            // phones are "12 34" and "+1234".
            for ((name, phones) in order.values) {
                put(JSONObject().put("name", name).put("phones", JSONArray(phones.toList())))
            }
        }
    }

    /**
     * An SMS intent for inviting a contact; the system messenger does the sending.
     */
    fun invite(phone: String, body: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(phone)}"))
            .putExtra("sms_body", body)

    /**
     * Opens this app's own system settings page.
     */
    fun appSettings(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
