/*
 * Wraps DiffBaseActivity.initDiffList as a no-argument function value, so invoking the object
 * reruns it.
 */
package org.rennodor.scanshop.checkout

internal class RetryInitDiffListAction (
        private val activity: DiffBaseActivity
) : (() -> Unit) {
    override fun invoke() {
        activity.initDiffList()
    }
}
