/*
 * Shows a static about screen. onCreate applies system bar styling from the shared settings
 * client, inflates the layout and wires a back control that just finishes the activity.
 */
package org.rennodor.scanshop.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.resetSystemBars

class AboutActivity: NCBaseActivity() {

    private var settingsClient: TSettingsClient? = null

    private fun onBackClicked(v: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsClient = TSettingsClient.instance

        resetSystemBars(settingsClient!!)

        // Turned on before setContentView so that it applies when the layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_about)

        findViewById<View>(R.id.about_back_clickbox).setOnClickListener { onBackClicked(it) }
    }
}
