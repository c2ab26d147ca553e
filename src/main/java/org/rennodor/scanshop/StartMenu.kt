/*
 * Builds and handles the start screen's options menu on behalf of a host activity. Receipts,
 * payment transfer and feedback are visible only when settings.isAnyCCOnlinePay is true. Each
 * selection starts the matching activity from the host, so results of those started for result
 * arrive in the host's onActivityResult.
 */
package org.rennodor.scanshop

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.feedback.FeedbackActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.receipts.ReceiptListActivity
import org.rennodor.scanshop.settings.SettingsActivity
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.showDialogWithResAndText
import android.os.Parcelable

class StartMenu (private val activity: AppCompatActivity, private val settings: TSettingsClient) {
    fun applyMenuVisibility(menu: Menu) {
        // Visibility is reapplied from current settings on each call, so the host can call this
        // again after settings change.
        menu.findItem(R.id.menu_receipts)?.isVisible = settings.isAnyCCOnlinePay
        menu.findItem(R.id.menu_payment_transfer)?.isVisible = settings.isAnyCCOnlinePay
        menu.findItem(R.id.menu_feedback)?.isVisible = settings.isAnyCCOnlinePay
    }

    fun onCreateMenu(menu: Menu?): Boolean {
        val inflater = activity.menuInflater
        inflater.inflate(R.menu.start_menu, menu)

        if (menu != null) {
            applyMenuVisibility(menu)
        }

        return true
    }

    /**
     * Every branch returns true, including unknown or null items, so every selection is reported
     * as handled.
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_settings -> {
                // 9501 is the same code ShoppingClientActivity uses when it opens settings.
                activity.startActivityForResult(
                    Intent(activity, SettingsActivity::class.java),
                    9501
                )
                return true
            }
            R.id.menu_receipts -> {
                // Receipts need at least one non-empty club card. Otherwise a dialog explains why
                // and nothing is started.
                if (settings.nonEmptyClubcards.isEmpty()) {
                    activity.showDialogWithResAndText(R.string.receipts_no_clubcard);
                    return true
                }

                activity.startActivity(Intent(activity!!, ReceiptListActivity::class.java))
                return true
            }
            R.id.menu_payment_transfer -> {
                val intent = Intent(activity, CameraActivity::class.java)
                val rc = CameraActivity.RequestCode.TRANSFER_CODE_REQUEST
                // Same launch pattern as the shopping screen: the enum goes in as a Parcelable
                // extra and its ordinal is the request code.
                intent.putExtra("requestCode", rc as Parcelable)
                activity.startActivityForResult(intent, rc.ordinal)
                return true
            }
            R.id.menu_feedback -> {
                activity.startActivity(Intent(activity, FeedbackActivity::class.java))
                return true
            }
            else -> {
                return true
            }
        }
    }
}
