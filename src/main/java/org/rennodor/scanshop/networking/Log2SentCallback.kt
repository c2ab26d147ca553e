/*
 * Forwards any JSON response to a no-argument success action and discards its contents.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class Log2SentCallback(
    private val onSuccess: () -> Unit,
) :
    (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) = onSuccess()
}
