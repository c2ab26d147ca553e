package org.rennodor.scanshop.util

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Open so subclasses can add page handling; an override of either callback must call super, or the
 * waiting indicator stops following page loads.
 */
open class LoadingWebViewClient(
    private val activity: AppCompatActivity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The page has loaded, so the waiting indicator is hidden
        activity.runOnUiThread(::hideWaiting)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The page starts loading, so the waiting indicator is shown
        activity.runOnUiThread(::showWaiting)
    }

    private fun hideWaiting() {
        activity.hideWaitingIndicator()
    }

    private fun showWaiting() {
        activity.showWaitingIndicator()
    }
}
