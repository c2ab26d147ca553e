package org.rennodor.scanshop

/**
 * Server addresses of the app: the selected one, the default one, and lookups by letter code or by URL.
 */
interface NCIServerConfiguration {
    /**
     * Returns the URL of the selected server.
     */
    fun getServerUrl(): String
    /** URL of this configuration's server */
    val serverCode: String
    fun toTransferCode(): String
    /**
     * The return type is non-null, so a lookup always yields some configuration.
     */
    fun findServerConfigurationByCode(code: String): NCIServerConfiguration
    fun findServerConfigurationByName(name: String): NCIServerConfiguration
    fun getDefaultServerCode(): String
}
