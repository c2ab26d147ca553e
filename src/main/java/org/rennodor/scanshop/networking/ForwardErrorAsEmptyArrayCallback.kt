/*
 * Keeps the error code but replaces the object reply with a new empty JSONArray.
 */
package org.rennodor.scanshop.networking

import org.json.JSONArray
import org.json.JSONObject

internal class ForwardErrorAsEmptyArrayCallback(private val onError: (Int, JSONArray) -> Unit) : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, result: JSONObject) {
        onError(code, JSONArray())
    }
}
