package app.alsalix.core.capacitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Private to this file; the receivers log under "PulseSms" themselves.
 */
private const val TAG = "PulseSms"

/**
 * The SMS receivers do their work on this single thread, off the main thread.
 */
internal val smsExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "pulse-sms") }

/**
 * Receives `WAP_PUSH_DELIVER` for an incoming MMS, which only the default SMS app is sent. MMS is
 * not supported, so the sender is read from the notification PDU and a notice names it.
 */
class MmsDeliverReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION || intent.type != MMS_TYPE) return
    // An unreadable PDU still gets the notice, with no sender in it.
    val from = intent.getByteArrayExtra("data")?.let(::mmsSender).orEmpty()
    Log.i(TAG, "an MMS arrived; MMS is not supported")
    SmsNotifier.showMmsUnsupported(context, from)
  }
}

private const val MMS_TYPE = "application/vnd.wap.mms-message"

/**
 * The From address of an m-notification-ind PDU, or null. The headers are walked with the generic
 * WSP value rules (short integer, value length, or NUL-terminated text), so no header needs to be
 * known but From (0x89): a value length, the address-present token 0x80, then an encoded string
 * (text, or a value length and charset before it). "/TYPE=PLMN" and the like are stripped.
 */
private fun mmsSender(pdu: ByteArray): String? {
  fun at(i: Int) = pdu[i].toInt() and 0xFF
  // A uintvar: 7 bits a byte, high bit set on all but the last. Returns the value and the index after it.
  fun uintvar(start: Int): Pair<Int, Int> {
    var i = start
    var value = 0
    do {
      val b = at(i++)
      value = (value shl 7) or (b and 0x7F)
    } while (b and 0x80 != 0)
    return value to i
  }
  fun textEnd(start: Int): Int {
    var i = start
    while (at(i) != 0) i++
    return i
  }
  // The index after the value (or the header name) starting at i.
  fun skip(i: Int): Int {
    val b = at(i)
    return when {
      b >= 0x80 -> i + 1
      b <= 30 -> i + 1 + b
      b == 31 -> uintvar(i + 1).let { (length, next) -> next + length }
      else -> textEnd(i) + 1
    }
  }
  // The index after a value length.
  fun afterLength(i: Int) = if (at(i) == 31) uintvar(i + 1).second else i + 1

  return try {
    var i = 0
    while (i < pdu.size && at(i) != 0x89) i = skip(skip(i))
    if (i >= pdu.size) return null
    i = afterLength(i + 1)
    if (at(i) != 0x80) return null
    i++
    if (at(i) < 32) {
      // Value length, then a charset: a short integer, or a long integer of that many bytes.
      i = afterLength(i)
      i = if (at(i) >= 0x80) i + 1 else i + 1 + at(i)
    }
    if (at(i) == 0x7F) i++
    String(pdu, i, textEnd(i) - i, Charsets.UTF_8).substringBefore("/TYPE=").takeIf { it.isNotEmpty() }
  } catch (_: IndexOutOfBoundsException) {
    null
  }
}
