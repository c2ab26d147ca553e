/*
 * Wraps onError as a callable object, forwarding the code and reply unchanged.
 */
package org.rennodor.scanshop.networking

import org.json.JSONObject

internal class ForwardErrorCallback(private val onError: (Int, JSONObject) -> Unit) : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, result: JSONObject) {
        onError(code, result)
    }
}
