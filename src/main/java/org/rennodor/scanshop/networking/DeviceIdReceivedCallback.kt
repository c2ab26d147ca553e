/*
 * Reads the "deviceId" field of a reply as a string and passes it to onComplete, logging only
 * after onComplete returns.
 */
package org.rennodor.scanshop.networking

import form.ncore.runtime.logDebug
import org.json.JSONObject

internal class DeviceIdReceivedCallback(private val onComplete: (String) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        val deviceId = result.get("deviceId").toString()
        onComplete(deviceId)
        logDebug("registered", "TNetworkClientBase")
    }
}
