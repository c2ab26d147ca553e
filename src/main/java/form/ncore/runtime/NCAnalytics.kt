/*
 * Sends app events to AppCenter Analytics through one singleton. Each track method builds an
 * optional string-to-string property map and calls Analytics.trackEvent. Booleans are converted
 * with toString, so values arrive as "true" or "false". enableAnalytics and disableAnalytics
 * toggle collection, and isEnabled reads the current state.
 */
package form.ncore.runtime

import com.microsoft.appcenter.analytics.Analytics

import java.util.ArrayList
import java.util.HashMap

/**
 * [NCAnalytics] jest singletonem odpowiedzialnym za obsługę raportowania do AppCenter
 *
 */
object NCAnalytics {
    val instance get() = this

    /**
     * Calls get() on the future returned by Analytics.isEnabled, so the caller waits for the
     * answer.
     */
    val isEnabled get() = Analytics.isEnabled().get()

    data class UserSettingsMetadata(
        val vibrate: Boolean,
        val sound: Boolean,
        val deviceId: String,
        val clubcard: String,
        val fastPayment: Boolean
    )

    data class StartsessionMetadata(
        val branchId: String,
        val lat: Double,
        val lng: Double,
        val token: String,
        val currency: String,
        val onlinePayment: Boolean
    )

    /**
     * Emits two events per call, "session_start" first and then "start_settings". The resumed flag
     * is recorded in the session event.
     */
    fun trackSessionStart(settings: UserSettingsMetadata, sessionData: StartsessionMetadata, resumed: Boolean) {

        val userSettings = hashMapOf(
            "vibrate" to settings.vibrate.toString(),
            "sound" to settings.sound.toString(),
            "deviceId" to settings.deviceId,
            "fastPayment" to settings.fastPayment.toString()
        )

        val sessionDataMetadata = hashMapOf(
            "branchId" to sessionData.branchId,
            "token" to sessionData.token,
            "currency" to sessionData.currency,
            "onlinePayment" to sessionData.onlinePayment.toString(),
            "resumed" to resumed.toString()
        )

        Analytics.trackEvent("session_start", sessionDataMetadata)
        Analytics.trackEvent("start_settings", userSettings)
    }

    fun trackPayOnlineSuccess() =
        Analytics.trackEvent("pay_online_success")

    fun trackPayOnlineFail() =
        Analytics.trackEvent("pay_online_fail")

    fun trackPayOnlineStart() =
        Analytics.trackEvent("pay_online_start")

    /**
     * Joins the reasons with commas into one "rootReasons" property, so ["su", "busybox"] becomes
     * "su,busybox". An empty list gives an empty string.
     */
    fun trackRootDetected(reasons: ArrayList<String>) =
        Analytics.trackEvent("root_detected", hashMapOf("rootReasons" to reasons.joinToString(separator = ",")))

    /**
     * The event name is "Open " plus the simple class name, for example "Open MainActivity", and
     * the same name is stored under "activity".
     */
    fun <T> trackActivityOpened(clazz: Class<T>) {
        val map = HashMap<String, String>()
        map["activity"] = clazz.simpleName
        Analytics.trackEvent("Open " + clazz.simpleName, map)
        logDebug("resumed " + clazz.simpleName)
    }

    /**
     * Wyłącza zbieranie danych przez AppCenter Analytics
     *
     */
    fun disableAnalytics() {
        Analytics.setEnabled(false)
    }

    /**
     * Enables the app to share analytics data
     *
     */
    fun enableAnalytics() {
        Analytics.setEnabled(true)
    }

}
