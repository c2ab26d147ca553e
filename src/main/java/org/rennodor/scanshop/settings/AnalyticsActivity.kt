/*
 * Asks the user to opt into data collection. A WebView shows the raw analytics text, read off the
 * UI thread, and any link in it opens PrivacyPolicyActivity instead of navigating. Accept or
 * decline stores the choice in the settings client, switches NCAnalytics to match and leaves
 * through onBackPressed; close leaves without changing either.
 */
package org.rennodor.scanshop.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableBoolean
import form.ncore.runtime.NCAnalytics
import java.io.IOException
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.databinding.ActivityAnalyticsBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.LoadingWebViewClient
import org.rennodor.scanshop.util.resetSystemBars

class AnalyticsActivity: NCBaseActivity() {

    companion object {
    }

    private lateinit var settings: TSettingsClient

    private fun loadAnalyticsPage(webView: WebView) {
        Thread { loadAnalyticsText(webView) }.start()
    }

    /**
     * Unlike the about pages, the UI post sits inside the try, so a failed read shows nothing at
     * all.
     */
    private fun loadAnalyticsText(webView: WebView) {
        var pageString = ""
        try {
            resources.openRawResource(R.raw.analytics).use {
                val mybuffer = ByteArray(it.available())
                it.read(mybuffer)
                val text = String(mybuffer)
                // The trailing breaks add blank space below the text.
                pageString = text + "<br><br><br>"
            }
            runOnUiThread {
                showAnalyticsText(webView, pageString)
            }
        } catch (e: IOException) {
            // Data load fails silently.
            e.printStackTrace()
        }
    }

    private fun showAnalyticsText(webView: WebView, pageString: String) {
        webView.loadDataWithBaseURL("", pageString, "text/html", "UTF-8", null)
    }

    private fun updateShadowOnScroll(webView: WebView, density: Float, shadowView: ImageView) {
        // Same 40 dp fade ramp as the about pages: scrollY 60 at density 3.0 gives 60 / 3 / 40 =
        // 0.5.
        shadowView.alpha = webView.scrollY / density / 40
    }

    private fun onAcceptClicked(v: View) {
        settings.setDataCollection(true)
        NCAnalytics.instance.enableAnalytics()
        onBackPressed()
    }

    private fun onDeclineClicked(v: View) {
        settings.setDataCollection(false)
        NCAnalytics.instance.disableAnalytics()
        onBackPressed()
    }

    private fun onCloseClicked(v: View) {
        onBackPressed()
    }

    private fun openPrivacyPolicy() {
        runOnUiThread {
            startPrivacyPolicyActivity()
        }
    }

    private fun startPrivacyPolicyActivity() {
        startActivity(Intent(this, PrivacyPolicyActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance

        resetSystemBars(settings)

        val binding = DataBindingUtil.setContentView<ActivityAnalyticsBinding>(this, R.layout.activity_analytics)
        // A null isEnabled counts as off for the bound toggle state.
        binding.setKeepOnSetting(ObservableBoolean(NCAnalytics.instance.isEnabled == true))

        val webView: WebView = findViewById(R.id.analytics_webview)
        webView.webViewClient = object : LoadingWebViewClient(this) {

            // Both overloads, the request-based one and the older string one, send every link to
            // the privacy policy and return true so that the WebView never loads the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView,
                                                  request: WebResourceRequest): Boolean {
                openPrivacyPolicy()
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                openPrivacyPolicy()
                return true
            }
        }
        // Started after the client is set, so link handling is in place before the page is loaded.
        loadAnalyticsPage(webView)

        val shadowView = findViewById<ImageView>(R.id.analytics_shadow)
        shadowView.alpha = 0.0f
        val density = resources.displayMetrics.density
        // density is read once and captured by the listener.
        webView.viewTreeObserver?.addOnScrollChangedListener { updateShadowOnScroll(webView, density, shadowView) }

        findViewById<View>(R.id.analytics_button_accept).setOnClickListener { onAcceptClicked(it) }
        findViewById<View>(R.id.analytics_button_decline).setOnClickListener { onDeclineClicked(it) }
        findViewById<View>(R.id.analytics_close).setOnClickListener { onCloseClicked(it) }
    }
}
