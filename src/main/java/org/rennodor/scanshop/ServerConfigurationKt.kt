@file:JvmName("ServerConfigurationKt")

package org.rennodor.scanshop

fun <K, V> Map<out K, V>.invertMap(): Map<V, K> {
    val ret = HashMap<V, K>()
    for (entry in this) {
        ret[entry.value] = entry.key
    }
    return ret
}

fun String?.formatIfNotDefault(default: String, formatter: (s: String) -> String): String =
    if (this != null && this != default) formatter(this) else ""
