/*
 * Provides stateless helpers for feedback packs. They extract a downloaded zip into a folder, read
 * the locale's qa text file from that folder, parse it as JSON into a FeedbackPack, and post a
 * survey as JSON. loadFeedbackPack reads the folder that unzipFeedback or
 * unzipErrorVersionFeedback fill, so extraction comes first. The POST runs asynchronously through
 * OkHttp, so its success and error lambdas fire on an OkHttp worker thread. Every parse or post
 * builds its own Jackson mapper with the same settings: unknown properties are ignored, empty
 * arrays are read as null objects and annotations are disabled.
 */
package org.rennodor.scanshop.feedback

import android.util.Log
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import form.ncore.runtime.logDebug
import form.ncore.runtime.logVerbose
import form.ncore.runtime.unzip
import form.ncore.runtime.unzipStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.rennodor.scanshop.feedback.models.SurveySubmitRequest

class FeedbackDownloader {

    companion object {

        /**
         * Appends "\n" after every line, so line endings become "\n" and any non-empty input ends
         * with one. Closing the reader also closes the wrapped stream.
         */
        private fun readStreamToString(stream: InputStream): String {
            val reader = BufferedReader(InputStreamReader(stream))
            val stringBuilder = StringBuilder()

            var line = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                stringBuilder.append("\n")
                line = reader.readLine()
            }
            reader.close()
            return stringBuilder.toString()
        }

        /**
         * Serializes body with Jackson and posts it without blocking. onSuccess receives the open
         * response only for 2xx statuses. Non-2xx responses are closed here before onError is
         * called, and transport failures go straight to onError.
         */
        private fun doPostRequest(url: String, body: Any, onSuccess: (Response) -> Unit, onError: () -> Unit) {
            val mapper = jacksonObjectMapper()
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // With annotations disabled, any Jackson annotations on the model classes are ignored
            // when naming JSON properties.
            mapper.disable(MapperFeature.USE_ANNOTATIONS)
            val jsonBody = mapper.writeValueAsString(body)
            val bodyObj = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(bodyObj)
                .build()

            // A new client is built for each call; enqueue returns at once and the callbacks run
            // later on an OkHttp thread.
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logVerbose("Request error")
                    onError()
                }

                override fun onResponse(call: Call, response: Response) {
                    logVerbose("Request response ${response.message}")
                    if (response.isSuccessful) {
                        // The response stays open here, so reading or closing its body is up to
                        // onSuccess.
                        onSuccess(response)
                    } else {
                        response.close()
                        onError()
                    }
                }
            })
        }

        /**
         * Returns null on any exception, such as a missing or unreadable file. The text is also
         * stripped of a leading BOM so the JSON parser never sees it.
         */
        private fun readFileToString(path: String): String? {
            return try {
                val file = File(path)
                val inputStream = FileInputStream(file)
                val textFile = readStreamToString(inputStream)
                inputStream.close()
                stripBom(textFile)
            } catch (e: Exception) {
                null
            }
        }

        private fun stripBom(str: String): String {
            val bom = "\uFEFF"
            return if (str.startsWith(bom)) {
                str.substring(1)
            } else {
                str
            }
        }

        /**
         * Creates the target folder if it is absent, then extracts. The zip is deleted whether
         * extraction succeeds or fails, so a failed archive is not kept.
         */
        internal fun unzipFeedback(zipPath: String, extractPath: String): Boolean {
            val extractPathDir = File(extractPath)
            if (!extractPathDir.exists()) {
                extractPathDir.mkdirs()
            }
            val zip = File(zipPath)
            val success = unzip(zip, extractPathDir)
            return if (success) {
                Log.d("FeedbackDownloader", "Feedback unzip succ")
                zip.delete()
                true
            } else {
                Log.d("FeedbackDownloader", "Feedback unzip fail")
                zip.delete()
                false
            }
        }

        /**
         * Reads <extractPath>/qa_<locale>.txt, so locale "en" gives qa_en.txt, and parses it as a
         * FeedbackPack. Returns null both when the file cannot be read and when the JSON fails to
         * parse, and logs which case happened.
         */
        fun loadFeedbackPack(extractPath: String, locale: String): FeedbackPack? {
            val mapper = jacksonObjectMapper()
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.disable(MapperFeature.USE_ANNOTATIONS)
            val fileName = "qa_${locale}.txt"
            val text = readFileToString(File("$extractPath${File.separator}$fileName").absolutePath)
            return if (text != null) {
                try {
                    val record = mapper.readValue<FeedbackPack>(text)
                    Log.d("FeedbackDownloader", "Feedback parse succ")
                    record
                } catch (e: Exception) {
                    Log.d("FeedbackDownloader", "Feedback parse fail")
                    null
                }
            } else {
                // null can occur when file is missing
                Log.d("FeedbackDownloader", "Feedback getStringFromFile fail")
                null
            }
        }

        /**
         * Posts to <serverUrl>/api/feedback/submit. Success needs both a 2xx status and a body
         * that is exactly "{}". Any other body, a null body included, goes to onError, and
         * string() consumes the body.
         */
        fun submitSurvey(
            serverUrl: String,
            survey: SurveySubmitRequest,
            onSuccess: () -> Unit,
            onError: () -> Unit,
        ) {
            logVerbose("Submitting survey ${survey.feedbackGroup} ${survey.feedbackVersion}")
            doPostRequest("${serverUrl}/api/feedback/submit", survey,
                onSuccess = { response ->
                    if (response.body?.string() == "{}") {
                        onSuccess()
                    } else {
                        onError()
                    }
                },
                onError = onError
            )
        }

        /**
         * Works like unzipFeedback but extracts from an already open stream, so there is no zip
         * file to delete afterwards.
         */
        fun unzipErrorVersionFeedback(inputStream: InputStream, extractPath: String): Boolean {
            val extractPathDir = File(extractPath)
            if (!extractPathDir.exists()) {
                extractPathDir.mkdirs()
            }
            return if (unzipStream(inputStream, extractPathDir)) {
                logDebug("Feedback (error version) unzip succ", "FeedbackDownloader")
                true
            } else {
                logDebug("Feedback (error version) unzip fail", "FeedbackDownloader")
                false
            }
        }
    }

}
