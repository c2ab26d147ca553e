/*
 * Runs after a feedback zip has downloaded. It extracts the zip through
 * FeedbackDownloader.unzipFeedback, which deletes the zip, and then calls onSuccess or onError
 * depending on the result.
 */
package org.rennodor.scanshop.feedback

import android.util.Log
import okhttp3.Response

internal class UnzipDownloadedFeedbackCallback(
    private val targetZipPath: String,
    private val extractPath: String,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit
) : (Response?) -> Unit {

    override fun invoke(response: Response?) {
        Log.d("FeedbackDownloader", "Feedback dl succ")
        (if (FeedbackDownloader.unzipFeedback(targetZipPath, extractPath)) onSuccess else onError)()
    }
}
