/*
 * Shows the online payment page in a WebView and moves on to the receipt once payment completes.
 * onCreate reads the required "url" and "token" extras and the optional "fastPay" flag, then
 * attaches an OnlinePaymentWebViewClient whose listener drives the waiting indicator. When a page
 * whose URL contains "payment-complete" finishes loading, it saves the fast pay settings if
 * requested, starts CheckoutReceiptActivity with the token, sets RESULT_OK and finishes. A network
 * blocker is registered in onResume and unregistered in onPause, and scrolling the page fades in a
 * shadow image.
 */
package org.rennodor.scanshop.checkout

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.logMessage

import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.OnlinePaymentWebViewClient
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.receipts.CheckoutReceiptActivity
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator

class OnlinePaymentActivity : NCBaseActivity() {
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null
    /**
     * When true, completion turns on both fast pay settings before the receipt opens.
     */
    internal var fastPay = false

    internal val tag = "OnlinePaymentActivity"
    /**
     * Created on the main thread with the activity, so posted blocks run on the UI thread after
     * the current web view callback returns.
     */
    internal val handler = Handler()
    /**
     * Scroll distance in dp at which the shadow reaches full opacity: at density 2, a scrollY of
     * 40 px is 20 dp and gives alpha 0.5.
     */
    private val shadowScrollRange = 40

    internal var token = ""

    override fun onBackPressed() {
        // back is ignored while the blocker reports no connection
        if (!(networkBlocker?.connected == false)) {
            // A null blocker, as before the first onResume, counts as connected, so back works
            // then.
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NCAnalytics.instance.trackPayOnlineStart()

        val settings = TSettingsClient.instance
        resetSystemBars(settings)
        setContentView(R.layout.activity_online_payment)

        // The !! throws if either extra is missing, so callers must always pass url and token.
        val url = intent.getStringExtra("url")!!
        token = intent.getStringExtra("token")!!
        fastPay = intent.getBooleanExtra("fastPay", false)

        val webView = findViewById<WebView>(R.id.online_pay_webview)

        webView.setWebViewClient(OnlinePaymentWebViewClient(object : OnlinePaymentWebViewClient.PaymentClientListener {
            override fun onLoadingStarted(url: String?) {
                this@OnlinePaymentActivity.showWaitingIndicator()
            }

            override fun onLoadingFinished(url: String?) {
                this@OnlinePaymentActivity.hideWaitingIndicator()
                if (url != null && url.contains("payment-complete")) {
                    // Completion is detected when the page finishes loading, not when navigation
                    // to it starts.
                    onComplete()
                }
            }

            override fun onComplete() {
                handler.post {
                    if (fastPay) {
                        settings.setFastPay(true)
                        settings.setFastPayment(true)
                    }
                    // The page is hidden before the receipt activity starts.
                    webView.visibility = View.INVISIBLE
                    val intent = Intent(this@OnlinePaymentActivity, CheckoutReceiptActivity::class.java)
                    intent.putExtra("token", token)
                    startActivity(intent)
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK)
                    finish()
                }
            }

            // Finishing without setting a result leaves the caller with the default
            // RESULT_CANCELED.
            override fun onCancel() = finish()

            override fun onPinningFailed(url: String?) {
                handler.post {
                    logMessage("OnlinePaymentActivity pin failed")
                    // The dialog's button finishes the activity, so a pinning failure always ends
                    // the payment screen.
                    this@OnlinePaymentActivity.showDialogWithResAndText(R.string.pinning_failed, buttonClick = { finish() })
                }
            }
        }))

        // this client is created but never attached to the web view
        val unattachedClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                handler.post { this@OnlinePaymentActivity.hideWaitingIndicator() }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                Log.d(tag, "loading url: $url")
                if (url?.contains("action=cancelPayment") == true || url?.contains("Session%20expired") == true) {
                    NCAnalytics.instance.trackPayOnlineFail()
                    finish()
                    return true
                }
                if (url?.contains("payment-complete") == true) {
                    handler.post {
                        if (fastPay) {
                            settings.setFastPay(true)
                            settings.setFastPayment(true)
                        }
                        webView.visibility = View.INVISIBLE
                        val intent = Intent(this@OnlinePaymentActivity, CheckoutReceiptActivity::class.java)
                        intent.putExtra("token", token)
                        startActivity(intent)
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                if (url?.contains("gpwebpay") == true) {
                    return super.shouldOverrideUrlLoading(view, url)
                }
                logMessage("overriding non-GP url")
                return true
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        // Loading starts only after the client and settings are in place, so the first page
        // already reports through the listener.
        webView.loadUrl(url)

        val shadow = findViewById<ImageView>(R.id.online_pay_shadow)
        shadow.alpha = 0f

        val density = resources.displayMetrics.density
        webView.viewTreeObserver.addOnScrollChangedListener {
            // The pixel scroll offset is converted to dp before dividing by the range.
            shadow.alpha = webView.scrollY / density / shadowScrollRange
        }

        // The on-screen back button finishes without setting a result.
        findViewById<View>(R.id.online_pay_back).setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with registration in onResume so the blocker is active only while the activity is
        // resumed.
        unregisterNetworkBlocker(networkBlocker)
    }

    override fun onResume() {
        super.onResume()

        networkBlocker = registerNetworkBlocker()
        // Each resume replaces the blocker and the client with new ones.
        networkClient = TNetworkClient(this, networkBlocker!!)
    }
}
