/*
 * Tests DiffActivity, the screen that checkout opens when the server does not take a price.
 * diffList buys one normal article and two of saleTag, finishes shopping, and builds DiffActivity
 * from the intent that comes back. Each test ends by accepting the list, reading the session back
 * through the test server's admin state endpoint, and checking the basket total the server now
 * holds.
 */
package org.rennodor.scanshop.checkout

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.rennodor.scanshop.DiffActivity
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.databinding.ActivityDiffBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiffActivityTest {
    /**
     * The same code is used to buy the changed item and to remove it by scanning.
     */
    private val saleTag = "97195560012345680000000005"

    /** The difference list as the end of shopping opens it: the server does not take the sale tag's price. */
    private fun diffList(): ActivityController<DiffActivity> {
        val intent = finishShopping(shopping("1001", "9555012345676" to 1, saleTag to 2))
        return Robolectric.buildActivity(DiffActivity::class.java, intent).setup()
    }

    /**
     * Returns the number of rows in the difference list.
     */
    private fun DiffActivity.changedItems() = findViewById<RecyclerView>(R.id.diff_recycler).adapter!!.itemCount

    @Test
    fun theListShowsTheTotalsAndTheChangeAndAcceptingSendsTheBasketAgain() {
        val diff = diffList().recreate().get()   // e.g. turned: the difference stays
        // The binding is read from the first child of the content frame, the root that data
        // binding inflated.
        val binding = DataBindingUtil.getBinding<ActivityDiffBinding>(diff.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))!!
        assertEquals("22.00 RM", binding.newPriceView.text.toString())   // the old total, by "Original total"
        assertEquals("30.30 RM", binding.totalView.text.toString())
        assertEquals(diff.getString(R.string.diff_normal_headline), diff.findViewById<TextView>(R.id.diff_headline).text)
        assertEquals(1, diff.changedItems())

        // Accepting sends the basket again and opens PaymentActivity with the session token.
        diff.findViewById<View>(R.id.diff_accept).performClick()
        val payment = waitFor { shadowOf(diff).nextStartedActivity }
        assertEquals(PaymentActivity::class.java.name, payment.component?.className)
        val session = shopAdmin("/admin/state?token=" + payment.getStringExtra("token")).getJSONObject("session")
        assertEquals("AWAITING_PAYMENT", session.getString("state"))
        // The server now holds the new total the screen showed: 30.30.
        assertEquals(30.3, session.getJSONObject("basket").getDouble("totalPrice"), 0.001)
    }

    @Test
    fun aChangedItemIsRemovedByScanningIt() {
        val diff = diffList().get()
        // The remove box starts the camera in PRODUCT_REMOVE mode.
        diff.findViewById<View>(R.id.diff_remove_clickbox).performClick()
        val camera = shadowOf(diff).nextStartedActivityForResult
        shadowOf(diff).nextStartedActivity   // the camera stands among the started activities too, last first
        assertEquals(CameraActivity.RequestCode.PRODUCT_REMOVE.ordinal, camera.requestCode)

        shadowOf(diff).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "4006381333931"))
        // A code that is not in the list leaves the list as it was and shows a toast.
        assertEquals(diff.getString(R.string.diff_remove_not_found), ShadowToast.getTextOfLatestToast())
        shadowOf(diff).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("barcode", saleTag))
        // Scanning the sale tag removes the only changed row.
        assertEquals(0, diff.changedItems())

        diff.findViewById<View>(R.id.diff_accept).performClick()
        val payment = waitFor { shadowOf(diff).nextStartedActivity }
        val session = shopAdmin("/admin/state?token=" + payment.getStringExtra("token")).getJSONObject("session")
        // 21.9 is the price of one 9555012345676: FinishShoppingTest sees 43.8 for two of them.
        assertEquals(21.9, session.getJSONObject("basket").getDouble("totalPrice"), 0.001)
    }
}
