/*
 * Wraps a completion action as a JSON handler and ignores the response body entirely.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class ClubcardRemovedCallback(
    private val onComplete: () -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) = onComplete()
}
