/*
 * Talks to the shopping backend for a scan-and-shop app. Each call builds a request data class,
 * turns it into JSON with fastMapper, posts it through the base class's sendRequest and, on
 * success, reads the reply into a result data class before calling the caller's callback. Requests
 * share the envelope of the device id from settings, usually a session token, and a data payload.
 * startSession registers the device first when no id is stored, and later shopping calls take a
 * token parameter. finishShopping sends nothing itself and defers the end-of-shopping request to a
 * location callback.
 */
package org.rennodor.scanshop.networking

import android.content.Context
import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logWarning
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.rennodor.scanshop.ServerConfiguration
import org.rennodor.scanshop.events.Loggable
import org.rennodor.scanshop.events.TEvent
import org.rennodor.scanshop.events.TEvent2
import org.rennodor.scanshop.receipts.ReceiptListItem
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.CancelSessionReason
import org.rennodor.scanshop.util.LocationUtil
import org.rennodor.scanshop.util.StringUtils
import org.rennodor.scanshop.util.formatWithCurrency
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that finishShopping, startSession and logEvents can be overridden; the settings,
 * fastMapper, sendRequest and ISO_DATE_FORMAT members used throughout come from
 * TNetworkClientBase.
 */
open class TNetworkClient(context: Context, blocker: NetworkBlocker? = null) : TNetworkClientBase(context) {

    /**
     * Answers the base class's unknown-device hook by registering the device again, handing
     * onSuccess and onError straight to registerDevice so the caller sees the outcome of the
     * registration.
     */
    override fun onUnknownDeviceError(
        onSuccess: () -> Unit,
        onError: (code: Int, result: JSONObject) -> Unit
    ) {
        registerDevice(onSuccess, onError)
    }

    /**
     * Envelope for the end-of-shopping call; every property has a default, so an instance can also
     * be built with no arguments.
     */
    data class FinishShoppingRequest(
        val deviceId: String = "",
        val token: String = "",
        val data: FinishShoppingData = FinishShoppingData()
    )

    /**
     * Payload of the end-of-shopping call; the location defaults to 0.0/0.0, and voidedItems and
     * clubCard stay null unless given.
     */
    data class FinishShoppingData(
        val location: DeviceLocation = DeviceLocation(0.0, 0.0),
        val exitCode: Long = 0,
        val totalPrice: Double = 0.0,
        val articles: List<IdAmountPair> = listOf(),
        val log: List<LogEntry> = listOf(),
        val voidedItems: ArrayList<IdAmountMutable>? = null,
        val clubCard: String? = null,
        val onlinePayEnabled: Boolean = false,
        val requestAssistance: Boolean = false
    )

    /**
     * Immutable article id and count, used for the scanned articles in the finish payload.
     */
    data class IdAmountPair(val id: String = "", val amount: Int = 0)

    /**
     * Same shape as IdAmountPair but with var properties, so callers can change amounts in place
     * before sending voided items.
     */
    data class IdAmountMutable(var id: String = "", var amount: Int = 0)


    /**
     * Server form of one log event: time is an ISO_DATE_FORMAT string and operation is the
     * server's name for the event type.
     */
    data class LogEntry(val time: String = "", val articleId: String = "", val operation: String = "", val count: Int = 0)


    /**
     * Reply to the end-of-shopping call; the GoPayUrl property name is kept exactly as written
     * because mapping by name depends on it.
     */
    data class FinishShoppingResult(
        val rescan: Boolean = false,
        val ageCheck: Int = 0,
        val GoPayUrl: String? = null,
        val assistanceRequested: Boolean = false,
        val invalidArticleIds: ArrayList<String> = arrayListOf(),
    )


    /**
     * Turns the local event log into LogEntry rows and hands everything to a location request.
     * Reset and rescan events are dropped, so a log of add, reset and remove yields two entries.
     * Each remaining event's argument must be an Int, or the cast throws before any request is
     * made.
     */
    open fun finishShopping(
        token: String,
        exitCode: Long,
        clubCard: String,
        onlinePayEnabled: Boolean,
        totalPrice: Double,
        items: List<IdAmountPair>,
        log: ArrayList<TEvent>,
        voidedItems: ArrayList<IdAmountMutable>?,
        requestAssistance: Boolean,
        onComplete: (result: FinishShoppingResult?, scannedItems: ArrayList<DiffItem>?, totalPrice: Double?) -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        // Reset and rescan events are not sent to the server
        val modifiedLog = log.filter { it.type != TEvent.Type.reset && it.type != TEvent.Type.rescan }.map { logEvent ->
            LogEntry(
                time = TNetworkClientBase.ISO_DATE_FORMAT.format(logEvent.createdDate),
                articleId = logEvent.itemPath,
                operation = logEvent.type.toServerType(),
                count = logEvent.argument as Int
            )
        }

        // The device location is fetched first, and every value for the request, together with
        // this client and the token, is given to the callback, so nothing goes to the server until
        // the location arrives.
        LocationUtil.requestDeviceLocation(
            callback = FinishShoppingWithLocationCallback(exitCode, totalPrice, items, modifiedLog, voidedItems, clubCard, onlinePayEnabled, requestAssistance, this, token, onComplete, onError)
        )
    }

    /**
     * One differing article in a rescan result; Serializable so lists of it can be passed between
     * Android components, and amount is mutable and nullable.
     */
    data class DiffItem(val id: String = "", var amount: Int? = null, val price: Double? = null) : Serializable

    /**
     * Article differences together with a recomputed total price.
     */
    data class DiffResult(val articles: ArrayList<DiffItem> = arrayListOf(), val totalPrice: Double = 0.0)

    /**
     * Body of the rescan poll, with only the device id and session token.
     */
    private data class AskForRescanResultRequest(
        val deviceId: String = "",
        val token: String = ""
    )

    /**
     * Reply to the rescan poll; diff and ageCheckDiff are separate lists that askForRescanResult
     * joins into one.
     */
    data class AskForRescanResultResult(
        val finished: Boolean = false,
        val diff: ArrayList<DiffItem> = arrayListOf(),
        val ageCheckDiff: ArrayList<DiffItem> = arrayListOf(),
        val cancelled: Boolean = false,
        val reasons: ArrayList<Int> = arrayListOf()
    )

    /**
     * Polls whether a rescan has finished and reports one merged list of differing articles.
     * Regular differences come first, then age-check ones: a diff of two items and an ageCheckDiff
     * of one give a list of three, and the caller can no longer tell which list an item came from.
     */
    fun askForRescanResult(
        token: String,
        onComplete: (success: Boolean, values: ArrayList<DiffItem>, cancelled: Boolean, reasons: ArrayList<Int>) -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        /**
         * The device id comes from settings, and the token is the caller's session token.
         */
        val request = AskForRescanResultRequest(settings.deviceId, token)
        /**
         * Serialised to a string and parsed back into a JSONObject because sendRequest takes a
         * JSONObject body.
         */
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)
        sendRequest(body, ASK_FOR_RESCAN_RESULT_URL,
            { result ->
                val resultData = fastMapper.readValue(result.toString(), AskForRescanResultResultTypeReference())
                // A fresh list is built so the reply's own lists are not changed.
                val mergedList = ArrayList<DiffItem>()
                if (resultData.diff.isNotEmpty()) {
                    mergedList.addAll(resultData.diff)
                }
                if (resultData.ageCheckDiff.isNotEmpty()) {
                    mergedList.addAll(resultData.ageCheckDiff)
                }
                // The finished flag is passed as the success argument; cancelled and reasons are
                // passed through unchanged.
                onComplete(resultData.finished, mergedList, resultData.cancelled, resultData.reasons)
            }, onError
        )
    }

    /**
     * Envelope of the cancel call, without defaults, so every field must be given.
     */
    private data class CancelSessionRequest(
        val deviceId: String,
        val token: String,
        val data: CancelSessionData
    )

    /**
     * The reason is sent as a plain string.
     */
    private data class CancelSessionData(val reason: String)

    /**
     * Cancels the running session; the reply itself is not parsed, and SessionCancelledCallback
     * gets onSuccess.
     */
    fun cancelSession(
        token: String,
        reason: CancelSessionReason,
        onSuccess: () -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        /**
         * The device id here is read from TSettingsClient, while most other calls read
         * settings.deviceId; the reason is whatever CancelSessionReason.toString returns.
         */
        val request = CancelSessionRequest(TSettingsClient.deviceId, token, CancelSessionData(reason.toString()))
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)
        sendRequest(body, SESSION_CANCEL_URL, SessionCancelledCallback(onSuccess), onError)
    }

    // Sends logged items to server
    open fun logEvents(
        events: List<Loggable>,
        token: String,
        onSuccess: () -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        // Built by hand rather than with fastMapper so the Loggable items go through
        // LoggableToJsonTransform. The result has the same shape as the other requests:
        // {"deviceId":…,"token":…,"data":{"log":[…]}}.
        val data = "{\"deviceId\":\"${settings.deviceId}\",\"token\":\"${token}\",\"data\":{\"log\":${eventsToJSONString(events)}}}"
        // Parsing the string here throws if the hand-built JSON is malformed, before any request
        // is sent.
        val body = JSONObject(data)

        sendRequest(body, LOGGING_REQUEST_ADDR, LogSentCallback(onSuccess), onError)
    }

    /**
     * Envelope of the second log format, built with fastMapper instead of by hand.
     */
    private data class Log2Request(
        val deviceId: String = "",
        val token: String = "",
        val data: Log2Data = Log2Data()
    )

    /**
     * TEvent2 items are serialised by fastMapper as they are, next to the current total price.
     */
    private data class Log2Data(
        val log: List<TEvent2> = listOf(),
        val totalPrice: Double = 0.0
    )

    // Sends list of logged items to server
    fun logEvents2(
        events: List<TEvent2>,
        totalPrice: Double,
        token: String,
        onSuccess: () -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        val data = Log2Data(events, totalPrice)
        val request = Log2Request(settings.deviceId, token, data)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        /**
         * Goes to a separate log2 endpoint, and Log2SentCallback gets onSuccess.
         */
        sendRequest(body, LOGGING2_REQUEST_ADDR, Log2SentCallback(onSuccess), onError)
    }

    /**
     * Latitude and longitude in degrees as sent to the server.
     */
    data class DeviceLocation(val lat: Double, val lng: Double)

    /**
     * Reply to the session start. When the server sends no expire, it defaults to the time of
     * construction plus 24 * 3600 * 1000 = 86,400,000 ms, one day ahead.
     */
    data class StartSessionResult(
        val name: String? = null,
        val address: String? = null,
        val token: String = "",
        val expire: Date = Date(System.currentTimeMillis() + 24 * 3600 * 1000),
        val branchId: String = "",
        val currency: String? = null,
        val onlinePayment: Boolean = false,
        val fastEndOfTrip: Boolean = false,
        val sessionExpirationTimeMin: Int? = null
    )

    /**
     * Device description with every field defaulted, so the mapper or caller can leave any of them
     * out.
     */
    data class DeviceMetadata(
        val deviceType: String = "",
        val osVersion: String = "",
        val state: String = "",
        val deviceLocation: DeviceLocation? = null,
        val deviceGroup: String = "",
        val deviceSN: String = ""
    )

    private data class StartSessionRequest(
        val deviceId: String = "",
        val data: StartSessionData = StartSessionData()
    )

    /**
     * clubCard is nullable so that an empty card can be sent as null.
     */
    private data class StartSessionData(
        val branchId: String = "",
        val clubCard: String? = null,
        val location: DeviceLocation = DeviceLocation(0.0, 0.0),
        val appVersion: String = "",
        val lang: String = ""
    )

    /**
     * Starts a shopping session and reports the parsed reply after tracking the start in
     * analytics. Without a stored device id it registers the device first and then calls itself
     * again.
     */
    open fun startSession(
        branchId: String,
        clubCardId: String,
        location: DeviceLocation,
        appVersion: String,
        onComplete: (result: StartSessionResult) -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {

        if(settings.hasDeviceId()) {
            // An empty club card becomes null, and the language is upper-cased, so "cs" is sent as
            // "CS".
            val data = StartSessionData(branchId, clubCardId.ifEmpty { null }, location, appVersion, settings.language.uppercase())
            val request = StartSessionRequest(settings.deviceId, data)
            val json = fastMapper.writeValueAsString(request)
            val body = JSONObject(json)

            sendRequest(body, START_SESSION_URL,
                { result ->
                    val resultData = fastMapper.readValue(result.toString(), StartSessionResultTypeReference())

                    // The club card recorded for analytics is the one stored for the region found
                    // from the branch id in the reply, not the clubCardId argument.
                    val userSettings = NCAnalytics.UserSettingsMetadata(settings.isVibrate, settings.isSound, settings.deviceId, settings.getClubcard(findByBranchId(resultData.branchId)), settings.getFastPayment())
                    // When the reply has no currency, analytics records "CZK".
                    val sessionData = NCAnalytics.StartsessionMetadata(resultData.branchId,  location.lat, location.lng, resultData.token, resultData.currency?:"CZK", resultData.onlinePayment)
                    // Tracking runs before onComplete, so the analytics start is recorded even if
                    // the caller's handler throws.
                    NCAnalytics.trackSessionStart(userSettings, sessionData, false)

                    // Logged at warning level only so the store name, address and expiry show up
                    // in the log.
                    logWarning("name: ${resultData.name}, address: ${resultData.address}, expire: ${resultData.expire}")
                    onComplete(resultData)
                }, onError
            )
        } else {
            // After registration succeeds, the same arguments are passed again, and the call takes
            // the first branch once settings report a device id; registration errors go to
            // onError.
            registerDevice({
                startSession(branchId, clubCardId, location, appVersion, onComplete, onError)
            }, onError)
        }

    }

    /**
     * Store lookup request, which carries no session token.
     */
    private data class GetLocationRequest(
        val deviceId: String,
        val data: GetLocationData
    )

    /**
     * location and maxRecords are optional and may be sent as null.
     */
    private data class GetLocationData(
        val country: String,
        val lang: String,
        val location: Location? = null,
        val maxRecords: Int? = null
    )

    /**
     * Both coordinates are nullable, so a location can be sent partly empty.
     */
    data class Location(
        val lat: Double?,
        val lng: Double?
    )

    /**
     * One store from the lookup; distance is nullable and branchId is numeric here, unlike the
     * String branchId used for sessions.
     */
    data class LocationResultData(
        val branchId: Int,
        val name: String,
        val distance: Double?,
        val city: String,
        val street: String
    )

    /**
     * Looks up stores through the array variant of sendRequest, so errors come back as a JSONArray
     * rather than a JSONObject.
     */
    fun getLocation(
        country: String,
        lang: String,
        location: Location?,
        maxRecords: Int?,
        onSuccess: (result: List<LocationResultData>) -> Unit,
        onError: (code: Int, result: JSONArray?) -> Unit
    ) {
        val data = GetLocationData(country, lang, location, maxRecords)
        val request = GetLocationRequest(settings.deviceId, data)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)
        /**
         * An empty list is created per call and handed with onSuccess to
         * LocationResultsReceivedCallback.
         */
        val resultData = ArrayList<LocationResultData>()

        sendRequestJsonArray(body, GET_LOCATION, LocationResultsReceivedCallback(resultData, onSuccess), onError)
    }

    /**
     * Shared request for online and offline payment info; only data.type tells them apart.
     */
    private data class GetPaymentInfoRequest(
        val deviceId: String = "",
        val token: String = "",
        val data: GetPaymentInfoData = GetPaymentInfoData()
    )

    private data class GetPaymentInfoData(
        val type: String = "",
        val lang: String = ""
    )


    /**
     * Online payment reply; gpWebpayUrl defaults to an empty string when the reply has no such
     * field.
     */
    data class GetOnlinePaymentUrlResult(val gpWebpayUrl: String = "")

    /**
     * Receipt history request, keyed by club card instead of session token.
     */
    private data class GetReceiptsRequest(
        val deviceId: String = "",
        val data: GetReceiptsData = GetReceiptsData(),
    )

    /**
     * Dates are ISO_DATE_FORMAT strings; dateTo is nullable for an open end.
     */
    private data class GetReceiptsData(
        val clubCard: String = "",
        val dateFrom: String = "",
        val dateTo: String? = null,
        val count: Int = 0,
    )

    /**
     * Raw receipt row; time is parsed and totalPrice formatted with its currency in getReceipts.
     */
    data class ReceiptMetadata(
        val time: String = "",
        val store: String = "",
        val totalPrice: Double = 0.0,
        val receipt: String = "",
        val currency: String = ""
    )

    /**
     * Receipt rows plus an optional date that getReceipts passes on as fastCheckoutDate.
     */
    data class GetReceiptsResult(
        val receipts: ArrayList<ReceiptMetadata> = ArrayList(),
        val date: String? = null
    )

    /**
     * Offline payment reply holding the cash code.
     */
    data class GetOfflinePaymentCodeResult(val cashCode: String = "")

    private data class GetReceiptUrlRequest(
        val deviceId: String = "",
        val token: String = ""
    )

    /**
     * success is passed to callers as the ip_allowed argument.
     */
    data class GetReceiptUrlResult(
        val success: Boolean = false,
        val url: String? = null
    )

    /**
     * Key-value lookup body; group_id keeps its underscore because the property name is the JSON
     * key.
     */
    private data class StorageGetRequest(
        val group_id: String = "",
        val key: String = "",
    )

    /**
     * A missing value stays null.
     */
    data class StorageGetResult(
        val value: String? = null
    )

    /**
     * Payment type strings sent in GetPaymentInfoData.type.
     */
    private val ONLINE_PAYMENT_TYPE = "gpwebpay"

    private val ONLINE_PAYMENT_FAST_TYPE = "gpwebpay-fast"

    private val OFFLINE_PAYMENT_TYPE = "cash"

    /**
     * Wraps the transformed events in brackets, so an empty list gives "[]".
     */
    private fun eventsToJSONString(events: List<Loggable>): String {
        return "[" + events.joinToString(",", transform = LoggableToJsonTransform) + "]"
    }

    /**
     * "unset" marks a language the user never chose; the device locale's language code is used
     * then.
     */
    private fun getLanguage(): String {
        return if(settings.language == "unset") {
            Locale.getDefault().language
        } else {
            settings.language
        }
    }

    /**
     * Reads one value from a storage group on STORAGE_SERVER instead of the default server; the
     * false argument is passed as it stands.
     */
    private fun storageGet(groupId: String, key: String, onSuccess: (value: String?) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        val request = StorageGetRequest( groupId, key )
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        sendRequest(body, STORAGE_GET, { result ->
            val resultData = fastMapper.readValue(result.toString(), StorageGetResultTypeReference())
            onSuccess(resultData.value)
        }, onError, false, STORAGE_SERVER)
    }

    fun checkClubcardOnlinePayment(clubcard: String, onSuccess: (result: Boolean) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        // Only the exact string "true" counts as enabled; null or any other value gives false.
        storageGet(CLUBCARD_ONLINE_PAYMENT_GROUP, clubcard, { onSuccess(it == "true") }, onError)
    }

    fun getOnlinePaymentUrl(token: String, fastPayment: Boolean, onSuccess: (url: String) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        // fastPayment picks between the two online types; the language comes from getLanguage.
        val data = GetPaymentInfoData(if(fastPayment) ONLINE_PAYMENT_FAST_TYPE else ONLINE_PAYMENT_TYPE, getLanguage())
        val request = GetPaymentInfoRequest(settings.deviceId, token, data)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        sendRequest(body, GET_PAYMENT_INFO_URL, { result ->
            val resultData = fastMapper.readValue(result.toString(), GetOnlinePaymentUrlResultTypeReference())
            onSuccess(resultData.gpWebpayUrl)
        }, onError)
    }

    /**
     * Fetches the receipt link for a session; the URL may be null.
     */
    fun getReceiptUrl(token: String, onSuccess: (result: String?, ip_allowed: Boolean) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        val request = GetReceiptUrlRequest(settings.deviceId, token)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        sendRequest(body, GET_RECEIPT_URL, { result ->
            val resultData = fastMapper.readValue(result.toString(), GetReceiptUrlResultTypeReference())
            onSuccess(resultData.url, resultData.success)
        }, onError)
    }

    fun getReceipts(region: NCStoreRegion, clubcard: String, dateFrom: Calendar?, dateTo: Calendar?, count: Int, onSuccess: (parsedReceipts: ArrayList<ReceiptListItem>, fastCheckoutDate: Calendar?) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        // Without dateFrom the current time is used, so the history runs from now.
        val sanDateFrom = dateFrom?.time?.let {
            ISO_DATE_FORMAT.format(it)
        } ?: ISO_DATE_FORMAT.format(Calendar.getInstance().time) ?: "NOW"

        // Without dateTo it stays null.
        val sanDateTo = dateTo?.time?.let {
            ISO_DATE_FORMAT.format(it)
        }

        val data = GetReceiptsData(
            clubCard = clubcard,
            dateFrom = sanDateFrom,
            dateTo = sanDateTo,
            count = count
        )

        val request = GetReceiptsRequest(settings.deviceId, data)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        // Receipt history goes to RECEIPT_SERVER, which is chosen once when the class is loaded.
        sendRequest(body, GET_RECEIPTS_URL, { result ->
            val resultData = fastMapper.readValue(result.toString(), GetReceiptsResultTypeReference())

            val parsedReceipts = resultData.receipts.map { meta ->
                val calendar = Calendar.getInstance()
                // Each row's time must match ISO_DATE_FORMAT, or parsing throws inside the success
                // handler.
                calendar.time = ISO_DATE_FORMAT.parse(meta.time)
                // The total is formatted with the row's currency for the given region before it is
                // shown.
                ReceiptListItem(formatWithCurrency(meta.totalPrice, meta.currency, region), meta.store, calendar, meta.receipt)
            }.toCollection(ArrayList<ReceiptListItem>())

            // The optional date is only converted to a Calendar when the reply has it.
            val date = resultData.date?.let {
                val calendar = Calendar.getInstance()
                calendar.time = ISO_DATE_FORMAT.parse(it)
                calendar
            }

            onSuccess(parsedReceipts, date)
        }, onError, false, RECEIPT_SERVER)
    }

    private data class IsPaymentVerifiedRequest(
        val deviceId: String = "",
        val token: String = "",
    )

    data class IsPaymentVerifiedResult(
        val verified: Boolean = false,
    )

    /**
     * Asks whether payment for the session was confirmed; a reply without verified reads as false.
     */
    fun isPaymentVerified(token: String, onComplete: (verified: Boolean) -> Unit, onError: (code: Int, result: JSONObject?) -> Unit) {
        val request = IsPaymentVerifiedRequest(settings.deviceId, token)
        val json = fastMapper.writeValueAsString(request)
        val body = JSONObject(json)

        sendRequest(body, IS_PAYMENT_VERIFIED_URL, { result ->
            val resultData = fastMapper.readValue(result.toString(), IsPaymentVerifiedResultTypeReference())

            onComplete(resultData.verified)
        }, onError)
    }

    /**
     * Uses the same payment endpoint as getOnlinePaymentUrl; the "cash" type makes it ask for a
     * cash code, and the reply is read as GetOfflinePaymentCodeResult.
     */
    fun getOfflinePaymentCode(
        token: String,
        onSuccess: (result: String) -> Unit,
        onError: (code: Int, result: JSONObject?) -> Unit
    ) {
        val data = GetPaymentInfoData(OFFLINE_PAYMENT_TYPE, getLanguage())
        val body = fastMapper.writeValueAsString(GetPaymentInfoRequest(settings.deviceId, token, data))

        sendRequest(JSONObject(body), GET_PAYMENT_INFO_URL, { result ->
            val resultData = fastMapper.readValue(result.toString(), GetOfflinePaymentCodeResultTypeReference())
            onSuccess(resultData.cashCode)
        }, onError)
    }

    /**
     * The operation default is what tells add and remove apart, since both are sent to the same
     * URL.
     */
    private data class AddClubcardData(
        val clubCard: String = "",
        val operation: String = "add"
    )

    private data class RemoveClubcardData(
        val clubCard: String = "",
        val operation: String = "remove"
    )

    /**
     * data is Any? so either payload fits; fastMapper serialises it by its runtime class.
     */
    private data class ClubcardRequest(
        val deviceId: String = "",
        val data: Any? = null
    )

    companion object {
        /**
         * Both servers are read from ServerConfiguration once, when the class is loaded.
         */
        private val RECEIPT_SERVER = ServerConfiguration.getDefaultServerCode()
        private val STORAGE_SERVER = ServerConfiguration.getServerUrl()

        /**
         * Paths relative to the server that sendRequest targets.
         */
        private const val START_SESSION_URL = "/api/shopping/start"
        private const val SESSION_CANCEL_URL = "/api/shopping/cancel"
        private const val LOGGING_REQUEST_ADDR = "/api/shopping/log"
        private const val LOGGING2_REQUEST_ADDR = "/api/shopping/log2"
        private const val FINISH_SHOPPING_URL = "/api/shopping/end"
        private const val IS_PAYMENT_VERIFIED_URL = "/api/shopping/is-payment-verified"
        /**
         * Used for both adding and removing a club card.
         */
        private const val ADD_CLUBCARD_URL = "/api/user/clubcard"
        private const val ASK_FOR_RESCAN_RESULT_URL = "/api/shopping/is-rescan-finished"
        private const val GET_LOCATION = "/api/store/info"
        private const val GET_PAYMENT_INFO_URL = "/api/shopping/payment"

        private const val GET_RECEIPTS_URL = "/api/shopping/receipt-history"
        private const val GET_RECEIPT_URL = "/api/shopping/receipt"

        private const val STORAGE_GET = "/api/storage/get"
        /** storage group of the member cards with online payment: key = card number, value "true" or "false" */
        private const val CLUBCARD_ONLINE_PAYMENT_GROUP = "clubcard_online_payment"
    }

    /**
     * Registers a club card with the server after putting its number into the region's format.
     */
    fun addClubcard(clubCard: String, onComplete: () -> Unit, onError: (code: Int, result: JSONObject?) -> Unit, secondaryCode: String? = null) {
        // Only sent to the server when a secondary code is given
        if(secondaryCode != null) {
            // The region is looked up from the card number; when no region or transform function
            // exists, the number is sent unchanged.
            val scanfs = StringUtils.findRegionByClubcard(clubCard)
            val transformed = scanfs?.membercardInfo?.numberTransformFunc?.invoke(clubCard)

            val data = AddClubcardData(transformed?:clubCard)
            val request = ClubcardRequest(settings.deviceId, data)
            val json = fastMapper.writeValueAsString(request)
            val body = JSONObject(json)
            sendRequest(body, ADD_CLUBCARD_URL, ClubcardAddedCallback(onComplete), onError)
        } else {
            // Without a secondary code the call ends at once, with no request.
            onComplete.invoke()
        }
    }

    /**
     * Unlike addClubcard, the number is sent as given, without the region transform.
     */
    fun removeClubcard(clubCard: String, onComplete: () -> Unit, onError: (code: Int, result: JSONObject?) -> Unit, secondaryCode: String? = null) {
        // Only sent to the server when a secondary code is given
        if(secondaryCode != null) {
            val data = RemoveClubcardData(clubCard)
            val request = ClubcardRequest(settings.deviceId, data)
            val json = fastMapper.writeValueAsString(request)
            val body = JSONObject(json)
            // Same URL as adding; RemoveClubcardData's "remove" operation tells the server what to
            // do.
            sendRequest(body, ADD_CLUBCARD_URL, ClubcardRemovedCallback(onComplete), onError)
        } else {
            onComplete.invoke()
        }
    }
}
