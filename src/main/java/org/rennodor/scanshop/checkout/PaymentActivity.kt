/*
 * Displays a cash code as a barcode and, while the screen is resumed, asks the server every five
 * seconds whether the payment for the intent's token is verified. onCreate reads the token and
 * shows the online-payment button when the intent allows it. onResume builds a fresh network
 * client, fetches the cash code if none is drawn yet and starts polling. onPause cancels the poll
 * and unregisters the network blocker. The cash code comes from the intent extra when present,
 * otherwise from the server, with a retry dialog on failure.
 */
package org.rennodor.scanshop.checkout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Timer
import java.util.TimerTask
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showBarcodeImage
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator

/**
 * Shows the cash code as a barcode for the till and polls the server until the payment is verified;
 * offers the online payment when the session allows it.
 */
class PaymentActivity : NCBaseActivity() {

    /**
     * Recreated on every resume and cancelled in onPause, because a cancelled java.util.Timer
     * cannot schedule new tasks.
     */
    internal var pollTimer: Timer? = null

    private lateinit var settings: TSettingsClient
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null
    private var token = ""
    private var barcodeView: ImageView? = null

    private val onlinePayment = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        IgnoreOnlinePaymentResultCallback(it.resultCode)
    }

    /**
     * Back sends the whole task to the background instead of leaving the payment screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance
        resetSystemBars(settings)
        setContentView(R.layout.activity_payment)

        // The token extra is required; a missing one throws here.
        token = intent.getStringExtra("token")!!
        barcodeView = findViewById(R.id.payment_barcode)

        val payOnlineButton = findViewById<View>(R.id.payment_pay_online)
        if (intent.getBooleanExtra("nc_online_payment", false)) {
            payOnlineButton.visibility = View.VISIBLE
            payOnlineButton.setOnClickListener { payOnline() }
        }
    }

    /** Takes the cash code from the payment transfer or asks the server for it, then draws it. */
    private fun resolveCashCode() {
        showWaitingIndicator()
        val transferredCode = intent.getStringExtra("nc_cash_code")
        // A code handed over in the intent is drawn without any server call.
        if (transferredCode != null) {
            showBarcodeImage(barcodeView!!, transferredCode) {}
        } else {
            // Uses the client built in onResume; the error path hides the waiting indicator before
            // offering a retry.
            networkClient?.getOfflinePaymentCode(token, { cashCode ->
                showBarcodeImage(barcodeView!!, cashCode) {}
            }, { _, _ ->
                hideWaitingIndicator()
                showDialogWithResAndText(R.string.showing_cashcode_failed,
                        buttonClick = RetryCashCodeAction(this),
                        buttonTextResId = R.string.retry)
            })
        }
    }

    internal fun runRefreshCashCode() {
        resolveCashCode()
    }

    internal fun runCompletePayment() {
        startActivity(Intent(this, PaymentCompleteActivity::class.java))
        finish()
    }

    /** Polls the server until the payment (at the till or online) is verified. */
    private fun setupTimer() {
        pollTimer = Timer()
        // First poll 5 s after resume, then every 5 s, on the timer's own thread; ticks are
        // skipped while the blocker reports no connection.
        pollTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (networkBlocker?.connected == true) {
                    networkClient?.isPaymentVerified(token,
                            PaymentVerifiedCallback(this@PaymentActivity),
                            PaymentErrorToastCallback(this@PaymentActivity))
                }
            }
        }, 5000, 5000)
    }

    private fun payOnline() {
        // The same fast-payment setting goes into the URL request and into the extras of the
        // online payment screen.
        val fastPayment = settings.getFastPayment()
        networkClient?.getOnlinePaymentUrl(token, fastPayment, { url ->
            onlinePayment.launch(Intent(this, OnlinePaymentActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("token", token)
                    .putExtra("fastPay", fastPayment))
        }, PaymentErrorToastCallback(this))
    }

    override fun onPause() {
        super.onPause()
        pollTimer?.cancel()
        pollTimer = null
        unregisterNetworkBlocker(networkBlocker)
    }

    override fun onResume() {
        super.onResume()
        networkBlocker = registerNetworkBlocker()
        networkClient = TNetworkClient(this, networkBlocker)

        // Fetches only when nothing is drawn yet, so resuming after a pause keeps the barcode
        // already shown; onCreate has already set barcodeView by now.
        if (barcodeView?.drawable == null) {
            resolveCashCode()
        }
        setupTimer()
    }
}
