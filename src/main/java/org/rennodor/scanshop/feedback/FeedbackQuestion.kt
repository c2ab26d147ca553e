/*
 * Describes one survey question; every field has a default, and the class is Serializable.
 */
package org.rennodor.scanshop.feedback

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class FeedbackQuestion(
    val id: Int = 0,
    val string: String = "",
    val imgFileName: String? = null,

    val answerIds: Array<Int?>? = null,

    val timeoutMsec: Int? = null,
    val secondString: String? = null,

    val final: Boolean = false
) : Serializable
