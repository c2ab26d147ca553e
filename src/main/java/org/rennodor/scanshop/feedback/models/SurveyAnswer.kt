/*
 * Pairs a question id with an answer id and optional metadata.
 */
package org.rennodor.scanshop.feedback.models

import androidx.annotation.Keep

@Keep
data class SurveyAnswer (
    val questionId: Int,
    val answerId: Int,
    val metadata: String? = null
    )
