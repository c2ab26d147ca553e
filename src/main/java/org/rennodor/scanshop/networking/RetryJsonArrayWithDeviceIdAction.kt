/*
 * Resend action for array requests that copies the client's current device id into data, then
 * resends data to url through sendRequestJsonArray with true as the last argument.
 */
package org.rennodor.scanshop.networking

import org.json.JSONArray
import org.json.JSONObject

internal class RetryJsonArrayWithDeviceIdAction(
    private val data: JSONObject,
    private val client: TNetworkClientBase,
    private val url: String,
    private val onComplete: (JSONArray) -> Unit,
    private val onError: (Int, JSONArray) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Mutates the caller's data object in place, overwriting any earlier deviceId.
        data.put("deviceId", client.settings.deviceId)

        client.sendRequestJsonArray(
            data, url, onComplete, onError, true
        )
    }
}
