/*
 * Drives the payment screen under Robolectric against the test shop server. A finished basket's
 * intent starts PaymentActivity, the drawn barcode is decoded and checked against the session
 * state the admin endpoints report, and the admin till pays the code so the test can see which
 * screen the app opens next. Online payment is followed into OnlinePaymentActivity, whose WebView
 * loads nothing here, so the tests fetch the pay page themselves and hand its links to the WebView
 * client. A payment code taken over from another phone first goes through the camera's check. Each
 * test opens its own basket, so no session is shared between tests.
 */
package org.rennodor.scanshop.checkout

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import androidx.appcompat.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.camera.CameraHandler
import org.rennodor.scanshop.camera.CommonBarcodeType
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.receipts.CheckoutReceiptActivity
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    /**
     * Application context for building intents and network clients that belong to no single
     * activity.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The payment screen as the end of shopping opens it for an accepted basket. */
    private fun payment(): PaymentActivity {
        // Differs from the rescan tests only in the article, and that difference is what lets this
        // basket go straight to payment with a token in its intent.
        val intent = finishShopping(shopping("1001", "9555012345676" to 1))
        // setup() takes the activity through create, start and resume, so anything it starts in
        // those steps is already under way when the tests look at it.
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
    }

    @Test
    fun theTillPaysTheShownCashCodeAndPaymentCompleteOpens() {
        val payment = payment()
        // The drawable is waited for rather than read at once because it may be set after setup
        // returns; barcodeOf turns the image back into a format and a text.
        val code = barcodeOf(waitFor { payment.findViewById<ImageView>(R.id.payment_barcode).drawable })
        assertEquals(BarcodeFormat.EAN_13, code.barcodeFormat)
        // The shown code must be exactly the cash code the server holds for this session's token.
        assertEquals(shopAdmin("/admin/state?token=" + payment.intent.getStringExtra("token")).getJSONObject("session").getString("cashCode"), code.text)

        // Nothing in the app is touched after the till pays, so the activity has to notice the
        // payment by itself; the 15 second wait below allows for that.
        shopAdmin("/admin/till/pay", """{"cashCode":"${code.text}"}""")
        val complete = waitFor(15000) { shadowOf(payment).nextStartedActivity }
        assertEquals(PaymentCompleteActivity::class.java.name, complete.component?.className)
    }

    @Test
    fun aCashCodeOf13DigitsIsDrawnAsEan13AndOthersAsCode128() {
        // Two cases for the format choice: the all-digit 13-character code must come out as
        // EAN-13, the one with letters and dashes as Code 128, and both must decode to their own
        // text.
        for ((cashCode, format) in listOf("2400000000013" to BarcodeFormat.EAN_13, "T-0042-CASH" to BarcodeFormat.CODE_128)) {
            // The nc_cash_code extra supplies the code directly, so no basket is opened for these
            // cases.
            val intent = Intent(app, PaymentActivity::class.java).putExtra("token", "t").putExtra("nc_cash_code", cashCode)
            val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
            val code = barcodeOf(waitFor { payment.findViewById<ImageView>(R.id.payment_barcode).drawable })
            assertEquals(format, code.barcodeFormat)
            assertEquals(cashCode, code.text)
        }
    }

    @Test
    fun aTransferredPaymentCodeIsShownAndPaidHereAndABadCodeRefused() {
        // another phone's basket awaits payment at the till
        val token = finishShopping(shopping("1001", "9555012345676" to 1)).getStringExtra("token")!!
        var cashCode: String? = null
        // The cash code is fetched for the token straight from the network client; the error
        // callback fails the test with the code it was given.
        TNetworkClient(app).getOfflinePaymentCode(token, { cashCode = it }, { c, _ -> error("cash code: $c") })
        waitFor { cashCode }

        val start = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        start.findViewById<Toolbar>(R.id.first_start_toolbar).menu.performIdentifierAction(R.id.menu_payment_transfer, 0)
        // The transfer menu item starts the camera for a result; the camera's intent is picked out
        // by class name in case other activities were started first.
        val cameraIntent = waitFor { shadowOf(start).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CameraActivity::class.java.name } }.intent
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent).setup().get()
        // The token and cash code are real, but the remaining fields make the camera's check
        // refuse the payload, so a toast is expected instead of a payment screen.
        camera.processResult(CameraHandler.BarcodeResult("$token|$cashCode|XX|K|0", CommonBarcodeType.QR_CODE, RectF(), null))
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals(camera.getString(R.string.please_scan_a_valid_code), ShadowToast.getTextOfLatestToast())
        // generateSequence drains every started intent until none is left, so a PaymentActivity
        // started at any point would fail the test.
        assertTrue(generateSequence { shadowOf(camera).nextStartedActivity }.none { it.component?.className == PaymentActivity::class.java.name })

        // what the camera opens for a code that passes its check: the cash code is shown without asking the server
        val intent = Intent(app, PaymentActivity::class.java).putExtra("token", token).putExtra("nc_online_payment", true)
                .putExtra("nc_cash_code", cashCode).putExtra("nc_region", "MY")
        // Besides the token and cash code, the intent carries the online-payment flag and region a
        // valid code would bring; the screen must still draw the transferred cash code.
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        assertEquals(cashCode, barcodeOf(waitFor { payment.findViewById<ImageView>(R.id.payment_barcode).drawable }).text)
        shopAdmin("/admin/till/pay", """{"cashCode":"$cashCode"}""")
        assertEquals(PaymentCompleteActivity::class.java.name, waitFor(15000) { shadowOf(payment).nextStartedActivity }.component?.className)
    }

    @Test
    fun payingOnlineEndsOnTheReceipt() {
        val payment = payment()
        // The online button starts OnlinePaymentActivity for a result; the test then builds that
        // activity itself from the started intent.
        payment.findViewById<View>(R.id.payment_pay_online).performClick()
        val started = waitFor { shadowOf(payment).nextStartedActivityForResult?.takeIf { it.intent.component?.className == OnlinePaymentActivity::class.java.name } }
        val online = Robolectric.buildActivity(OnlinePaymentActivity::class.java, started.intent).setup().get()
        val webView = online.findViewById<WebView>(R.id.online_pay_webview)
        val pageUrl = shadowOf(webView).lastLoadedUrl
        // the WebView doesn't load pages here: the test follows the pay page's link and hands the client its callbacks
        val link = Regex("href=\"([^\"]*payment-complete)\"").find(URL(pageUrl).readText())!!.groupValues[1]
        // Resolved against the page URL, so a relative href becomes absolute.
        val complete = URL(URL(pageUrl), link).toString()
        val client = shadowOf(webView).webViewClient
        // false means the client lets this URL load normally; what it does with the page is
        // checked after the start and finish callbacks below.
        assertFalse(client.shouldOverrideUrlLoading(webView, complete))
        // Requested here because the WebView will not request it, so the server still sees the
        // visit to the completion page.
        URL(complete).readText()
        client.onPageStarted(webView, complete, null)
        client.onPageFinished(webView, complete)
        // Finishing the completion page opens the receipt, returns RESULT_OK to the payment screen
        // and closes the online screen.
        val receiptIntent = waitFor { shadowOf(online).nextStartedActivity }
        assertEquals(CheckoutReceiptActivity::class.java.name, receiptIntent.component?.className)
        assertEquals(Activity.RESULT_OK, shadowOf(online).resultCode)
        assertTrue(online.isFinishing)

        val receipt = Robolectric.buildActivity(CheckoutReceiptActivity::class.java, receiptIntent).setup().get()
        val shown = waitFor { shadowOf(receipt.findViewById<WebView>(R.id.receipt_webview)).lastLoadedUrl }
        // The receipt URL must end with the receipt ID the server stored in the session.
        val receiptId = shopAdmin("/admin/state?token=" + started.intent.getStringExtra("token")).getJSONObject("session").getString("receiptId")
        assertTrue(shown, shown.endsWith("/receipt/$receiptId"))
    }

    @Test
    fun theCancelAndSessionExpiredLinksCloseTheOnlinePayment() {
        val payment = payment()
        payment.findViewById<View>(R.id.payment_pay_online).performClick()
        val started = waitFor { shadowOf(payment).nextStartedActivityForResult?.takeIf { it.intent.component?.className == OnlinePaymentActivity::class.java.name } }
        // The pay page URL travels in the url extra of the started intent.
        val pageUrl = started.intent.getStringExtra("url")!!
        val cancel = URL(URL(pageUrl), Regex("href=\"([^\"]*action=cancelPayment)\"").find(URL(pageUrl).readText())!!.groupValues[1]).toString()
        // The cancel link and the page carrying a Session expired error must both end the online
        // payment in the same way.
        for (url in listOf(cancel, "$pageUrl?error=Session%20expired")) {
            // A fresh activity for each URL, because the one from the previous case is already
            // finishing.
            val online = Robolectric.buildActivity(OnlinePaymentActivity::class.java, started.intent).setup().get()
            val webView = online.findViewById<WebView>(R.id.online_pay_webview)
            // true means the client takes the URL over instead of loading it; the activity must
            // then finish with RESULT_CANCELED and open no receipt.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
            assertTrue(online.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(online).resultCode)
            assertTrue(generateSequence { shadowOf(online).nextStartedActivity }.none { it.component?.className == CheckoutReceiptActivity::class.java.name })
        }
    }
}
