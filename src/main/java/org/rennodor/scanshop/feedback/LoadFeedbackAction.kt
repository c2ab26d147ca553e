/*
 * Wraps the fragment's feedback load as a function object that calls loadFeedback on each invoke.
 */
package org.rennodor.scanshop.feedback

internal class LoadFeedbackAction(private val fragment: FeedbackFragment) : () -> Unit {
    override fun invoke() {
        fragment.loadFeedback()
    }
}
