package org.rennodor.scanshop.feedback

internal object FeedbackFragmentSendLogAndCloseScreenClosure : (()->Unit) {
    override operator fun invoke() {
        // no-op callback
    }
}
