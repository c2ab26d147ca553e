package org.rennodor.scanshop.checkout

internal class PaymentActivityResolveCashCodeClosure2x1(private val activity: PaymentActivity) : () -> Unit {
    override fun invoke() {
        activity.runRefreshCashCode()
    }
}
