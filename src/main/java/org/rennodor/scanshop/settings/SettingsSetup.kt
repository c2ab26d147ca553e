/*
 * Entry point that initialises the shared settings client with a Context's preferences; instance
 * returns this object itself.
 */
package org.rennodor.scanshop.settings

import android.content.Context

object SettingsSetup {
    val instance get() = this
    fun setup(context: Context) {
        TSettingsClient.instance.initPreferences(context)
    }
}
