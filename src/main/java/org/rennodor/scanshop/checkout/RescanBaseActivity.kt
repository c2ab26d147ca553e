package org.rennodor.scanshop.checkout

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.evernote.android.state.State
import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logError
import form.ncore.runtime.logInfo
import java.util.Timer
import java.util.TimerTask
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.BarcodeUtils
import org.rennodor.scanshop.util.StringUtils
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

/**
 * Shows the rescan QR code and polls the server until the rescan is finished; then continues
 * either to the payment or to the result activity with the diff.
 */


abstract class RescanBaseActivity : NCBaseActivity() {


    /**
     * Displays the rescan QR code.
     */
    private var barcodeView: ImageView? = null

    /**
     * The generated QR code bitmap; recycled in onDestroy().
     */
    private var barcodeBitmap: Bitmap? = null

    /**
     * Polls the server every five seconds for the rescan result; cancelled in onPause().
     */
    private var timer: Timer? = null

    /**
     * We need the settings to compute the URL that is displayed to the user.
     */
    private lateinit var settings: TSettingsClient

    /**
     * The session token; encoded in the QR code and used to ask for the rescan result.
     */
    private lateinit var token: String

    /**
     * Token query built in onCreate().
     */
    private var rescanCode: String = ""

    /**
     * The exit code from the intent; passed on to the result activity.
     */
    private var exitCode: Long = 0

    /**
     * The scanned items; saved with the instance state and passed on to the result activity.
     */
    @State
    internal var shoppingItems: ArrayList<TItemViewModel>? = null

    /**
     * The current shopping session.
     */
    private var session: TSession? = null

    /**
     * We have to be able to display messages from the background thread that checks for updates; we
     * therefore use a simple handler pattern.
     */
    private val handler = Handler()

    /**
     * Tracks the network connection; registered in onResume() and unregistered in onPause().
     */
    private var networkBlocker: NetworkBlocker? = null

    /**
     * We need a network client to check for the rescan state on the server
     */
    private var networkClient: TNetworkClient? = null

    /**
     * Activity opened when the rescan reports a non-empty diff.
     */
    abstract val resultClass: Class<*>

    private val rescanUI: RescanUI = TStaticConfiguration.createRescanUI()

    /**
     * Back sends the task to the background instead of leaving the rescan screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Reads the data from the intent and asks the RescanUI implementation to initialize the views.
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance

        resetSystemBars(settings)

        setContentView(R.layout.activity_rescan)

        // The token is required; a missing extra throws here.
        token = intent.getStringExtra("token")!!

        // When recreated, use the storage path saved in onSaveInstanceState; on first start, read
        // the intent. A null value throws below.
        var serializedSession: String? = savedInstanceState?.getString("session")

        if (savedInstanceState == null) {
            serializedSession = intent.getStringExtra("session")
        }

        session = TSession.fromSerializable(serializedSession!!, filesDir, this)

        rescanCode = StringUtils.buildTokenQuery(
                token,
                settings.serverUrl,
                findByBranchId(session!!.branchId),
                session!!.currency)

        exitCode = intent.getLongExtra("exitCode", 0)

        // The key is removed after reading, so the exchange does not keep the list. A value that
        // is not an ArrayList leaves shoppingItems unchanged.
        intent.getStringExtra("shoppingItems")!!.let {
            val any = StaticDataExchange[it]
            StaticDataExchange.remove(it)
            any as? ArrayList<TItemViewModel> }?.let { shoppingItems = it }

        barcodeView = findViewById(R.id.rescan_barcode)

        @Suppress("UNCHECKED_CAST")
        val reasons = intent.getSerializableExtra("reasons") as ArrayList<RescanReason>

        findViewById<ListView>(R.id.rescan_reasons).adapter = ReasonArrayAdapter(this, reasons)

        rescanUI.handleRescan(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        session?.flush()
        barcodeBitmap?.recycle()
    }

    /**
     * Registers the network blocker, shows the QR code and starts polling for the rescan result.
     */

    public override fun onResume() {

        super.onResume()

        networkBlocker = registerNetworkBlocker()
        // The client depends on the blocker, so both are recreated on every resume.
        networkClient = TNetworkClient(this, networkBlocker!!)

        showRescanCode()

        // A cancelled Timer cannot be reused, so each resume needs a new one. The first check runs
        // after 5000 ms, then every 5000 ms.
        timer = Timer()

        // Every five seconds, check if the shopping cart is up-to-date and directly
        // jump to payment if everything is OK.

        timer?.scheduleAtFixedRate(object : TimerTask() {

            public override fun run() {

                // Skip this tick while offline; the next tick tries again.
                if (networkBlocker == null || networkBlocker?.connected == false) {
                    return
                }

                networkClient?.askForRescanResult(token,
                        { finished, diffItems, cancelled, _ ->

                            logInfo("rescan finished? "+finished+" cancelled? "+cancelled)

                            // Unfinished results keep the timer polling.
                            if (finished) {

                                // Stop polling first so a later tick cannot start a second
                                // transition.
                                timer?.cancel()

                                session?.flush()

                                if (cancelled) {

                                    // The callback runs off the UI thread, so the dialog is posted
                                    // to the handler.
                                    handler.post {
                                        timer?.cancel()
                                        this@RescanBaseActivity.showDialogWithResAndText(
                                                R.string.rescan_cancel_shopping,
                                                buttonClick = {
                                                    val application = this@RescanBaseActivity.application
                                                    var intentClazz: Class<*>? = null
                                                    if(application is NCISSApplication) {
                                                        // The argument is true when there are no non-empty
                                                        // club cards.
                                                        intentClazz =
                                                                application.getStartActivityClass(settings.nonEmptyClubcards.isEmpty())
                                                    }
                                                    val intent = Intent(this@RescanBaseActivity, intentClazz)
                                                    startActivity(intent)
                                                }
                                        )

                                    }

                                    // The session file is deleted at once, not when the dialog is
                                    // dismissed.
                                    session?.storageFile?.delete()

                                } else {

                                    // A null or empty diff means the cart matched and goes to
                                    // payment; any diff goes to resultClass.
                                    val intent = if (diffItems != null && diffItems.isNotEmpty()) {

                                        for (item in diffItems) {
                                            logInfo(item.id + " " + item.amount)
                                        }

                                        logInfo("rescan finished with diff")

                                        Intent(this@RescanBaseActivity, resultClass).apply {
                                            putExtra("session", session?.storagePath)
                                            putExtra("exitCode", exitCode)
                                            // Objects travel by key; the receiving activity has to
                                            // read and remove them, as onCreate here does.
                                            putExtra("shoppingItems", StaticDataExchange.put(shoppingItems))
                                            putExtra("afterRescan", true)
                                            putExtra("diff", StaticDataExchange.put(diffItems))
                                        }

                                    } else {

                                        logInfo("rescan finished ok")

                                        // The extras read the session before the file is deleted
                                        // in also.
                                        Intent(this@RescanBaseActivity, PaymentActivity::class.java).apply {
                                            putExtra("nc_online_payment", session?.onlinePayment?:false)
                                            putExtra("token", token)
                                            putExtra("nc_region", findByBranchId(session!!.branchId).region)
                                        }.also { session?.storageFile?.delete() }
                                    }

                                    startActivity(intent)

                                    // Finishing keeps back navigation from returning to this
                                    // screen.
                                    finish()

                                }
                            }
                        }, { _, _ ->
                    this@RescanBaseActivity.toastFromResource(R.string.could_not_connect)
                })

            }
        }, 5000, 5000)

    }

    private fun showRescanCode() {

        // Only generate when no image is shown yet, so later resumes reuse the code.
        if (barcodeView != null && barcodeView?.drawable == null) {
            showWaitingIndicator()
            // QR generation runs off the UI thread; results come back through the handler.
            Thread { generateBarcode(this@RescanBaseActivity)}.start()
        }

    }

    public override fun onPause() {
        super.onPause()
        timer?.cancel()
        // Together with the timer cancel, this stops polling while the screen is not visible.
        unregisterNetworkBlocker(networkBlocker)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the storage path is saved; onCreate reloads the session from it.
        outState.putString("session", session?.storagePath)
    }

    companion object {

        /**
         * Shows the generated QR code and hides the waiting indicator; runs on the UI thread.
         */
        private fun displayBarcode(activity: RescanBaseActivity, barcode: Bitmap) {
            activity.barcodeView?.setImageBitmap(barcode)
            activity.barcodeView?.visibility = View.VISIBLE
            activity.hideWaitingIndicator()
        }

        /**
         * Generates the QR code on a background thread; on failure offers a retry.
         */
        private fun generateBarcode(activity: RescanBaseActivity) {
            try {
                val token = activity.token
                val settings = activity.settings
                val serverUrl = settings.serverUrl
                val region = findByBranchId(activity.session!!.branchId)
                val currency = activity.session!!.currency
                val barcode = BarcodeUtils.qrBitmapFromParts(token, serverUrl, region, currency)
                // Kept so onDestroy can recycle it.
                activity.barcodeBitmap = barcode
                activity.handler.post { displayBarcode(activity, barcode) }
            } catch (ex: Exception) {
                logError("failed to display rescan qr code", ex)
                activity.handler.post {
                    activity.hideWaitingIndicator()
                    // Retry calls showRescanCode again; the view still has no drawable, so
                    // generation restarts.
                    activity.showDialogWithResAndText(R.string.showing_rescan_code_failed,
                            buttonClick = { activity.showRescanCode() },
                            buttonTextResId = R.string.retry)
                }
            }
        }

    }

}
