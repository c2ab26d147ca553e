/*
 * Abstract WebView client that passes page start and finish events to a listener. For URLs that
 * TTrustKitSetup reports as pinned, it fetches the resource itself over an HttpsURLConnection that
 * uses the subclass's sslContext, and gives the response stream to the WebView. Returning null for
 * any other URL lets the WebView load it normally. A failed TLS handshake is reported through
 * onPinningFailed.
 */
package org.rennodor.scanshop.networking

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import form.ncore.runtime.logVerbose

import java.net.URL
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException

abstract class SecureWebViewClient(private val listener: SecureClientListener) : WebViewClient() {
    /**
     * Subclasses supply this context; its socket factory is set on every intercepted HTTPS
     * connection.
     */
    abstract val sslContext: SSLContext

    interface SecureClientListener {
        fun onLoadingStarted(url: String?)
        fun onLoadingFinished(url: String?)
        fun onPinningFailed(url: String?)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        listener.onLoadingFinished(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        listener.onLoadingStarted(url)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(view: WebView, interceptedRequest: WebResourceRequest): WebResourceResponse? {
        val url = interceptedRequest.url.toString()
        if (TTrustKitSetup.isOnlinePaymentPinnedUrl(url)) {
            // This overload forwards the page's request headers, whereas the URL-only overload
            // below sends the request with an empty header map.
            return processRequest(interceptedRequest.url, interceptedRequest.requestHeaders)
        }
        return null
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        if (TTrustKitSetup.isOnlinePaymentPinnedUrl(url)) {
            return processRequest(uri)
        }
        return null
    }

    private fun processRequest(
        uri: Uri,
        headers: Map<String, String> = HashMap()
    ): WebResourceResponse? {
        logVerbose("GET: $uri")
        try {
            val c = URL(uri.toString()).openConnection()
            // A non-HTTPS URL yields another connection type, so conn is null and the header loop
            // does nothing.
            val conn = if (c is HttpsURLConnection) c else null

            for ((key, value) in headers) {
                conn?.setRequestProperty(key, value)
            }

            conn ?: run {
                logVerbose("not a HttpsURLConnection => not https, not intercepting")
                return null
            }

            // The factory has to be set before the connection opens; reading inputStream on the
            // next line connects and performs the handshake, which is where a pinning failure
            // throws.
            conn.sslSocketFactory = sslContext.socketFactory

            val input = conn.inputStream

            var mimetype = conn.contentType
            val encoding = conn.contentEncoding

            // Parameters are stripped from the content type, so "text/html; charset=UTF-8" becomes
            // "text/html".
            if (mimetype?.contains(";") == true) {
                mimetype = mimetype.split(";")[0].trim()
            }
            // A missing content type produces an empty response rather than null, so the WebView
            // does not fetch the resource itself.
            mimetype ?: run {
                logVerbose("parsing mimetype failed, empty response")
                return WebResourceResponse(null, null, null)
            }

            logVerbose("mimetype: $mimetype")
            // the page is served to the WebView from the pinned connection
            return WebResourceResponse(mimetype, encoding, input)
        } catch (e: SSLHandshakeException) {
            logVerbose("pinning prevented loading, overriding response")
            logVerbose(e.localizedMessage)
            // The listener receives the full URL whose handshake failed.
            listener.onPinningFailed(uri.toString())
        } catch (e: Exception) {
            logVerbose(e.localizedMessage)
        }
        // After any exception an empty response is returned, so the resource is never loaded by
        // the WebView over its own connection.
        return WebResourceResponse(null, null, null)
    }


}
