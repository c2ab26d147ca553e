/*
 * Failure callback for adding a clubcard. It ignores the status code and the response, and posts a
 * step to the activity's handler that shows the add-error toast and hides the waiting indicator.
 */
package org.rennodor.scanshop.settings

import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource
import org.json.JSONObject

internal class ClubcardAddFailedCallback(private val activity: ChangeMemberCardActivity) : (Int, JSONObject?) -> Unit {
    override operator fun invoke(statusCode: Int, response: JSONObject?) {
        activity.handler.post { showClubcardAddError() }
    }

    private fun showClubcardAddError() {
        activity.toastFromResource(R.string.clubcard_add_error)
        activity.hideWaitingIndicator()
    }
}
