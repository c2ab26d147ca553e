/*
 * Adapts a no-argument completion action into a JSON response handler that discards the response.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class ClubcardAddedCallback(
    private val onComplete: () -> Unit,
) :
    (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) = onComplete()
}
