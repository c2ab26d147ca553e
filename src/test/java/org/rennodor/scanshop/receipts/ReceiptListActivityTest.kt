/*
 * Builds a receipt history of eleven paid baskets on one member card, then checks the paged
 * receipt list and the receipt page it opens. payAtTill must run its steps in order: session, end
 * of shopping, cash code, and a till payment through shopAdmin that returns the receipt URL.
 * openReceiptList stores the card before starting the activity and waits until the refresh layout
 * is enabled. The default time zone is changed for the test and restored afterwards, because
 * displayed dates are formatted in local time.
 */
package org.rennodor.scanshop.receipts

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import form.ncore.runtime.RegionConfig
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor

/** Receipt history of the stored member card, as the start menu opens it, and one receipt. */
@RunWith(RobolectricTestRunner::class)
class ReceiptListActivityTest {
    /**
     * The application context for the network client and the intents.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is created, before any test changes it, so restoreZone can
     * put it back.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /** A basket with one article (21.90 RM at branch 1001) ended with the card and paid at the till with its cash code. */
    private fun payAtTill(client: TNetworkClient, card: String): String {
        var token: String? = null
        client.startSession("1001", card, TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { token = it.token }, { c, _ -> error("start: $c") })
        waitFor { token }
        var ended: Any? = null
        // Ends the basket with a 21.9 total and one unit of 9555012345676, matching the one
        // article.
        client.finishShopping(token!!, 0, card, false, 21.9, listOf(TNetworkClient.IdAmountPair("9555012345676", 1)),
            arrayListOf(), null, false, { r, _, _ -> ended = r }, { c, _ -> error("end: $c") })
        waitFor { ended }
        var cashCode: String? = null
        client.getOfflinePaymentCode(token!!, { cashCode = it }, { c, _ -> error("cash code: $c") })
        // The cash code is sent to the admin till endpoint, and the receiptUrl in its JSON answer
        // is returned.
        return shopAdmin("/admin/till/pay", """{"cashCode":"${waitFor { cashCode }}"}""").getString("receiptUrl")
    }

    private fun openReceiptList(card: String): ReceiptListActivity {
        // Stored under the Malaysia region before the activity starts, so the list opens on this
        // card.
        TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, card)
        val activity = Robolectric.buildActivity(ReceiptListActivity::class.java, Intent(app, ReceiptListActivity::class.java)).setup().get()
        // The refresh layout only turns enabled once loading is done, so this wait means the first
        // page has arrived.
        waitFor { activity.findViewById<SwipeRefreshLayout>(R.id.receipt_list_refresh).takeIf { it.isEnabled } }   // loaded
        return activity
    }

    @Test
    fun listsTheCardsReceiptsTenAPageAndOpensOne() {
        // Set before any time is formatted, so the expected date and the app's date use the same
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"))   // a phone in Malaysia
        pointAtTestShop()
        val client = TNetworkClient(app)
        val card = "630000000000000011"
        // Eleven receipts: one more than the ten on the first page.
        val urls = (1..11).map { payAtTill(client, card) }

        val activity = openReceiptList(card)
        val recycler = activity.findViewById<RecyclerView>(R.id.receipt_list_recycler_view)
        // Only the first page of ten is shown at first.
        assertEquals(10, recycler.adapter!!.itemCount)
        val row = waitFor { recycler.findViewHolderForAdapterPosition(0)?.itemView }
        // Texts are collected depth-first in child order, so their order follows the row layout.
        val texts = (row as android.view.ViewGroup).allTexts()
        // newest first: date and time of payment (local time), shop, total
        val history = shopAdmin("/api/shopping/receipt-history", """{"deviceId":"${TSettingsClient.deviceId}","data":{"clubCard":"$card","count":1}}""")
        val paid = Date.from(Instant.parse(history.getJSONArray("receipts").getJSONObject(0).getString("time")))   // ISO, microseconds
        // Formatted in the app's language and the default zone set above. The receipt headline
        // uses the same string.
        val date = SimpleDateFormat("dd LLL, HH:mm", Locale(TSettingsClient.language)).format(paid)
        assertEquals(listOf(date, "ScanShop Ampang", "21.90 RM"), texts)

        // pulling the list down loads the next, older page
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.receipt_list_refresh)
        // The listener field is read by reflection and invoked directly, as a pull-down gesture
        // would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The second page adds the one remaining older receipt, bringing the list to 11.
        waitFor { recycler.adapter!!.itemCount.takeIf { it == 11 } }

        // tapping a row opens its receipt page
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The click is expected to start ReceiptActivity with the row's receipt in its intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReceiptActivity::class.java.name, intent.component?.className)
        val receipt = Robolectric.buildActivity(ReceiptActivity::class.java, intent).setup().get()
        // Row 0 is the newest receipt, the last one paid. Its URL is expected loaded with https in
        // place of http.
        assertEquals(urls.last().replace("http://", "https://"), shadowOf(receipt.findViewById<WebView>(R.id.receipt_webview)).lastLoadedUrl)
        // The headline wraps the same formatted date as the row.
        assertEquals("Receipt ($date)", receipt.findViewById<TextView>(R.id.receipt_headline).text.toString())

        // a card without receipts shows the empty state
        val empty = openReceiptList("630000000000000022")
        assertEquals(View.GONE, empty.findViewById<View>(R.id.receipt_list_refresh).visibility)
        // The empty state's container is the grandparent of the empty headline.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.receipt_list_empty_headline).let { it.parent.parent as View }.visibility)
    }

    /**
     * Recursive: nested ViewGroups contribute their texts in place, and views that are not
     * TextViews add nothing.
     */
    private fun android.view.ViewGroup.allTexts(): List<String> = (0 until childCount).flatMap { i ->
        when (val v = getChildAt(i)) {
            is android.view.ViewGroup -> v.allTexts()
            is TextView -> listOf(v.text.toString())
            else -> emptyList()
        }
    }
}
