/*
 * Unpacks the survey zip bundled in the app's assets into the fragment's feedback directory, hides
 * the waiting indicator, then calls onActualVersion.
 */
package org.rennodor.scanshop.feedback

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.rennodor.scanshop.util.hideWaitingIndicator

internal class UnpackBundledSurveyAction(
        private val fragment: FeedbackFragment,
        private val onActualVersion: ()->Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Unpack the survey bundled in the app's assets
        val zipInput = fragment.requireActivity().assets.open("feedback_survey.zip")
        FeedbackDownloader.unzipErrorVersionFeedback(zipInput, fragment.feedbackDir)
        // The indicator is UI, so it is hidden on the main dispatcher; the unzip above runs in the
        // caller's context.
        withContext(Dispatchers.Main) {
            val act: Activity? = fragment.activity
            if (act != null && act is AppCompatActivity) {
                act.hideWaitingIndicator()
            }
        }
        onActualVersion()
    }
}
