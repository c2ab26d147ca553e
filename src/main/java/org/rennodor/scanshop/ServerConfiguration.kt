package org.rennodor.scanshop

object ServerConfiguration {
    fun findServerConfigurationByCode(code: String) =
        TStaticConfiguration.serverConfiguration.findServerConfigurationByCode(code)

    fun findServerConfigurationByName(name: String) =
        TStaticConfiguration.serverConfiguration.findServerConfigurationByName(name)

    fun getDefaultServerCode() = TStaticConfiguration.serverConfiguration.getDefaultServerCode()
    fun getServerUrl() = TStaticConfiguration.serverConfiguration.getServerUrl()
}
