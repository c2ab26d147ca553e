/*
 * Supplies SecureWebViewClient with the SSL context from TTrustKitSetup.getApiSSLContext, obtained
 * once per client instance.
 */
package org.rennodor.scanshop.receipts

import javax.net.ssl.SSLContext
import org.rennodor.scanshop.networking.SecureWebViewClient
import org.rennodor.scanshop.networking.TTrustKitSetup

class ReceiptWebViewClient(listener: SecureWebViewClient.SecureClientListener) : SecureWebViewClient(listener) {
    override val sslContext: SSLContext = TTrustKitSetup.getApiSSLContext()
}
