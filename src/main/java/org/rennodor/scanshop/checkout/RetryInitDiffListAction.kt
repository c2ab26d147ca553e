package org.rennodor.scanshop.checkout

internal class DiffBaseActivityInitDiffListClosure2x1x1 (
        private val activity: DiffBaseActivity
) : (() -> Unit) {
    override fun invoke() {
        activity.initDiffList()
    }
}
