package org.rennodor.scanshop

/**
 * Specific configuration for Malaysian servers.
 */
class MalaysiaServerConfiguration : LetterCodeServerConfiguration() {

    private val url = "https://shop-server.example"
    private val letterCode = "K"

    /**
     * Server URLs by letter code.
     */
    private val serverMap = hashMapOf(
            Pair("K", getFallbackUrl()),
            Pair("O", "http://172.30.150.72")
    )

    private val internalUrl = "http://172.30.150.72"

    override fun getServerMap(): HashMap<String, String> {
        return serverMap
    }

    override fun getDefaultCode(): String {
        return letterCode
    }

    override fun getFallbackUrl(): String {
        return url
    }
}
