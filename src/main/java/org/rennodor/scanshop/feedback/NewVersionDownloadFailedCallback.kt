/*
 * Logs a failed survey download and has the fragment load its error feedback.
 */
package org.rennodor.scanshop.feedback

import android.util.Log

internal class NewVersionDownloadFailedCallback(private val fragment: FeedbackFragment) : () -> Unit {
    override fun invoke() {
        Log.d("FeedbackFragment", "Feedback dl err")
        fragment.loadErrorFeedback()
    }
}
