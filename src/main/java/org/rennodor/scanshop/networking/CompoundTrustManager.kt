package org.rennodor.scanshop.networking

import form.ncore.runtime.logVerbose

import java.security.Principal
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * CompoundTrustManager
 * ------------
 * CompoundTrustManager is an implementation of X509TrustManager that accepts a certificate chain as soon as one of the given X509TrustManagers accepts it.
 * To use CompoundTrustManager, pass a collection of existing X509TrustManagers in its constructor.
 *
 * @param trustManagers - A collection of X509TrustManagers for the CompoundTrustManager to observe.
 */
class CompoundTrustManager(trustManagers: Collection<X509TrustManager>) : X509TrustManager {

    /**
     * The collection of X509TrustManagers which CompoundTrustManager should observe.
     */
    private val trustManagers: Collection<X509TrustManager> = trustManagers

    /**
     * Helper override of X509TrustManager, which checks the client's identity.
     * @param arrayOfX509Certificates - The client's certificate chain
     * @param type - Authentication type
     * @exception CertificateException - If none of the trust managers accepts the client's certificate chain.
     */
    override fun checkClientTrusted(arrayOfX509Certificates: Array<out X509Certificate>?, type: String?) {
        // Holds the failure from the last trust manager tried. It is rethrown if no trust manager
        // accepts the chain.
        var lastException: CertificateException? = null
        for (tm: X509TrustManager in trustManagers) {
            try {
                tm.checkClientTrusted(arrayOfX509Certificates, type)
                // Index 0 is the leaf certificate. getOrNull stops a null or empty chain from
                // throwing while this is logged.
                val serverPrincipal: Principal? = arrayOfX509Certificates?.getOrNull(0)?.subjectDN
                logVerbose("client certificate check passed: $serverPrincipal")
                // The first trust manager that accepts ends the check, and later ones are not
                // asked. The collection's iteration order decides which one is tried first.
                return
            } catch (e: CertificateException) {
                // A rejection only moves on to the next trust manager. Exceptions other than
                // CertificateException propagate at once.
                lastException = e
            }
        }

        // This is reached only after no trust manager accepted the chain.
        if (lastException != null) {
            logVerbose("none of the proviced TrustManagers verified the identity of the client")
            throw lastException
        }
    }
    /**
     * Helper override of X509TrustManager, which checks the server's identity.
     * @param arrayOfX509Certificates - A certificate chain, ordered from server's own certificate to the root CA's certificate
     * @param type - Authentication type
     * @exception CertificateException - If none of the trust managers accepts the server's certificate chain.
     */
    override fun checkServerTrusted(arrayOfX509Certificates: Array<out X509Certificate>?, type: String?) {
        // Uses the same first-accept rule as checkClientTrusted, applied to the server chain.
        var lastException: CertificateException? = null
        for (tm: X509TrustManager in trustManagers) {
            try {
                tm.checkServerTrusted(arrayOfX509Certificates, type)
                val serverPrincipal: Principal? = arrayOfX509Certificates?.getOrNull(0)?.subjectDN
                logVerbose("server certificate check passed: $serverPrincipal")
                return
            } catch (e: CertificateException) {
                lastException = e
            }
        }
        if (lastException != null) {
            // Logs every certificate of the rejected chain, with "***" lines between them.
            logVerbose("none of the proviced TrustManagers verified the identity of the server, certificates: ${arrayOfX509Certificates?.joinToString("\n***\n") { it.toString() }}")
            throw lastException
        }
    }

    /**
     * Does nothing, returns an empty array.
     * @return An empty array
     *
     * @suppress
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
