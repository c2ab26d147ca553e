/*
 * Failure callback for removing a clubcard. It ignores the status code and the response, and posts
 * a step to the activity's handler that shows the remove-error toast and hides the waiting
 * indicator.
 */
package org.rennodor.scanshop.settings

import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource
import org.json.JSONObject

internal class ClubcardRemoveFailedCallback(private val activity: ChangeMemberCardActivity) : (Int, JSONObject?) -> Unit {
    override operator fun invoke(statusCode: Int, response: JSONObject?) {
        activity.handler.post { activity.showRemoveError() }
    }

    private fun ChangeMemberCardActivity.showRemoveError() {
        toastFromResource(R.string.clubcard_remove_error)
        hideWaitingIndicator()
    }
}
