/*
 * Starts AppCenter with both the Analytics and Crashes services for the given application and app
 * identifier.
 */
package form.ncore.runtime

import android.app.Application

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

object NCCrashManager {

    fun startCrashReporting(application: Application, appIdentifier: String, userTestFlight: Boolean) {
        try {
            AppCenter.start(
                application,
                appIdentifier,
                Analytics::class.java,
                Crashes::class.java
            )
        }
        catch (ex: Exception) {
            // Any exception from AppCenter.start is logged and swallowed, so the app keeps running
            // without reporting.
            logError("Register crash listener error", ex)
        }
    }
}
