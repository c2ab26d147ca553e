package org.rennodor.scanshop.feedback

internal class FeedbackFragmentMarkAnswerOnAnimationEndClosure1x2x1x1(private val fragment: FeedbackFragment) : () -> Unit {
    override fun invoke() {
        fragment.loadFeedback()
    }
}
