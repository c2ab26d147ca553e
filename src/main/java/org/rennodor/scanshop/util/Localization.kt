/*
 * Switches an activity's language and relaunches the activity so the change shows. applyLocale
 * writes the chosen locale into the resources. localizeIfChanged acts only when the base activity
 * reports changed settings, then either restarts the activity or queues a recreate.
 */
package org.rennodor.scanshop.util

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import form.ncore.runtime.NCSettings
import java.util.Locale
import org.rennodor.scanshop.NCBaseActivity

/**
* Applies the language chosen in the settings, or the system language when it is unset,
* to this activity's resources.
*/
fun AppCompatActivity.applyLocale(settings: NCSettings) {
   val localeStr = settings.language

   // The literal "unset" selects the system locale instead of building a Locale from the stored
   // string.
   val locale = if (localeStr == "unset") {
       Log.d("Localization", "localizing to the default language - ${Locale.getDefault().displayLanguage}")
       Resources.getSystem().configuration.locale
   } else Locale(localeStr)

   Locale.setDefault(locale)

   val config = resources.configuration

   config.setLocale(locale)
   config.locale = locale

   resources.updateConfiguration(config, resources.displayMetrics)
   createConfigurationContext(config)
}

/**
 * Finishes the activity with no transition and, unless skipRestart is true, starts it again from
 * its own intent with the RECREATED extra set.
 */
fun AppCompatActivity.restartActivity(skipRestart: Boolean) {
   finish()
   overridePendingTransition(0,0)
   if (!skipRestart) {
       intent.putExtra(RECREATED_KEY, true)
       intent.extras


       startActivity(this.intent)
   }
   overridePendingTransition(0,0)
}

private const val RECREATED_KEY = "RECREATED"

fun AppCompatActivity.localizeIfChanged(activity: NCBaseActivity, handler: Handler, restartNow: Boolean = true, skipRestart: Boolean = false) {
   Log.d("Localization", "localizing ${activity.hasSettingsChanged()}")
   if (activity.hasSettingsChanged()) {

       if (restartNow) restartActivity(skipRestart)
       else handler.postAtFrontOfQueue {
           recreate()
       }
   }
}
