/*
 * Result callback of type (Int) -> Unit that accepts any result code and ignores it.
 */
package org.rennodor.scanshop.checkout

internal object IgnoreOnlinePaymentResultCallback : (Int) -> Unit {
    override fun invoke(resultCode: Int) {
        onResult(resultCode)
    }

    private fun onResult(resultCode: Int) {
        // nothing to do
    }
}
