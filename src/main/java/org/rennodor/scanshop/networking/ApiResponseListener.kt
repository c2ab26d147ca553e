/*
 * Routes a Volley JSON reply by its "error" field. A reply without that field goes to onComplete,
 * and other codes go to onError. A code 3 on a first attempt is handed to the client with an
 * action that resends data to url with the stored device id. The looped flag marks that resend, so
 * a repeated code 3 reaches onError.
 */
package org.rennodor.scanshop.networking

import com.android.volley.Response
import form.ncore.runtime.logDebug
import form.ncore.runtime.logError
import org.json.JSONObject

class ApiResponseListener internal constructor(
    private val looped: Boolean,
    private val client: TNetworkClientBase,
    private val onError: (Int, JSONObject) -> Unit,
    private val onComplete: (JSONObject) -> Unit,
    private val data: JSONObject,
    private val url: String
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        // A null reply returns silently, and neither callback runs.
        if (response == null) {
            return
        }

        logDebug("REQUEST RESULT: $response", "TNetworkClientBase")

        if (response.has("error")) {
            logDebug("REQUEST ERROR", "TNetworkClientBase")
            val errorCode = response.get("error").toString().toInt()
            // 3: unknown device, retried once; 4 and 8: expired session
            if (errorCode == 3 && !looped) {
                client.onUnknownDeviceError(
                    RetryWithDeviceIdAction(
                        data, client, url, onComplete, onError
                    ),
                    ForwardErrorCallback(onError)
                )
            } else if (errorCode == 8 || errorCode == 4) {
                // Codes 4 and 8 never reach onError, and a failure while handling them is only
                // logged.
                try {
                    client.handleExpiredSession(errorCode, response)
                } catch (e: Exception) {
                    logError("handling session token expiration failed")
                }
            } else {
                onError(errorCode, response)
            }
        } else {
            logDebug("REQUEST OK", "TNetworkClientBase")
            onComplete(response)
        }
    }
}
