/*
 * Shows the receipt for a just-completed online payment by polling the server for its URL and
 * loading that URL in a WebView. Each resume registers a network blocker, builds a TNetworkClient
 * from it and, unless a receipt has already loaded, starts a once-per-second poll with the token
 * from the intent. A successful answer stops the poll, sets loaded and loads the URL with its
 * scheme forced to https; an error stops the poll and offers a retry dialog. Pausing unregisters
 * the blocker and cancels the timer, and going back opens the application's start screen instead
 * of the previous one.
 */
package org.rennodor.scanshop.receipts

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.logMessage
import java.util.Timer
import java.util.TimerTask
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
import org.rennodor.scanshop.util.toastFromResource

class CheckoutReceiptActivity : NCBaseActivity() {
    /**
     * Set from the required "token" extra in onCreate and sent with every getReceiptUrl poll.
     */
    private var token: String = ""
    /**
     * Becomes true after the first successful poll, so onResume does not start polling again for a
     * receipt already shown.
     */
    private var loaded = false
    private var webView: WebView? = null
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null
    /**
     * A cancelled java.util.Timer cannot take new tasks, so awaitReceipt creates a fresh one each
     * time it starts polling.
     */
    private var timer: Timer? = null
    private lateinit var settings: TSettingsClient

    /**
     * The task first runs after 1000 ms and then every 1000 ms until the timer is cancelled by
     * success, by an error or by onPause.
     */
    private fun awaitReceipt() {
        showWaitingIndicator()
        toastFromResource(R.string.loading_receipt)
        timer = Timer()

        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Poll only while the network blocker reports a connection
                if (networkBlocker?.connected == true) {
                    // When the success flag is false, nothing is cancelled, so the next tick
                    // simply asks again.
                    networkClient?.getReceiptUrl(
                        token,
                        { url, success ->
                            if (success) {
                                timer?.cancel()
                                loaded = true
                                webView?.loadUrl(url
                                    ?.replace("http://", "https://")
                                    .orEmpty())
                            }
                        },
                        { errorCode, cause ->
                            timer?.cancel()

                            this@CheckoutReceiptActivity.showDialogWithResAndText(
                                R.string.receipt_fetch_error,
                                buttonClick = { awaitReceipt() },
                                buttonTextResId = R.string.retry
                            )
                        })
                }
            }
        }, 1000, 1000)
    }

    private fun returnToStart() {
        // The argument is true when no non-empty clubcards are stored, letting the application
        // pick the start screen for that case.
        val activityClass = (application as? NCISSApplication)
            ?.getStartActivityClass(settings.nonEmptyClubcards.isEmpty())

        startActivity(Intent(this, activityClass))

        // Finishing keeps the receipt screen out of the back stack once the start screen is open.
        finish()
    }

    private fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        returnToStart()
    }

    override fun onBackPressed() {
        returnToStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NCAnalytics.instance.trackPayOnlineSuccess()
        settings = TSettingsClient.instance
        resetSystemBars(settings)
        setContentView(R.layout.activity_checkout_receipt)

        // The "token" extra is required; if it is missing, the !! throws and the screen never
        // opens.
        token = intent.getStringExtra("token")!!

        webView = findViewById(R.id.receipt_webview)

        // Page load start and finish toggle the waiting indicator on the UI thread, and a pinning
        // failure logs and shows a dialog whose button closes the screen.
        webView?.webViewClient = ReceiptWebViewClient(object : SecureWebViewClient.SecureClientListener {
            override fun onLoadingStarted(url: String?) {
                runOnUiThread { this@CheckoutReceiptActivity.showWaitingIndicator() }
            }

            override fun onLoadingFinished(url: String?) {
                runOnUiThread { this@CheckoutReceiptActivity.hideWaitingIndicator() }
            }

            override fun onPinningFailed(domain: String?) {
                runOnUiThread {
                    logMessage("CheckoutReceiptActivity pin failed")

                    this@CheckoutReceiptActivity.showDialogWithResAndText(R.string.pinning_failed, buttonClick = {
                        finish()
                    })
                }
            }
        })

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false

        findViewById<View>(R.id.receipt_back).setOnClickListener(::onBackClick)
    }

    override fun onPause() {
        super.onPause()

        unregisterNetworkBlocker(networkBlocker)
        timer?.cancel()
    }

    override fun onResume() {
        super.onResume()

        networkBlocker = registerNetworkBlocker()
        // The blocker and client are rebuilt on each resume because onPause has unregistered the
        // previous blocker.
        networkClient = TNetworkClient(this, networkBlocker!!)

        if (!loaded) {
            awaitReceipt()
        }
    }
}
