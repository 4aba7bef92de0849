// Plain stand-in for Google Play services' Identity API (the phone-number hint), which is not on the host.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Entry point to the sign-in client. */
object Identity {
    @JvmStatic
    fun getSignInClient(activity: Activity): SignInClient = SignInClient(activity)
}

/** The request for the phone-number picker; it carries no options here. */
class GetPhoneNumberHintIntentRequest private constructor() {
    class Builder {
        fun build(): GetPhoneNumberHintIntentRequest = GetPhoneNumberHintIntentRequest()
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/**
 * The phone-number picker. The picker is an activity started through a [PendingIntent]
 * (action [PICK_ACTION]); it returns the chosen number in the result's [EXTRA_PHONE] extra.
 */
class SignInClient internal constructor(private val activity: Activity) {
    fun getPhoneNumberHintIntent(request: GetPhoneNumberHintIntentRequest): Task<PendingIntent> {
        val picker = Intent(PICK_ACTION).setPackage(activity.packageName)
        return Tasks.forResult(
            PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE)
        )
    }

    /** The number the picker returned; throws when the result holds none. */
    fun getPhoneNumberFromIntent(data: Intent?): String =
        data?.getStringExtra(EXTRA_PHONE)?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("no phone number in the picker result")

    private companion object {
        const val PICK_ACTION = "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT"
        const val EXTRA_PHONE = "phone_number"
    }
}
