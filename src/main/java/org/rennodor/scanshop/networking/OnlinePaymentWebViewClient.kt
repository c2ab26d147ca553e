/*
 * WebView client for online payment pages: it gives the base class the payment SSL context from
 * TTrustKitSetup, which is used for pinned requests. When a URL carries the cancel action or the
 * encoded expired-session text, it tells the listener to cancel.
 */
package org.rennodor.scanshop.networking

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView

import form.ncore.runtime.logVerbose

import javax.net.ssl.SSLContext

class OnlinePaymentWebViewClient(private val listener: PaymentClientListener) : SecureWebViewClient(listener) {

    interface PaymentClientListener : SecureClientListener {
        fun onCancel()
        fun onComplete()
    }

    override val sslContext: SSLContext = TTrustKitSetup.getOnlinePaymentSSLContext()

    @SuppressLint("NewApi")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?)
            : Boolean {
        val uri = request?.url?.toString()
        // The request-based overload hands the URL string to the string overload, so both
        // callbacks go through the same checks.
        return shouldOverrideUrlLoading(view, uri)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, uri: String?): Boolean {
        logVerbose("loading url: $uri")
        // Returning true stops the WebView from loading the URL. For example, a URL containing
        // "action=cancelPayment" triggers onCancel and is never loaded.
        if (uri?.contains("action=cancelPayment") == true || uri?.contains("Session%20expired") == true) {
            listener.onCancel()
            return true
        } else if (uri?.contains("payment-complete") == true) {
        }
        if (uri != null && !TTrustKitSetup.isOnlinePaymentPinnedUrl(uri)) {
            logVerbose("overriding unknown domain load $uri")
        }
        return super.shouldOverrideUrlLoading(view, uri)
    }
}
