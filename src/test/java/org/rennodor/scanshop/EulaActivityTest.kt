/*
 * Runs EulaActivity in Robolectric with region "MY" and checks the page it loads, the result code
 * it returns, and whether acceptance is recorded in TSettingsClient. The nc_dialog_backbutton
 * extra decides whether the back button may close the screen.
 */
package org.rennodor.scanshop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient

@RunWith(RobolectricTestRunner::class)
class EulaActivityTest {
    /**
     * setup() drives the activity through create, start and resume, so its views and loaded page
     * can be inspected right away.
     */
    private fun eula(backButton: Boolean): EulaActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EulaActivity::class.java)
            .putExtra("nc_region", "MY").putExtra("nc_dialog_backbutton", backButton)
        return Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheRegionsEulaAndRecordsItsAcceptance() {
        val activity = eula(true)
        // The page is read from the WebView's last loadDataWithBaseURL call. Region "MY" is
        // expected to select the raw resource eula_my.
        val page = shadowOf(activity.findViewById<WebView>(R.id.eula_webview)).lastLoadDataWithBaseURL.data
        assertEquals(activity.resources.openRawResource(R.raw.eula_my).use { String(it.readBytes()) }, page)

        activity.findViewById<View>(R.id.eula_accept).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Acceptance is recorded per region.
        assertTrue(TSettingsClient.isEulaAccepted("MY"))
    }

    @Test
    fun declineAndAllowedBackCancelWithoutAcceptance() {
        val declined = eula(false)
        declined.findViewById<View>(R.id.eula_decline).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).resultCode)
        assertTrue(declined.isFinishing)

        val noBack = eula(false)
        // With nc_dialog_backbutton set to false, back is ignored and the screen stays open.
        noBack.onBackPressed()
        assertFalse(noBack.isFinishing)

        val back = eula(true)
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        // Neither decline nor back may store acceptance for "MY".
        assertFalse(TSettingsClient.isEulaAccepted("MY"))
    }
}
