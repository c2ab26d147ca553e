package org.rennodor.scanshop.checkout

internal object PaymentActivityPayOnlineClosure1x2x1x1x2 : (Int) -> Unit {
    override fun invoke(p1: Int) {
        onResult(p1)
    }

    private fun onResult(resultCode: Int) {
        // nothing to do
    }
}
