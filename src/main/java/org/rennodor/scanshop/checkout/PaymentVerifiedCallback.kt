package org.rennodor.scanshop.checkout

/**
 * Wenn die Bezahlung abgeschlossen wurde folgt hier das Aufräumen.
 *
 * @param activity [PaymentActivity]
 */
internal class PaymentVerifiedCallback(private val activity: PaymentActivity) : (Boolean) -> Unit {
    override fun invoke(done: Boolean) {
        // A false result is ignored, and the next poll asks again.
        if (done) {
            activity.runCompletePayment()
            // Stops polling so no further checks start after the complete screen is opened.
            activity.pollTimer?.cancel()
            activity.pollTimer = null
        }
    }
}
