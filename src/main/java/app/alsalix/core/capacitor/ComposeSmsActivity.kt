package app.alsalix.core.capacitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives compose-SMS intents and hands the recipient and the draft body on
 * to the app's launch activity.
 */
class ComposeSmsActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val to = PulseSms.recipientOf(intent?.data)
    // sms_body wins; EXTRA_TEXT is used only when it is missing.
    val body = intent?.getStringExtra("sms_body") ?: intent?.getStringExtra(Intent.EXTRA_TEXT)

    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch != null) {
      // Brings an existing launch activity to the front instead of stacking a new one.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      if (to != null) launch.putExtra("app.alsalix.smsComposeTo", to)
      if (body != null) launch.putExtra("app.alsalix.smsComposeBody", body)
      startActivity(launch)
    }
    // Runs even without a launch intent, so this activity never stays open.
    finish()
  }
}
