// Plain stand-in for Google Play services' SMS Retriever API, which is not on the host. The
// retriever's broadcast is sent by whoever plays the SMS side (launcher or test).
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    /** The permission the retriever's broadcast is sent with. */
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    @JvmStatic
    fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient()
}

class SmsRetrieverClient internal constructor() {
    /** Opens the retriever's listening window; here it is always open. */
    fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)
}
