/*
 * Supplies TLS contexts for API and payment connections and a Volley request queue whose HTTPS
 * sockets come from the API context. It also checks whether a URL's host matches or sits under one
 * of the listed domains, testing the union of both domain arrays.
 */
package org.rennodor.scanshop.networking

import android.content.Context
import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import form.ncore.runtime.logVerbose
import javax.net.ssl.SSLContext

object TTrustKitSetup {

    private const val GPWEBPAY_MAIN_DOMAIN = "3dsecure.gpwebpay.com"
    private const val GPWEBPAY_TEST_DOMAIN = "test.3dsecure.gpwebpay.com"
    private const val MASTERPASS_MAIN_DOMAIN = "masterpass.com"
    private const val MASTERPASS_TEST_DOMAIN = "sandbox.masterpass.com"
    private const val SAYS_DOMAIN = "api.shopbackend.example"
    private const val SAYS_TEST_DOMAIN = "api-test.shopbackend.example"
    private const val M4_DOMAIN = "mobile.shopbackend.example"
    private val ONLINE_PAYMENT_PINNED_DOMAINS = arrayOf(GPWEBPAY_MAIN_DOMAIN, GPWEBPAY_TEST_DOMAIN, MASTERPASS_MAIN_DOMAIN, MASTERPASS_TEST_DOMAIN, M4_DOMAIN, SAYS_TEST_DOMAIN)
    private val API_PINNED_DOMAINS = arrayOf(SAYS_DOMAIN, SAYS_TEST_DOMAIN, M4_DOMAIN)

    /**
     * Concatenation keeps duplicates such as M4_DOMAIN and SAYS_TEST_DOMAIN, which makes no
     * difference to the any() lookup below.
     */
    private val TRUSTED_DOMAINS = ONLINE_PAYMENT_PINNED_DOMAINS + API_PINNED_DOMAINS

    private fun getSSLContext(pinnedDomains: Array<String>): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        // Null arguments make the context use the platform's default key managers, trust managers
        // and SecureRandom.
        sslContext.init(null, null, null)
        return sslContext
    }

    fun getApiSSLContext(): SSLContext {
        return getSSLContext(API_PINNED_DOMAINS)
    }

    fun getOnlinePaymentSSLContext(): SSLContext {
        return getSSLContext(ONLINE_PAYMENT_PINNED_DOMAINS)
    }

    fun getSecureRequestQueue(context: Context): RequestQueue {
        val sslContext = getApiSSLContext()
        val sslSocketFactory = sslContext.socketFactory
        // The null UrlRewriter leaves request URLs unchanged.
        return Volley.newRequestQueue(context, HurlStack(null, sslSocketFactory))
    }

    fun isOnlinePaymentPinnedUrl(url: String): Boolean {
        val isOnlinePaymentUl: Boolean
        val uriDomain = Uri.parse(url).host
        // A URL with no parseable host yields null here, which isSameOrSubdomain rejects.
        isOnlinePaymentUl = TRUSTED_DOMAINS.any { isSameOrSubdomain(uriDomain, it) }
        logVerbose("checking url for pinning, url: $url, domain: $uriDomain, verdict: $isOnlinePaymentUl")
        return isOnlinePaymentUl
    }

    private fun isSameOrSubdomain(host: String?, domain: String): Boolean {
        if (host == null) return false
        // The leading dot blocks partial-label matches: "pay.masterpass.com" matches
        // "masterpass.com", but "evilmasterpass.com" does not. Both comparisons are
        // case-sensitive.
        return host == domain || host.endsWith(".$domain")
    }
}
