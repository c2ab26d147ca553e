/*
 * Sends the end-of-shopping request once the device location arrives, combining that location with
 * the basket, log, voided items and flags captured at construction. The request carries the device
 * id and token, is serialized with client.fastMapper and is posted to /api/shopping/end.
 * onComplete receives either a parsed FinishShoppingResult with null diff arguments or, for error
 * code 6, a null result with the server's articles and total. Every other error goes to onError
 * unchanged.
 */
package org.rennodor.scanshop.networking

import com.fasterxml.jackson.module.kotlin.readValue
import org.json.JSONObject

internal class FinishShoppingWithLocationCallback(
    private val exitCode: Long,
    private val totalPrice: Double,
    private val items: List<TNetworkClient.IdAmountPair>,
    private val parsedLog: List<TNetworkClient.LogEntry>,
    private val voidedItems: ArrayList<TNetworkClient.IdAmountMutable>?,
    private val clubCard: String,
    private val onlinePayEnabled: Boolean,
    private val requestAssistance: Boolean,
    private val client: TNetworkClient,
    private val token: String,
    private val onComplete: (result: TNetworkClient.FinishShoppingResult?, articles: ArrayList<TNetworkClient.DiffItem>?, totalPrice: Double?) -> Unit,
    private val onError: (errorCode: Int, data: JSONObject) -> Unit,
) :
    (TNetworkClient.DeviceLocation) -> Unit {
    override fun invoke(deviceLocation: TNetworkClient.DeviceLocation) {
        val data = TNetworkClient.FinishShoppingData(
            location = deviceLocation,
            exitCode = exitCode,
            totalPrice = totalPrice,
            articles = items,
            log = parsedLog,
            voidedItems = voidedItems,
            clubCard = if (clubCard == "") null else clubCard,
            onlinePayEnabled = onlinePayEnabled,
            requestAssistance = requestAssistance,
        )
        val message = TNetworkClient.FinishShoppingRequest(client.settings.deviceId, token, data)
        // Jackson serializes the message to a string, and that string is parsed again because
        // sendRequest is given an org.json object.
        val jsonRequest = JSONObject(
            client.fastMapper.writeValueAsString(message)
        )
        client.sendRequest(jsonRequest, "/api/shopping/end", { result ->
            onComplete(
                client.fastMapper.readValue<TNetworkClient.FinishShoppingResult>(result.toString()),
                null,
                null
            )
        }, { errorCode, result ->
            // error code 6 carries a price/article diff instead of a failure
            if (errorCode == 6) {
                // The diff payload sits under the error body's args key, and getJSONObject throws
                // if that key is missing.
                val diffResult = client.fastMapper.readValue<TNetworkClient.DiffResult>(
                    result.getJSONObject("args").toString()
                )
                onComplete(null, diffResult.articles, diffResult.totalPrice)
            } else {
                onError(errorCode, result)
            }
        })
    }
}
