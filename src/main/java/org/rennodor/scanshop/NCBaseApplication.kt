package org.rennodor.scanshop

import android.os.Bundle
import android.os.Handler
import androidx.multidex.MultiDexApplication
import com.evernote.android.state.StateSaver
import com.livefront.bridge.Bridge
import com.livefront.bridge.SavedStateHandler
import org.rennodor.scanshop.settings.SettingsSetup

open class NCBaseApplication : MultiDexApplication() {
    private val handler: Handler = Handler()

    override fun onCreate() {
        super.onCreate()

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

}
