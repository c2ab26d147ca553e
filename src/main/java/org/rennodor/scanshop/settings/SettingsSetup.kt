package org.rennodor.scanshop.settings

import android.content.Context

object SettingsSetup {
    fun setup(context: Context) {
        TSettingsClient.instance.initPreferences(context)
    }
}
