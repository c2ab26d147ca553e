/*
 * Displays an earlier receipt whose https-forced URL and date arrive as intent extras, with the
 * date added to the headline. The WebView gets the same loading-indicator and pinning-failure
 * listener as the checkout receipt screen and reuses its layout. The page is loaded in onCreate
 * and again in onResume while loaded is false. A shadow image fades in as the WebView scrolls, and
 * the network blocker is registered in onResume and unregistered in onPause.
 */
package org.rennodor.scanshop.receipts

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import form.ncore.runtime.logMessage
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.SecureWebViewClient
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator

class ReceiptActivity : NCBaseActivity() {
    private var url: String = ""
    private var dateString: String = ""
    private var loaded = false
    private var webView: WebView? = null
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null
    private lateinit var settings: TSettingsClient

    companion object {
        /**
         * Scroll distance in dp over which the shadow goes from fully transparent to fully opaque.
         */
        private const val shadowScrollRange = 40
    }

    private fun loadUrl() {
        webView?.loadUrl(url)
    }

    /**
     * scrollY is in pixels, so it is divided by the density to get dp and then by the range; for
     * example, 60 px at density 2 is 30 dp, giving alpha 0.75.
     */
    private fun updateShadow(density: Float, shadow: ImageView) {
        val offset = webView?.scrollY ?: 0
        shadow.alpha = offset / density / shadowScrollRange
    }

    private fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance
        resetSystemBars(settings)
        setContentView(R.layout.activity_checkout_receipt)

        url = intent.getStringExtra("url")!!.replace("http://", "https://")
        dateString = intent.getStringExtra("dateString")!!

        // Appends " (date)" to whatever headline text the layout already holds.
        findViewById<TextView>(R.id.receipt_headline).append(" (" + dateString + ")")

        webView = findViewById(R.id.receipt_webview)

        webView?.webViewClient = ReceiptWebViewClient(object : SecureWebViewClient.SecureClientListener {
            override fun onLoadingStarted(url: String?) {
                runOnUiThread { this@ReceiptActivity.showWaitingIndicator() }
            }

            override fun onLoadingFinished(url: String?) {
                runOnUiThread { this@ReceiptActivity.hideWaitingIndicator() }
            }

            override fun onPinningFailed(domain: String?) {
                runOnUiThread {
                    logMessage("ReceiptActivity pinning failed")

                    this@ReceiptActivity.showDialogWithResAndText(R.string.pinning_failed, buttonClick = {
                        finish()
                    })
                }
            }
        })

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false

        val shadow = findViewById<ImageView>(R.id.receipt_shadow)
        // The shadow stays hidden until the first scroll event recomputes it.
        shadow.alpha = 0.0f

        val density = resources.displayMetrics.density

        // The view tree observer reports any scroll change in the tree, and each report recomputes
        // the shadow from the WebView's current offset.
        webView?.viewTreeObserver?.addOnScrollChangedListener {
            updateShadow(density, shadow)
        }

        loadUrl()

        findViewById<View>(R.id.receipt_back).setOnClickListener(::onBackClick)
    }

    override fun onPause() {
        super.onPause()

        unregisterNetworkBlocker(networkBlocker)
    }

    override fun onResume() {
        super.onResume()

        networkBlocker = registerNetworkBlocker()
        // The client is rebuilt against the newly registered blocker on every resume.
        networkClient = TNetworkClient(this, networkBlocker!!)

        if (!loaded) {
            loadUrl()
        }
    }
}
