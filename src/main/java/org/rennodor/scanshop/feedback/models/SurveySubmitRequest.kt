/*
 * Carries one survey submission: device, store, survey group, version, language and answers.
 */
package org.rennodor.scanshop.feedback.models

import androidx.annotation.Keep
import java.util.ArrayList

/**
 * Answers starts as an empty mutable list that can be appended to after construction.
 */
@Keep
data class SurveySubmitRequest(
    var deviceId: String? = null,
    var storeNumber: String? = null,

    var feedbackGroup: String = "",
    var feedbackVersion: String? = null,
    var language: String? = null,

    val answers: ArrayList<SurveyAnswer> = ArrayList<SurveyAnswer>()
    )
