/*
 * Names a survey group and version, both required and non-null.
 */
package org.rennodor.scanshop.feedback.models

import androidx.annotation.Keep

@Keep
data class SurveyVersionRequest (
    val feedbackGroup: String,
    val feedbackVersion: String
    )
