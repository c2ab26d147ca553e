/*
 * Closes the location activity when a request reports failure. It ignores the response code and
 * any JSON result.
 */
package org.rennodor.scanshop.locationService

import org.json.JSONObject

// ......................................................
//   Finish on failure
// ......................................................
class FinishOnErrorCallback(
    private val activity: LocationActivity
) : ((Int, JSONObject?) -> Unit) {
    override fun invoke(responseCode: Int, result: JSONObject?) {
        activity.finish()
    }
}
