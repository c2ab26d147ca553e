/*
 * Action that asks PaymentActivity to refresh its cash code when invoked.
 */
package org.rennodor.scanshop.checkout

internal class RetryCashCodeAction(private val activity: PaymentActivity) : () -> Unit {
    override fun invoke() {
        activity.runRefreshCashCode()
    }
}
