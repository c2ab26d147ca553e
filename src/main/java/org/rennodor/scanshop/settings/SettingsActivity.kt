/*
 * Settings screen host. It sets up the system bars and the layout, wires the back control to
 * finish, and shows the app label with the version name. It also watches the default shared
 * preferences so that a change to the language key restarts the activity. Results that carry the
 * clubcard log extra are passed on as this activity's own result.
 */
package org.rennodor.scanshop.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.restartActivity

class SettingsActivity : NCBaseActivity() {
    private lateinit var preferences: SharedPreferences

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. On a language
     * change, the activity restarts and the listener unregisters itself, so it reacts at most once
     * per instance.
     */
    private val listener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override
        fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            if (key == "language") {
                restartActivity(false)
                this@SettingsActivity.preferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only data that has nc_clubcard_log_result is forwarded, and always as RESULT_OK,
        // whatever resultCode was.
        if (data?.hasExtra("nc_clubcard_log_result") == true) setResult(Activity.RESULT_OK, data)
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // settingsClient is declared further down but is initialised at construction, so it is
        // already set when onCreate runs.
        resetSystemBars(settingsClient)
        // Set before the layout is inflated so that vector drawables in it can be loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.settings_back_clickbox).setOnClickListener(backClickListener())

        val jar = packageManager
        val packageInfo = jar.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName
        val appLabel = jar.getApplicationLabel(packageInfo.applicationInfo)
        findViewById<TextView>(R.id.settings_version_text).text = getString(R.string.version, appLabel, versionName)

        // preferences is lateinit and onDestroy uses it, so it must be assigned in onCreate.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override
    fun onDestroy() {
        super.onDestroy()
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun backClickListener() = View.OnClickListener { finish() }

    private val handler = Handler()
    private var settingsClient = TSettingsClient.instance

    companion object
}
