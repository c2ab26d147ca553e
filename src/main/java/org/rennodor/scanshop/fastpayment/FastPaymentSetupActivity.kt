/*
 * Hosts the fast payment setup flow: a data-bound layout driven by FastPaymentSetupViewModel, plus
 * a WebView that shows the payment page. The view model's url field feeds the WebView, its loading
 * flag toggles the waiting indicator, and its finished flag closes the activity. In the other
 * direction, the WebView client reports cancel, expiry and completion URLs back to the view model.
 * A network blocker is registered while the activity is in the foreground, and the first one is
 * given to the network client the view model uses.
 */
package org.rennodor.scanshop.fastpayment

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import com.evernote.android.state.State
import form.ncore.runtime.logVerbose
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.databinding.ActivityFastPaymentSetupBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator

class FastPaymentSetupActivity : NCBaseActivity() {
    @State
    var viewModel: FastPaymentSetupViewModel? = null

    private var networkBlocker: NetworkBlocker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityFastPaymentSetupBinding>(this, R.layout.activity_fast_payment_setup)
        // The @State view model can come back from saved state, and a new one is created only when
        // none was restored. init and the close callback are applied again either way because they
        // are not parceled.
        if (viewModel == null) {
            viewModel = FastPaymentSetupViewModel()
        }

        networkBlocker = registerNetworkBlocker()

        // initialize view model
        viewModel?.init(TNetworkClient(this, networkBlocker), TSettingsClient.instance)
        binding.viewModel = viewModel
        viewModel?.setCloseCallback {
            showDialogWithResAndText(R.string.fast_pay_activation)
        }

        // initialize webview
        val wv = findViewById<WebView>(R.id.fast_payment_webview)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val activity = this@FastPaymentSetupActivity
                activity.runOnUiThread {
                    // Every finished page hides the indicator here, without clearing the view
                    // model's loading flag.
                    activity.hideWaitingIndicator()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logVerbose("loading url: $url")
                // Cancel and expiry URLs are checked first, so a URL matching both groups finishes
                // without enabling fast payment. Returning true keeps the WebView from loading
                // that URL.
                if (url?.contains("action=cancelPayment") == true
                        || url?.contains("Session%20expired") == true ) {
                    logVerbose("payment finished or session expired, closing")
                    viewModel?.setPaymentComplete()
                    return true
                } else if (url?.contains("payment-complete") == true) {
                    logVerbose("payment complete")
                    viewModel?.setPaymentComplete(true)
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        wv.settings.javaScriptEnabled = true
        wv.settings.builtInZoomControls = true
        wv.settings.displayZoomControls = false

        // configure webview loading indicator
        viewModel?.loading?.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Shows or hides the waiting indicator to mirror each change of the loading flag.
                viewModel!!.loading.apply {
                    if (get()) {
                        this@FastPaymentSetupActivity.showWaitingIndicator()
                    } else {
                        this@FastPaymentSetupActivity.hideWaitingIndicator()
                    }
                }
            }
        })

        // add first URL
        if (viewModel?.url?.get() != null) {
            wv.loadUrl(viewModel!!.url.get()!!)
        }

        // add URL update callback
        viewModel?.url?.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Each url change, such as the one from the setup request, loads the new address.
                // The !! fails if url is ever set to null.
                wv.loadUrl(viewModel!!.url.get()!!)
            }
        })

        // finish activity when the payment flow is finished
        viewModel?.finished?.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (viewModel?.finished?.get() == true) {
                    finish()
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // The blocker is released on pause and cleared so that onResume registers a new one. On
        // first start onCreate has already registered it, so onResume skips registration.
        unregisterNetworkBlocker(networkBlocker)
        networkBlocker = null
    }

    override fun onResume() {
        super.onResume()
        if (networkBlocker == null) {
            networkBlocker = registerNetworkBlocker()
        }
    }
}
