/*
 * Handles a failed finish-shopping request. After the first and second failures it shows the try
 * number and error code, then resends with tryNo raised by one. After the third it reports the
 * error.
 */
package org.rennodor.scanshop.shopping

import form.ncore.runtime.logWarning
import org.json.JSONObject

internal class FinishShoppingFailedCallback(
    private val tryNo: Int,
    private val viewModel: ShoppingViewModel,
    private val exitCode: Long,
    private val price: Double
) : (Int, JSONObject?) -> Unit {
    override fun invoke(errorCode: Int, response: JSONObject?) {
        logWarning("finish shopping request unsuccessful, errorCode: $errorCode")
        // Retries the request until the third attempt, then reports the error
        if (tryNo < 3) {
            viewModel.listener.showMessage("$tryNo/3", errorCode.toString())
            viewModel.sendFinishShopping(exitCode, price, tryNo + 1)
        } else {
            // Code 1000 gets the price-check-not-found screen. Loading stops only here, since a
            // retry keeps it running.
            if (errorCode == 1000) {
                viewModel.listener.showPriceCheckNotFound()
            } else {
                viewModel.listener.showError(errorCode)
            }
            viewModel.loadingFlag.set(false)
        }
    }
}
