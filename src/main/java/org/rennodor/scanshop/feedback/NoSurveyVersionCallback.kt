/*
 * Completes with a null SurveyVersionResponse whenever it is invoked, which signals that no survey
 * version is available.
 */
package org.rennodor.scanshop.feedback

import org.rennodor.scanshop.feedback.models.SurveyVersionResponse

internal class NoSurveyVersionCallback(
    private val onComplete: (SurveyVersionResponse?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onComplete(null)
    }
}
