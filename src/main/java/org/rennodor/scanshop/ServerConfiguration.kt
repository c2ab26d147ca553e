/*
 * Forwards server lookups to TStaticConfiguration.serverConfiguration and adds two small helpers
 * for maps and optional strings.
 */
package org.rennodor.scanshop

object ServerConfiguration {
    fun findServerConfigurationByCode(code: String) =
        TStaticConfiguration.serverConfiguration.findServerConfigurationByCode(code)

    fun findServerConfigurationByName(name: String) =
        TStaticConfiguration.serverConfiguration.findServerConfigurationByName(name)

    fun getDefaultServerCode() = TStaticConfiguration.serverConfiguration.getDefaultServerCode()
    fun getServerUrl() = TStaticConfiguration.serverConfiguration.getServerUrl()
}

/**
 * Swaps keys and values; when values repeat, the key iterated last wins, so {a=1, b=1} gives
 * {1=b}.
 */
fun <K, V> Map<out K, V>.invertMap(): Map<V, K> {
    val ret = HashMap<V, K>()
    for (entry in this) {
        ret[entry.value] = entry.key
    }
    return ret
}

/**
 * Returns "" for null or for the default, otherwise the formatted string; with default "0", the
 * input "5" yields formatter("5").
 */
fun String?.formatIfNotDefault(default: String, formatter: (s: String) -> String): String =
    if (this != null && this != default) formatter(this) else ""
