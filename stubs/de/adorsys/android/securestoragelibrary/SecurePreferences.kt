// Stand-in for de.adorsys.android:securestoragelibrary, which no registry serves: values are kept in
// the app's private preferences (no Keystore encryption).
package de.adorsys.android.securestoragelibrary

import android.content.Context
import android.content.SharedPreferences

object SecurePreferences {
    private val preferences: SharedPreferences
        get() = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
            .getSharedPreferences("SecureStorage", Context.MODE_PRIVATE)

    @JvmStatic
    fun setValue(key: String, value: String) = preferences.edit().putString(key, value).apply()

    @JvmStatic
    fun setValue(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    @JvmStatic
    fun getStringValue(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    @JvmStatic
    fun getBooleanValue(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    @JvmStatic
    fun removeValue(key: String) = preferences.edit().remove(key).apply()
}
