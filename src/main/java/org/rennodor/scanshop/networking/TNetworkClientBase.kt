package org.rennodor.scanshop.networking

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import form.ncore.runtime.logDebug
import form.ncore.runtime.logInfo
import form.ncore.runtime.logMessage
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.my.BuildConfig
import org.rennodor.scanshop.networking.utils.CustomRequest
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.isNumeric
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION") // TODO fix volley deprecation
open class TNetworkClientBase(protected val context: Context) : TIArticleApiClient {

    internal val fastMapper: ObjectMapper = jacksonObjectMapper()
    internal val settings = TSettingsClient.instance

    private var baseUrl: String = settings.serverUrl
    private var requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    companion object {
        private const val TAG_BASE = "TNetworkClientBase"

        private const val REGISTER_URL = "/api/user/register"
        private const val GET_ARTICLE_DETAILS_URL = "/api/article/"

        private val NCNetworkTimeoutNormal = TStaticConfiguration.timeoutMillis


        // six fraction digits are microseconds: written as the milliseconds and 000, read from the first three
        @SuppressLint("SimpleDateFormat")
        val ISO_DATE_FORMAT = object : SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'") {
            // Parses only the first 23 characters (10 for the date, 1 for 'T', 8 for the time, 4
            // for ".SSS"), so the trailing microsecond digits and the zone letter are ignored. The
            // copy takes this format's time zone at each call, so the UTC zone from init applies.
            override fun parse(source: String, pos: ParsePosition): Date? =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").also { it.timeZone = timeZone }.parse(source.take(23), pos)
        }
    }

    init {
        // The format is shared by every instance, and each construction sets it to UTC again
        // before any parse can use it.
        ISO_DATE_FORMAT.timeZone = TimeZone.getTimeZone("UTC")
        // An empty JSON array where an object is expected becomes null instead of failing.
        fastMapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
        // Fields the server adds that the models lack are skipped instead of failing the whole
        // response.
        fastMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Jackson annotations on the models have no effect, so JSON names come from the Kotlin
        // property names.
        fastMapper.disable(MapperFeature.USE_ANNOTATIONS)
    }

    /**
     * call the register device endpoint
     */
    internal fun registerDeviceApiCall(
        metadata: TNetworkClient.DeviceMetadata,
        onComplete: (deviceId: String) -> Unit,
        onError: (errorCode: Int, result: JSONObject) -> Unit,
    ) {
        // The metadata is serialized with the configured mapper, so its property names become the
        // request keys.
        this.sendRequest(
            JSONObject(fastMapper.writeValueAsString(metadata)),
            REGISTER_URL,
            DeviceIdReceivedCallback(onComplete),
            onError
        )
    }


    override fun getArticleDetail(
        token: String?,
        branchId: String,
        articleIds: ArrayList<String>,
        onComplete: (HashMap<String, TArticle>) -> Unit,
        onError: (Int, JSONObject) -> Unit,
    ) {
        val deviceId = settings.deviceId
        // Non-numeric ids are dropped without notice, and the request is still sent if none
        // remain.
        val articleIdsFiltered = ArrayList<String>(
            articleIds.filter { it.isNumeric() }
        )
        val data = GetArticleDetailData(branchId, articleIdsFiltered)
        val requestBody = JSONObject(
            fastMapper.writeValueAsString(
                GetArticleDetailRequest(deviceId, token, data)
            )
        )
        logDebug("getting article detail: $requestBody", TAG_BASE)
        sendRequest(requestBody,
            GET_ARTICLE_DETAILS_URL,
            { result ->
                val map: HashMap<String, TArticle> = fastMapper.readValue(result.toString())
                onComplete(map)
            },
            onError
        )
    }


    internal open fun handleExpiredSession(errorCode: Int, result: JSONObject) {
        val activity = context as? AppCompatActivity
        // The dialog is skipped when the context is not an activity or the activity is closing.
        if (activity != null && !activity.isFinishing){
            activity.runOnUiThread {
                activity.showDialogWithResAndText(
                    org.rennodor.scanshop.my.R.string.session_expired,
                    buttonClick =  ReturnToStartActivityAction(activity, this)
                )
            }
        }
    }

    /**
     * This function should be called with a callback that performs the API request again
     */
    open fun onUnknownDeviceError(onSuccess: () -> Unit, onError: (errorCode: Int, result: JSONObject) -> Unit) {
        // By default this reports code 3 and never calls onSuccess, so nothing is retried unless a
        // subclass overrides it.
        onError(3, JSONObject())
    }

    /**
     * Send a POST request to an API endpoint
     * @param data the request body as a JSONObject
     * @param url the name of the endpoint that the request should be sent to (baseUrl will automatically be used)
     * @param onComplete the callback function that is executed if the request succeeded
     * @param onError the callback function that is executed if the request failed
     */
    protected fun postRequestOld(
        data: JSONObject,
        url: String,
        onComplete: (result: JSONObject) -> Unit,
        onError: (errorCode: Int, result: JSONObject) -> Unit,
    ) {
        val urlBase = baseUrl + url
        logMessage("sending request: $data to $urlBase")
        val jsonObjectRequest =
            JsonObjectRequest(urlBase, data, { result ->
                logMessage("REQUEST RESULT: $result")
                logMessage("REQUEST OK")
                onComplete(result)
            }, ErrorListener(onError))
        // Zero retries with Volley's default timeout, unlike sendRequest, which uses the
        // configured timeout.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        this.requestQueue.add(jsonObjectRequest)
    }


    /**
     * registers this device with the backend
     */
    protected fun registerDevice(onSuccess: () -> Unit, onError: (errorCode: Int, result: JSONObject) -> Unit) {
        // Device metadata is gathered on a new thread, off the caller's thread.
        Thread {
            logDebug("registering device", TAG_BASE)
            val model = Build.MODEL
            val os = Build.VERSION.RELEASE
            val telephonyManager = context.getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager

            val countryCode =
                telephonyManager.networkCountryIso //Returns the ISO 3166-1 alpha-2 country code equivalent of the MCC (Mobile Country Code) of the current registered network operator.
            // The network country code is uppercased before it is sent.
            val ccob = countryCode.uppercase()
            val gpsInfo = settings.getDeviceLocation()
            // The user agent depends on the build's SCANNER flag: "ANDROID" for the android
            // flavour, "Scanner" otherwise.
            val userAgent = if(BuildConfig.SCANNER == "android"){
                "ANDROID"
            } else {
                "Scanner"
            }

            val deviceMetadata: TNetworkClient.DeviceMetadata =
                TNetworkClient.DeviceMetadata(model, os, ccob, gpsInfo, userAgent, "unknown")

            resolveDeviceId(deviceMetadata, onSuccess, onError)
        }.start()
    }

    /**
     * Registers the device against the server and then completes the request
     * @param deviceMetadata: local metaData of os, model, country, gpsData, device type
     */
    private fun resolveDeviceId(deviceMetadata: TNetworkClient.DeviceMetadata, onSuccess: () -> Unit, onError: (errorCode: Int, result: JSONObject) -> Unit) {
        logDebug("registering device with the server", TAG_BASE)
        registerDeviceApiCall(deviceMetadata,
            { deviceId ->
                settings.deviceId = deviceId
                logDebug("REGISTER SUCCESS", TAG_BASE)
                onSuccess()
            },
            DeviceRegistrationFailedCallback(onError)
        )
    }


    internal fun sendRequest(
        data: JSONObject,
        url: String,
        onComplete: (result: JSONObject) -> Unit,
        onError: (errorCode: Int, result: JSONObject) -> Unit,
        noHandle: Boolean = false,
        baseUrl: String? = null,
    ) {
        // A per-call baseUrl overrides the stored one. The endpoint path is appended as it is, so
        // it must start with "/".
        val urlBase = (baseUrl ?: this.baseUrl) + url
        logDebug("sending request to $urlBase: $data ", TAG_BASE)
        val jsonObjectRequest = JsonObjectRequest(
            urlBase,
            data,
            ApiResponseListener(noHandle, this, onError, onComplete, data, url),
            ErrorListener(
                onError
            )
        )
        // Zero retries means a timeout fails at once. Caching is off so every call reaches the
        // server.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(NCNetworkTimeoutNormal, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.setShouldCache(false)
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Send a POST request to an API endpoint, that responds with a JSON array
     * @param data the request body as a JSONObject
     * @param url the name of the endpoint that the request should be sent to (baseUrl will automatically be used)
     * @param onComplete the callback function that is executed if the request succeeded
     * @param onError the callback function that is executed if the request failed
     */
    internal fun sendRequestJsonArray(
        data: JSONObject,
        url: String,
        onComplete: (result: JSONArray) -> Unit,
        onError: (errorCode: Int, result: JSONArray) -> Unit,
        noHandle: Boolean = false,
        baseUrl: String? = null,
    ) {
        val urlBase = (baseUrl ?: this.baseUrl) + url

        // Without a device id the request is never sent. It goes through onUnknownDeviceError,
        // with a retry action for after registration.
        if (settings.deviceId == "") {
            onUnknownDeviceError(
                RetryJsonArrayWithDeviceIdAction(data, this, url, onComplete, onError),
                ForwardErrorAsEmptyArrayCallback(onError)
            )
        } else {
            logDebug("sending request: $data to $urlBase", TAG_BASE)
            val jsonObjectRequest = CustomRequest(
                Request.Method.POST,
                urlBase,
                data,
                { result ->
                    logMessage("REQUEST RESULT: $result")
                    // Only the first element is checked for an "error" key. An empty array, or a
                    // first element that is not an object, counts as success.
                    val jo =  result.optJSONObject(0)
                    //check for errors (an empty array has none)
                    if (jo != null && jo.has("error") ){
                        logDebug("REQUEST ERROR", TAG_BASE)
                        val err = Integer.parseInt(jo["error"].toString())
                        // Code 3 means the server does not know this device. With noHandle set,
                        // the code goes straight to onError, so a retried call cannot start
                        // another round of registration.
                        if(err == 3 && !noHandle) {
                            this.onUnknownDeviceError(
                                RetryJsonArrayWithDeviceIdAction(data, this, url, onComplete, onError),
                                { error, resultOfError -> onError( error, JSONArray() ) }
                            )
                        }else{
                            onError(err, result)
                        }
                    }else{
                        logDebug("REQUEST OK", TAG_BASE)
                        onComplete(result)
                    }
                },
                ErrorListenerArrayRequest(onError)
            )
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(NCNetworkTimeoutNormal, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            this.requestQueue.add(jsonObjectRequest)
        }
    }


    /**
     * update the base url
     * @param url the base url to be used, excluding the api endpoint, but complete with protocol and port
     */
    fun updateBaseUrl(url: String) {
        // The URL is read when a request is built, so requests already queued keep the old one.
        if (this.baseUrl != url){
            this.baseUrl = url
        }
    }

    private data class GetArticleDetailRequest(
        val deviceId: String = "",
        val token: String? = null,
        val data: GetArticleDetailData = GetArticleDetailData()
    )

    private data class GetArticleDetailData(
        val branchId: String = "",
        val articles: ArrayList<String> = ArrayList()
    )

    /**
     * an implementation of volley's error listener, that enables error callbacks to handle errors
     * @param onError the callback that will be executed for every error instead of the default
     */
    protected class ErrorListener(val onError: (errorCode: Int, response: JSONObject) -> Unit) :
        Response.ErrorListener {

        private  val TAG = "TNetworkClientErrLis"

        override fun onErrorResponse(error: VolleyError?) {
            logInfo("REQUEST ERROR ${error?.networkResponse?.statusCode}, ${error?.message} $error", TAG)
            logInfo(error?.stackTrace?.contentToString() ?: "", TAG)
            // Failures with no HTTP response, such as a timeout or no connection, report 1000. The
            // body passed on is always an empty object.
            this.onError(error?.networkResponse?.statusCode ?: 1000, JSONObject())
        }
    }

    /**
     * an implementation of volley's error listener, that enables error callbacks to handle errors
     * @param onError the callback that will be executed for every error instead of the default
     */
    protected class ErrorListenerArrayRequest(val onError: (errorCode: Int, response: JSONArray) -> Unit) :
        Response.ErrorListener {

        private  val TAG = "TNetworkClientErrLis"

        override fun onErrorResponse(error: VolleyError?) {
            logDebug("REQUEST ERROR ${error?.networkResponse?.statusCode}, ${error?.message} $error", TAG)
            logDebug(error?.stackTrace?.contentToString()!!, TAG)
            this.onError(error?.networkResponse?.statusCode ?: 1000, JSONArray())
        }
    }
}
