/*
 * Keeps an in-memory map in front of SecurePreferences, with all access synchronized on that map.
 * Reads fill the map on a miss, and writes go to storage first and then to the map.
 */
package org.rennodor.scanshop.settings

import de.adorsys.android.securestoragelibrary.SecurePreferences

object CachedSecurePreferences {

    private val cache = HashMap<String, Any>()

    fun getString(key: String, defValue: String): String {
        synchronized(cache) {
            // A hit needs a cached value of the requested type; a key cached as a Boolean falls
            // through to storage and is replaced by the String that is read.
            cache[key].let { value ->
                return if (value is String)
                    value
                else {
                    (SecurePreferences.getStringValue(key, defValue) ?: defValue).also {
                        cache[key] = it
                    }
                }
            }
        }
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        synchronized(cache) {
            cache[key].let { value ->
                return if (value is Boolean)
                    value
                else {
                    SecurePreferences.getBooleanValue(key, defValue).also {
                        cache[key] = it
                    }
                }
            }
        }
    }

    fun putString(key: String, value: String) {
        synchronized(cache) {
            SecurePreferences.setValue(key, value)
            cache[key] = value
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        synchronized(cache) {
            SecurePreferences.setValue(key, value)
            cache[key] = value
        }
    }

    fun remove(key: String) {
        synchronized(cache) {
            cache.remove(key)
            SecurePreferences.removeValue(key)
        }
    }
}
