/*
 * Turns a download failure, given as optional exception and response, into a plain onError call
 * that ignores both.
 */
package org.rennodor.scanshop.feedback

import android.util.Log
import okhttp3.Response

internal class FeedbackDownloadFailedCallback(
    private val onError: () -> Unit
) : (Exception?, Response?) -> Unit {

    override fun invoke(e: Exception?, response: Response?) {
        Log.d("FeedbackDownloader", "Feedback dl err")
        onError()
    }
}
