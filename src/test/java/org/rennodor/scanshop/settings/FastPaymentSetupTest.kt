/*
 * Drives FastPaymentSetupActivity two ways. Opened on its own, the close button must leave fast
 * payment off. Opened from the settings' fastPayment switch, the offer's "Set up" button makes the
 * WebView load a page from the test shop server. The second test fetches that page over HTTP,
 * picks the link with id "cancel" or "pay", and hands it to the WebView's client as if the page
 * had followed it. The setup screen then finishes, and TSettingsClient holds the matching
 * fast-payment state.
 */
package org.rennodor.scanshop.settings

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.preference.SwitchPreferenceCompat
import form.ncore.runtime.RegionConfig
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.fastpayment.FastPaymentSetupActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.waitFor

/** Fast-payment setup as the settings open it. */
@RunWith(RobolectricTestRunner::class)
class FastPaymentSetupTest {
    @Test
    fun showsTheSetupOfferAndItsCloseButtonLeavesFastPaymentOff() {
        val closed = Robolectric.buildActivity(FastPaymentSetupActivity::class.java).setup().get()
        // The offer panel is the title's grandparent and the web page panel is the WebView's
        // parent; before any choice only the offer is visible.
        val offer = closed.findViewById<View>(R.id.fast_payment_title).parent.parent as View
        val page = closed.findViewById<WebView>(R.id.fast_payment_webview).parent as View
        assertEquals(View.VISIBLE, offer.visibility)
        assertEquals(View.GONE, page.visibility)
        ((closed.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
        // Closing through the content root's third child (index 2) finishes the screen and leaves
        // fast payment off.
        assertTrue(closed.isFinishing)
        assertFalse(TSettingsClient.getFastPayment())
    }

    @Test
    fun setUpFromTheSettingsLoadsTheServersCardPageWhoseCompletionLinkTurnsFastPaymentOn() {
        pointAtTestShop()
        // A stored and recent Malaysian member card plus online payment are set before the
        // settings open; SettingsActivityTest shows the fastPayment switch hidden without a card.
        TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "634000601234567890")
        TSettingsClient.setRecentClubcard(RegionConfig.malaysiaRegion)
        TSettingsClient.setOnlinePay(true)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fastPayment = (settings.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).findPreference<SwitchPreferenceCompat>("fastPayment")!!
        // "cancel" runs first, so fast payment is still off on the second pass and the click again
        // starts the setup screen, which nextStartedActivity then returns.
        for ((link, on) in listOf("cancel" to false, "pay" to true)) {
            fastPayment.performClick()
            val setup = Robolectric.buildActivity(FastPaymentSetupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            (setup.findViewById<View>(R.id.fast_payment_title).parent as ViewGroup).getChildAt(4).performClick()   // "Set up"
            val webView = setup.findViewById<WebView>(R.id.fast_payment_webview)
            // The lambda yields null until the WebView's last loaded address starts with "http",
            // so waitFor returns the server page's address.
            val page = URL(waitFor { shadowOf(webView).lastLoadedUrl?.takeIf { it.startsWith("http") } })
            // The page is downloaded again here, and the anchor with the wanted id gives its href;
            // the !! fails the test if the page lacks that anchor.
            val href = Regex("id=\"$link\" href=\"([^\"]+)\"").find(page.readText())!!.groupValues[1]
            // The href is resolved against the page address, so a relative link works, and it is
            // passed to the WebView's client the way a followed link would be.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, URL(page, href).toString())
            assertTrue(setup.isFinishing)
            assertEquals(on, TSettingsClient.getFastPayment())
        }
    }
}
