package org.rennodor.scanshop.feedback

internal object FeedbackFragmentSendLogAndCloseScreenClosure2 : (()->Unit) {
    override operator fun invoke() {
        // no-op callback
    }
}
