/*
 * Resend action that ApiResponseListener supplies on an unknown-device error. It copies the
 * client's current device id into data, mutating it in place, and resends to url with noHandle
 * set.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class RetryWithDeviceIdAction(
    private val data: JSONObject,
    private val client: TNetworkClientBase,
    private val url: String,
    private val onComplete: (JSONObject) -> Unit,
    private val onError: (Int, JSONObject) -> Unit
) : () -> Unit {
    override fun invoke() {
        data.put("deviceId", client.settings.deviceId)
        client.sendRequest(
            data, url, onComplete, onError, noHandle = true
        )
    }
}
