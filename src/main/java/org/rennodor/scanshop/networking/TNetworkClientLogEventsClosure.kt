package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class TNetworkClientLogEventsClosure(
    private val onSuccess: () -> Unit,
) :
    (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        onSuccess()
    }
}
