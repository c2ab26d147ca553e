package org.rennodor.scanshop

/**
 * Specific configuration for Malaysian servers.
 */
class MalaysiaServerConfiguration : LetterCodeServerConfiguration() {

    /** the system property scanshop.serverUrl points the app at another server, e.g. the replacement in stubs/ */
    private val defaultUrl = System.getProperty("scanshop.serverUrl") ?: "https://shop-server.example"
    /**
     * Default code "K" resolves to fallbackUrl in serverMap.
     */
    private val letterCode = "K"

    /**
     * Server URLs by letter code.
     */
    override val serverMap = hashMapOf(
            Pair("K", fallbackUrl),
            Pair("O", "http://172.30.150.72")
    )

    private val internalUrl = "http://172.30.150.72"

    override val defaultCode: String
        get() = letterCode

    /**
     * Reads defaultUrl, which is declared above serverMap and so is already set when the "K" entry
     * is built.
     */
    override val fallbackUrl: String
        get() = defaultUrl
}
