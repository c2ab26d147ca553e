/*
 * Starts a shopping session at the first store of a location result list and closes the location
 * activity with that session as its result. It looks up the branch's region and the clubcard
 * stored for it, then asks the network client to start a session. On success it builds and writes
 * a TSession on a background thread. It then hands the session's storage path back in the result
 * intent. On failure it shows a toast after a delay.
 */
package org.rennodor.scanshop.locationService

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import form.ncore.runtime.findByBranchId
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.util.getAppVersionName
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

// ......................................................
//   Open selected store
// ......................................................
class StartSessionAtClosestStoreAction(
    private val list: List<TNetworkClient.LocationResultData>,
    private val activity: LocationActivity
) : () -> Unit {
    override fun invoke() {
        // list.first() throws on an empty list, so callers must pass at least one entry. Only the
        // first entry's branch is used.
        val branchId = list.first().branchId.toString()
        val region = findByBranchId(branchId)
        val currentClubcard = activity.settings.getClubcard(region)
        // The request carries fixed coordinates of 0.0, 0.0 instead of a measured position.
        activity.networkClient.startSession(
            branchId,
            currentClubcard,
            TNetworkClient.DeviceLocation(0.0, 0.0),
            activity.getAppVersionName(),
            // ......................................................
            //   Start session request on success
            // ......................................................
            { sessionData: TNetworkClient.StartSessionResult ->
                AsyncTask.execute {
                    // Missing fields in the response get defaults: currency "CZK" and an empty
                    // name.
                    val session = TSession(
                        activity.filesDir,
                        sessionData.expire,
                        sessionData.token,
                        sessionData.branchId,
                        sessionData.currency ?: "CZK",
                        sessionData.onlinePayment,
                        sessionData.name ?: "",
                        activity,
                        sessionData.fastEndOfTrip,
                        sessionData.sessionExpirationTimeMin
                    )

                    // The session is written before its storagePath goes into the result intent,
                    // so the receiver can load it from that path.
                    session.flush()

                    val intent = Intent().apply {
                        putExtra("shopDisplayName", sessionData.name)
                        putExtra("shopAddress", sessionData.address)
                        putExtra("session", session.storagePath)
                        putExtra("branchId", session.branchId)
                    }

                    // The result is set before finish so that it reaches the calling activity.
                    activity.setResult(Activity.RESULT_OK, intent)

                    activity.settings.setLastVisitedShop(session.branchId)

                    // Only when the region has a stored clubcard is it marked recent and online
                    // pay reset to false.
                    if (currentClubcard.isNotEmpty()) {
                        activity.settings.setRecentClubcard(region)
                        activity.settings.setOnlinePay(false)
                    }

                    activity.finish()
                }
            },
            // ......................................................
            //   Start session request on failure
            // ......................................................
            { _, _ ->
                activity.handler.postDelayed({
                    activity.toastFromResource(R.string.could_not_start_session)
                    activity.hideWaitingIndicator()
                }, 4000)
            }
        )
    }
}
