package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class TNetworkClientLogEvents2Closure(
    private val onSuccess: () -> Unit,
) :
    (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = onSuccess()
}
