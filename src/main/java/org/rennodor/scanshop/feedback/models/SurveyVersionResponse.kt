/*
 * Holds a version-check reply in which every field has a default: null, or false for newVersion.
 */
package org.rennodor.scanshop.feedback.models

import androidx.annotation.Keep

@Keep
data class SurveyVersionResponse (
    val error: Int? = null,
    val newVersion: Boolean = false,
    val feedbackGroup: String? = null,
    val latestVersion: String? = null,
    val downloadUrl: String? = null

    )
