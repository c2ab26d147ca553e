package org.rennodor.scanshop.networking

import form.ncore.runtime.logDebug
import org.json.JSONObject

internal class TNetworkClientBaseResolveDeviceIdClosure3(private val onError: (Int, JSONObject) -> Unit) :
    (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, result: JSONObject) {
        logDebug("REGISTER FAILED", "TNetworkClientBase")
        onError(code, result)
    }
}
