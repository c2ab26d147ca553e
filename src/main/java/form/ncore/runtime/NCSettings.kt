package form.ncore.runtime

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * [NCSettings] odpowiada za obsługę ustawień aplikacji zapisanych w SharedPreferences.
 *
 */
open class NCSettings {
    /**
     * This is set only by initPreferences. Every getter and setter throws until that has run.
     */
    protected lateinit var preferences: SharedPreferences

    /**
     * SharedPreferences zwraca nam łańcuch.
     */
    val serverUrl get() =  preferences.getString("serverUrl", "") ?: ""

    /**
     * Zapisuje nową wartość pod serverUrl
     */
    fun setServerUrl(value: String) {
        // apply() persists asynchronously, but later reads see the new value at once.
        preferences.edit().putString("serverUrl", value).apply()
    }

    private val languageKey: String = "language"
    /**
     * SharedPreferences zwraca nam łańcuch.
     *
     * @return Wartość języka wraz z domyślnym "unset".
     */
    val language get() = preferences.getString(languageKey, "unset") ?: ""

    open fun initPreferences(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    companion object {}

}
