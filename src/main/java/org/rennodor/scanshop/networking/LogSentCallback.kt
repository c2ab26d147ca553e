/*
 * Handles a JSON response by calling onSuccess without reading any field of it.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class LogSentCallback(
    private val onSuccess: () -> Unit,
) :
    (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        onSuccess()
    }
}
