package org.rennodor.scanshop.shopping

import form.ncore.runtime.logMessage

internal object CancelShoppingHelperCancelShoppingClosure: () -> Unit {
    override fun invoke() {
        logMessage("successfully cancelled session")
    }
}
