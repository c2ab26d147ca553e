package org.rennodor.scanshop.checkout

import java.util.UUID

/**
 *
 * Passes objects between activities under a random key instead of putting them into the intent.
 *
 */
object StaticDataExchange {
    val instance get() = this

    private val dataMap = hashMapOf<String, Any?>()

    fun remove(key: String) {
        dataMap.remove(key)
    }

    /**
     * Each put returns a new random key; the entry stays until remove is called.
     */
    fun put(any: Any?): String {
        val uuid = UUID.randomUUID().toString()
        dataMap[uuid] = any
        return uuid
    }

    operator fun get(key: String): Any? {
        return dataMap[key]
    }

}
