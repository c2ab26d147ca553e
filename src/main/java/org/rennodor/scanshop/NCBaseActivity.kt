/*
 * Base activity that ties each screen's lifecycle to device resources on scanner builds. When
 * BuildConfig.SCANNER is "zebra", onResume hides the system bars, registers a connection receiver
 * and a battery receiver, and takes a screen wake lock and a Wi-Fi lock. onPause undoes the
 * receivers and locks under the same check, so every resume is balanced by the next pause. A lost
 * connection sends the user back to the start screen that the application supplies. onCreate
 * records a settings key that hasSettingsChanged compares against later, and instance state is
 * saved and restored through Bridge.
 */
package org.rennodor.scanshop

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.livefront.bridge.Bridge
import form.ncore.runtime.ConnectionBroadcastReceiver
import form.ncore.runtime.ConnectionEventListener
import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.logDebug
import org.rennodor.scanshop.my.BuildConfig
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.killApp
import org.rennodor.scanshop.util.showMessage

@Suppress("MemberVisibilityCanBePrivate")
abstract class NCBaseActivity : AppCompatActivity() {
    /**
     * Created anew on each zebra resume and released on the following pause, together with
     * wifiLock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var connectionReceiver: ConnectionBroadcastReceiver? = null
    /**
     * Last battery percentage seen, so a warning level is reported once per crossing rather than
     * on every broadcast.
     */
    private var batteryLevel: Int = 0
    private var batteryReceiver: BroadcastReceiver? = null
    /**
     * Settings key captured in onCreate; hasSettingsChanged compares the current key with it.
     */
    private var settingsKey: String = ""


    /**
     * Callers pass the same condition they used for registering, so registration and
     * unregistration stay paired.
     */
    private fun unregisterBatteryReceiver(condition: Boolean) {
        if (condition && batteryReceiver != null) unregisterReceiver(batteryReceiver)
    }

    private fun unregisterConnectionReceiver(condition: Boolean) {
        if (condition && connectionReceiver != null) {
            logDebug("unregisterConnectionReceiever ${localClassName}")
            unregisterReceiver(connectionReceiver)
        }
    }

    private fun releaseWakeLocks(condition: Boolean) {
        if (!condition) return
        wakeLock?.release()
        wifiLock?.release()
    }

    /**
     * Hides the status and navigation bars and lets the layout draw beneath them; with the sticky
     * flag, a swipe shows the bars only briefly before they hide again.
     */
    private fun setImmersiveMode(condition: Boolean) {
        if (!condition) return

        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        decorView.systemUiVisibility = uiOptions
    }

    private fun registerBatteryReceiver(condition: Boolean) {
        if (!condition) return

        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                val level: Int = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
                val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
                // Only USB and AC power count as charging here.
                val isCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_AC
                // Warns only when not charging and the level has just changed to exactly 10 or 20.
                // For example, 21 then 20 warns once, and a repeated 20 stays silent because
                // batteryLevel already equals it; since batteryLevel starts at 0, a first
                // broadcast at 20 also warns.
                if (!isCharging && batteryLevel != level && (level == 10 || level == 20)) {
                    showMessage(getString(R.string.battery_warning, level))
                }
                batteryLevel = level
            }
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state straight away.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private fun registerConnectionReceiver(condition: Boolean) {
        if (!condition) return

        logDebug("registerConnectionReceiever ${localClassName}")

        val listener = object : ConnectionEventListener {
            override fun onConnected() {
                //dummy
            }

            override fun onDisconnected() {
                // Any disconnect returns to the application's start activity and finishes this
                // one.
                moveToRootActivity()
                if ("client" == "admin") {
                    killApp()
                }
            }
        }
        connectionReceiver = ConnectionBroadcastReceiver(listener)
        registerReceiver(
            connectionReceiver,
            IntentFilter(ConnectionBroadcastReceiver.getPistolAction())
        )
    }

    private fun acquireWakeLocks(condition: Boolean) {
        if (!condition) return

        // A new wake lock and a new Wi-Fi lock are created on each call, so the previous pair must
        // already have been released in onPause.
        val powerManager: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
            "My Tag"
        )
        wakeLock?.acquire()

        val wifiManager: WifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL,
            "WlanSilencerScanLock"
        )
        wifiLock?.acquire()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads back state written by onSaveInstanceState through the handler that
        // NCBaseApplication installs.
        Bridge.restoreInstanceState(this, savedInstanceState)

        settingsKey = TSettingsClient.instance.getSettingsKey()

        // fixed build-flavor comparison
        if (BuildConfig.SCANNER == "zebra") {
            NCAnalytics.instance.disableAnalytics()
        }
        // Volume keys adjust the media stream while this activity is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Keeps the display on for as long as this window is visible, depending on the user's
        // setting.
        if (TSettingsClient.instance.isScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        super.onPause()

        // Teardown repeats the zebra check used in onResume, so register/unregister and
        // acquire/release stay balanced.
        unregisterConnectionReceiver(BuildConfig.SCANNER == "zebra")
        releaseWakeLocks(BuildConfig.SCANNER == "zebra")
        unregisterBatteryReceiver(BuildConfig.SCANNER == "zebra")
    }

    override fun onResume() {
        super.onResume()

        setImmersiveMode(BuildConfig.SCANNER == "zebra" || "client" == "dispenser")
        registerConnectionReceiver(BuildConfig.SCANNER == "zebra")
        acquireWakeLocks(BuildConfig.SCANNER == "zebra")
        registerBatteryReceiver(BuildConfig.SCANNER == "zebra")
        // Reports each time the screen comes to the front, under the concrete subclass's class.
        NCAnalytics.instance.trackActivityOpened(this::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Bridge.saveInstanceState(this, outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the immersive flags whenever the window regains focus, because the system can
        // clear them while focus is elsewhere, for example after a dialog closes.
        if (hasFocus) {
            setImmersiveMode(BuildConfig.SCANNER == "zebra")
        }
    }

    // true if this app's process is running in the foreground
    @Suppress("DEPRECATION")
    fun isAppInForeground(): Boolean {
        val activityManager: ActivityManager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground.
        val processes = activityManager.runningAppProcesses ?: return false
        for (info: ActivityManager.RunningAppProcessInfo in processes) {
            if (info.processName == this.packageName && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false
    }

    fun hasSettingsChanged(): Boolean {
        val newKey = TSettingsClient.instance.getSettingsKey()
        android.util.Log.d("Local", "${settingsKey}, ${newKey}")
        // True once the settings key differs from the one stored at onCreate.
        return newKey != settingsKey
    }

    protected open fun moveToRootActivity() {
        logDebug("moveToRootActivity ${localClassName}")
        // Passing true selects the start screen without a club card. If the application does not
        // implement NCISSApplication, cls is null and nothing happens.
        val cls = (application as? NCISSApplication)?.getStartActivityClass(true)
        cls?.let {
            val intent = Intent(this, it)
            startActivity(intent)
            finish()
        }
    }
}
