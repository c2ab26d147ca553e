/*
 * Pages one club card's receipts for a region from the network client into the shared display
 * list, and drives the swipe-to-refresh control around each request. Construction shows the
 * waiting indicator, disables refresh and starts the first load. Each completion merges new
 * receipts, re-sorts them newest first, notifies the adapter through the handler and re-enables
 * refresh. A pull-to-refresh loads from now and passes the oldest displayed receipt's date as the
 * exclusion date. The loading flag keeps refreshes from overlapping.
 */
package org.rennodor.scanshop.receipts

import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import form.ncore.runtime.NCStoreRegion
import java.util.Calendar
import java.util.Date
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

class ReceiptListDataManager(
    private val region: NCStoreRegion,
    private val clubcard: String,
    private val refreshLayout: SwipeRefreshLayout,
    private val recyclerView: RecyclerView,
    private val displayList: ObservableArrayList<ReceiptListItem>,
    private val adapter: ReceiptListAdapter,
    private val activity: AppCompatActivity,
    private val handler: Handler,
    private val networkClient: TNetworkClient
) : SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val TAG = "ReceiptListDataManager"
        /**
         * Number of receipts requested per getReceipts call.
         */
        private const val PAGE_SIZE = 10
    }

    /**
     * Set only by onRefresh and cleared by stopRefreshing, so a second pull while a request runs
     * is ignored.
     */
    private var loading = false
    private var allLoaded = false
    /**
     * Starts at the moment of construction and only moves earlier, when a response reports an
     * earlier firstExcluded date.
     */
    private var oldestDateLoaded: Calendar = Calendar.getInstance().also { it.time = Date() }

    init {
        // Refresh stays off until the first load finishes; stopRefreshing turns it on.
        refreshLayout.isEnabled = false

        activity.showWaitingIndicator()

        // Passes the very Calendar held in oldestDateLoaded, so the completion check from ==
        // oldestDateLoaded holds for this call unless the response moved oldestDateLoaded.
        loadData(oldestDateLoaded)
    }

    override fun onRefresh() {
        if (!loading) {
            loading = true

            val now = Calendar.getInstance()
            // The list is kept newest first, so the last item is the oldest shown. On an empty
            // list this is null and no exclusion date is sent.
            val offset = displayList.lastOrNull()?.calendar

            loadData(now, offset)
        }
    }

    /**
     * Adds only receipts whose calendar equals no displayed item's calendar, and returns how many
     * were added. For example, a page of 10 with 3 already shown adds 7 and returns 7, so a return
     * of 0 means the page held nothing new.
     */
    private fun addToList(newList: ArrayList<ReceiptListItem>): Int {
        val addList = ArrayList<ReceiptListItem>()

        newList.forEach { newItem ->
            if (displayList.none { it.calendar == newItem.calendar }) {
                addList.add(newItem)
            }
        }

        displayList.addAll(addList)
        if (displayList.size > 1) {
            // Keeps the list newest first, which onRefresh relies on to pick the oldest item.
            displayList.sortByDescending { it.calendar }
        }
        // The adapter refresh runs on the handler's looper rather than in the network callback
        // directly.
        handler.post { adapter.notifyDataSetChanged() }

        return addList.size
    }

    private fun loadData(from: Calendar, exclusionDate: Calendar? = null, callback: (() -> Unit)? = null) {
        networkClient.getReceipts(
            region,
            clubcard,
            from,
            exclusionDate,
            PAGE_SIZE,
            { receipts, firstExcluded ->
                val itemsAdded = addToList(receipts)

                // oldestDateLoaded only moves backwards in time.
                if ((firstExcluded != null) && firstExcluded.before(oldestDateLoaded)) {
                    oldestDateLoaded = firstExcluded
                }

                // The end is reached only when this call started from the current oldestDateLoaded
                // and either nothing was excluded or no new item was added.
                if (from == oldestDateLoaded && (firstExcluded == null || itemsAdded == 0)) {
                    handler.post {
                        Log.d(TAG, "last receipt loaded")
                        allLoaded = true
                        recyclerView.setPadding(0, 0, 0, 0)
                    }
                }

                handler.post {
                    activity.hideWaitingIndicator()
                }

                // Called on both the success and the error path, so the refresh control is
                // released and loading is cleared whatever the outcome.
                stopRefreshing()
                callback?.invoke()
            },
            { errorCode, _ ->
                Log.e(TAG, "failed to load receipts, error code: $errorCode")
                handler.post {
                    activity.hideWaitingIndicator()

                    // Error code 1000 selects the could_not_connect message; any other code shows
                    // the generic loading-failure message.
                    activity.toastFromResource(
                        if (errorCode == 1000)
                            R.string.could_not_connect
                        else
                            R.string.receipts_loading_failed
                    )
                }

                stopRefreshing()
                callback?.invoke()
            }
        )
    }

    private fun stopRefreshing() {
        refreshLayout.isEnabled = true

        refreshLayout.isRefreshing = false
        loading = false
    }

}
