/*
 * Holds a survey version with its questions and answers, each empty by default.
 */
package org.rennodor.scanshop.feedback

import androidx.annotation.Keep

@Keep
data class FeedbackPack(
    val version: String = "",
    val questions: Array<FeedbackQuestion> = arrayOf(),

    val answers: Array<FeedbackAnswer> = arrayOf()
)
