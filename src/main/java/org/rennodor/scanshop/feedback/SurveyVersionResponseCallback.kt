/*
 * Parses a successful version-check response body as a SurveyVersionResponse and passes it to
 * onComplete. A missing body or unparsable JSON gives null instead. The request and actualVersion
 * fields appear only in the log message.
 */
package org.rennodor.scanshop.feedback

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import form.ncore.runtime.logVerbose
import okhttp3.Response
import org.rennodor.scanshop.feedback.models.SurveyVersionRequest
import org.rennodor.scanshop.feedback.models.SurveyVersionResponse

internal class SurveyVersionResponseCallback(
    private val request: SurveyVersionRequest,
    private val actualVersion: String,
    private val onComplete: (SurveyVersionResponse?) -> Unit
) : (Response) -> Unit {

    override fun invoke(response: Response) {
        val mapper = jacksonObjectMapper()
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.disable(MapperFeature.USE_ANNOTATIONS)
        // string() reads the whole body and closes it, so the body cannot be read a second time.
        val textResponse = response.body?.string()
        if (textResponse != null) {
            try {
                val record = mapper.readValue<SurveyVersionResponse>(textResponse)
                logVerbose(
                    "New feedback available ${request.feedbackVersion}(${actualVersion}) to $record"
                )
                onComplete(record)
            } catch (e: Throwable) {
                onComplete(null)
            }
        } else {
            onComplete(null)
        }
    }
}
