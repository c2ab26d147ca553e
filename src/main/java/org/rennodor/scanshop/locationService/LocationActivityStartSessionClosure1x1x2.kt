package org.rennodor.scanshop.locationService

import org.json.JSONObject

// ......................................................
//   Finish on failure
// ......................................................
class LocationActivityStartSessionClosure1x1x2(
    private val activity: LocationActivity
) : ((Int, JSONObject?) -> Unit) {
    override fun invoke(responseCode: Int, result: JSONObject?) {
        activity.finish()
    }
}
