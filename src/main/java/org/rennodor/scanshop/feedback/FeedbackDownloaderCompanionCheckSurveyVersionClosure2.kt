package org.rennodor.scanshop.feedback

import org.rennodor.scanshop.feedback.models.SurveyVersionResponse

internal class FeedbackDownloaderCompanionCheckSurveyVersionClosure2(
    private val onComplete: (SurveyVersionResponse?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onComplete(null)
    }
}
