/*
 * Runs the rescan screen that follows the end of shopping for a basket holding an age-limited
 * article, with the test server's admin endpoints playing the staff. The screen lists its reasons
 * and shows a QR code carrying the client token, then follows whatever staff report. A plain
 * finish opens payment with the same token, a finish with differences opens the difference list
 * and from there payment, and a cancel shows a dialog that leads back to the start screen.
 */
package org.rennodor.scanshop.checkout

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rennodor.scanshop.DiffActivity
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.RescanActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RescanActivityTest {
    /** The rescan screen as the end of shopping opens it for a basket with an age-limited article. */
    private fun rescan(): RescanActivity {
        // Differs from the payment tests only in the article, which is what sends this basket to
        // the rescan screen.
        val intent = finishShopping(shopping("1001", "9559876543216" to 1))
        return Robolectric.buildActivity(RescanActivity::class.java, intent).setup().get()
    }

    @Test
    fun theRescanCodeAndReasonsShowUntilStaffFinishAndThenPaymentOpens() {
        val rescan = rescan()
        val token = rescan.intent.getStringExtra("token")
        val reasons = rescan.findViewById<ListView>(R.id.rescan_reasons)
        // Exactly one reason, the age check, since the basket holds a single article.
        assertEquals(1, reasons.adapter.count)
        assertEquals(rescan.getString(R.string.age_check_reason),
                reasons.adapter.getView(0, null, reasons).findViewById<TextView>(R.id.reason_text).text)
        val qr = barcodeOf(waitFor { rescan.findViewById<ImageView>(R.id.rescan_barcode).drawable })
        // The assertion message is the QR text itself, so a failure shows what was encoded.
        assertTrue(qr.text, qr.text.startsWith("ClientToken=$token"))

        shopAdmin("/admin/rescan/finish", """{"token":"$token"}""")
        // No input is given to the screen, so it has to learn of the finish by itself; hence the
        // longer wait.
        val payment = waitFor(15000) { shadowOf(rescan).nextStartedActivity }
        assertEquals(PaymentActivity::class.java.name, payment.component?.className)
        assertEquals(token, payment.getStringExtra("token"))
    }

    @Test
    fun aRescanWithADifferenceGoesToTheListAndACancelledOneBackToTheStart() {
        val rescan = rescan()
        val token = rescan.intent.getStringExtra("token")
        // staff found a Milo that was not scanned: the list fetches its article and shows it
        shopAdmin("/admin/rescan/finish", """{"token":"$token","diff":[{"id":"9555012345676","amount":1}]}""")
        val next = waitFor(15000) { shadowOf(rescan).nextStartedActivity }
        assertEquals(DiffActivity::class.java.name, next.component?.className)
        val diff = Robolectric.buildActivity(DiffActivity::class.java, next).setup().get()
        assertEquals(diff.getString(R.string.diff_after_rescan_headline), diff.findViewById<TextView>(R.id.diff_headline).text)
        // The list fills only after the article is fetched; takeIf keeps the wait going until
        // exactly one row is there.
        waitFor { diff.findViewById<RecyclerView>(R.id.diff_recycler).adapter?.itemCount?.takeIf { it == 1 } }
        diff.findViewById<View>(R.id.diff_accept).performClick()
        assertEquals(PaymentActivity::class.java.name, waitFor { shadowOf(diff).nextStartedActivity }.component?.className)
        // After accepting, the server's basket total must be 60.8; the 0.001 tolerance is needed
        // because the total is compared as a double.
        assertEquals(60.8, shopAdmin("/admin/state?token=$token").getJSONObject("session").getJSONObject("basket").getDouble("totalPrice"), 0.001)

        val cancelled = rescan()
        shopAdmin("/admin/rescan/finish", """{"token":"${cancelled.intent.getStringExtra("token")}","cancel":true}""")
        // A cancel from staff shows a dialog rather than a new screen, and only a dialog that is
        // showing counts.
        val dialog = waitFor(15000) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(cancelled.getString(R.string.rescan_cancel_shopping), dialog.findViewById<TextView>(R.id.dialog_message).text)
        dialog.findViewById<View>(R.id.dialog_primary_button).performClick()
        // The dialog's primary button is the way back to the start screen.
        assertEquals(FirstStartActivity::class.java.name, shadowOf(cancelled).nextStartedActivity.component?.className)
    }
}
