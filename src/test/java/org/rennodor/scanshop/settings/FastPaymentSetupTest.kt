package org.rennodor.scanshop.settings

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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

/** Fast-payment setup as the settings open it. */
@RunWith(RobolectricTestRunner::class)
class FastPaymentSetupTest {
    @Test
    fun showsTheSetupOfferAndStoresFastPaymentOnlyWhenThePaymentCompletes() {
        val closed = Robolectric.buildActivity(FastPaymentSetupActivity::class.java).setup().get()
        val offer = closed.findViewById<View>(R.id.fast_payment_title).parent.parent as View
        val page = closed.findViewById<WebView>(R.id.fast_payment_webview).parent as View
        assertEquals(View.VISIBLE, offer.visibility)
        assertEquals(View.GONE, page.visibility)
        ((closed.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
        assertTrue(closed.isFinishing)
        assertFalse(TSettingsClient.getFastPayment())

        val completed = Robolectric.buildActivity(FastPaymentSetupActivity::class.java).setup().get()
        val webView = completed.findViewById<WebView>(R.id.fast_payment_webview)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://pay.example/payment-complete?fast=1")
        assertTrue(completed.isFinishing)
        assertTrue(TSettingsClient.getFastPayment())
    }
}
