/*
 * Before each test, the Malaysia member card is set to empty. Each test builds FirstStartActivity,
 * reads its toolbar menu, fires items through performIdentifierAction, and checks which activity
 * is started next. Without online payment, only the settings item is expected to be visible. With
 * a card, a recent region and online pay set, receipts, payment transfer and feedback are visible
 * and open their screens. Receipts shows a message dialog instead once the card is cleared again.
 */
package org.rennodor.scanshop

import android.os.Parcelable
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import form.ncore.runtime.RegionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.feedback.FeedbackActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.receipts.ReceiptListActivity
import org.rennodor.scanshop.settings.SettingsActivity
import org.rennodor.scanshop.settings.TSettingsClient

/** The start menu in the first-start screen's toolbar. */
@RunWith(RobolectricTestRunner::class)
class StartMenuTest {
    @Before
    fun setUp() = TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "")

    private fun menuOf(activity: FirstStartActivity) = activity.findViewById<Toolbar>(R.id.first_start_toolbar).menu

    private fun open(activity: FirstStartActivity, item: Int): String? {
        // The flags argument 0 fires the item without closing the menu. The activity it starts is
        // then read as a class name, or null if nothing started.
        menuOf(activity).performIdentifierAction(item, 0)
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun onlyTheSettingsAreShownWithoutOnlinePaymentAndOpenTheSettings() {
        val activity = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        val menu = menuOf(activity)
        assertTrue(menu.findItem(R.id.menu_settings).isVisible)
        // Each of these three items must be hidden when online payment is off.
        for (hidden in listOf(R.id.menu_receipts, R.id.menu_payment_transfer, R.id.menu_feedback)) assertFalse(menu.findItem(hidden).isVisible)
        assertEquals(SettingsActivity::class.java.name, open(activity, R.id.menu_settings))
    }

    @Test
    fun withOnlinePaymentReceiptsTransferAndFeedbackOpenTheirScreens() {
        TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "634000601234567890")
        TSettingsClient.setRecentClubcard(RegionConfig.malaysiaRegion)
        // The card, the recent region and the online-pay flag are all set before the activity is
        // built, so the menu reflects them from the start.
        TSettingsClient.setOnlinePay(true)
        val activity = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        for (item in listOf(R.id.menu_receipts, R.id.menu_payment_transfer, R.id.menu_feedback)) assertTrue(menuOf(activity).findItem(item).isVisible)

        assertEquals(ReceiptListActivity::class.java.name, open(activity, R.id.menu_receipts))
        menuOf(activity).performIdentifierAction(R.id.menu_payment_transfer, 0)
        val transfer = shadowOf(activity).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, transfer.component?.className)
        // The transfer item reuses the camera screen and is distinguished only by its requestCode
        // extra, a parcelable TRANSFER_CODE_REQUEST.
        assertEquals(CameraActivity.RequestCode.TRANSFER_CODE_REQUEST, transfer.getParcelableExtra<Parcelable>("requestCode"))
        assertEquals(FeedbackActivity::class.java.name, open(activity, R.id.menu_feedback))

        // receipts without a stored card: the message instead of the list
        TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "")
        // The card is cleared after the activity was built, so the receipts item is expected to
        // check the card when it is clicked.
        menuOf(activity).performIdentifierAction(R.id.menu_receipts, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.receipts_no_clubcard), dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
    }
}
