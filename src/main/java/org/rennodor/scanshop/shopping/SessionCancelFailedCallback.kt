/*
 * Failure callback for cancelling a session; it only logs the return code and ignores the returned
 * JSON data.
 */
package org.rennodor.scanshop.shopping

import form.ncore.runtime.logMessage
import org.json.JSONObject

internal object SessionCancelFailedCallback: (Int, JSONObject?) -> Unit {
    override fun invoke(retCode: Int, returnData: JSONObject?) {
        logMessage("failed to cancel session, error: $retCode")
    }
}
