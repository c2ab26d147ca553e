/*
 * Application class that sets up settings at process start and routes saved instance state through
 * Bridge into StateSaver; NCBaseActivity relies on this for saving and restoring. It also names
 * the screen that activities return to as their root.
 */
package org.rennodor.scanshop

import android.os.Bundle
import android.os.Handler
import androidx.multidex.MultiDexApplication
import com.evernote.android.state.StateSaver
import com.livefront.bridge.Bridge
import com.livefront.bridge.SavedStateHandler
import form.ncore.runtime.NCISSApplication
import org.rennodor.scanshop.settings.SettingsSetup

open class NCBaseApplication : MultiDexApplication(), NCISSApplication {
    private val handler: Handler = Handler()

    override fun onCreate() {
        super.onCreate()

        // Application.onCreate runs before any activity is created, so this setup is done before
        // NCBaseActivity.onCreate reads settings.
        SettingsSetup.instance.setup(this)

        Bridge.initialize(applicationContext, object : SavedStateHandler {
            override fun saveInstanceState(target: Any, state: Bundle) {
                StateSaver.saveInstanceState(target, state)
            }

            override fun restoreInstanceState(target: Any, state: Bundle?) {
                StateSaver.restoreInstanceState(target, state)
            }
        })
    }

    /**
     * True gives FirstStartActivity and false gives StartShoppingActivity; moveToRootActivity
     * passes true.
     */
    override fun getStartActivityClass(noClubcard: Boolean): Class<*> =
        if (noClubcard) FirstStartActivity::class.java else StartShoppingActivity::class.java
}
