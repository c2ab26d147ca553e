package org.rennodor.scanshop.checkout

import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.toastFromResource
import org.json.JSONObject

/**
 * Callback, welcher aufgerufen wird wenn ein Fehler beim Aufsetzen des Timers
 * auftritt.
 *
 * @param activity [PaymentActivity]
 */
internal class PaymentErrorToastCallback(private val activity: PaymentActivity) : (Int, JSONObject?) -> Unit {
    override fun invoke(errorCode: Int, response: JSONObject?) {
        // Only code 1000 shows could_not_connect. Every other code, including failures of the
        // status poll, shows online_payment_url_error. response is ignored.
        val errorMessageResource = if (errorCode == 1000) {
            R.string.could_not_connect
        }
        else {
            R.string.online_payment_url_error
        }

        activity.toastFromResource(errorMessageResource)
    }
}
