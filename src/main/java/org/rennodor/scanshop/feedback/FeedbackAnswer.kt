/*
 * One survey answer with its id, its shown text and optional next-question ids, including zebra
 * and Android variants.
 */
package org.rennodor.scanshop.feedback

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class FeedbackAnswer(val id: Int=0,
                          val string: String = "",
                          val nextQuestionId: Int? = null,
                          val nextQuestionIdZebra: Int? = null,
                          val nextQuestionIdAndroid: Int? = null): Serializable
