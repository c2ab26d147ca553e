package org.rennodor.scanshop

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import form.ncore.runtime.findByRegionCode
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient

/**
 * Shows the licence agreement (EULA) of the region given in "nc_region" and records its acceptance.
 * Result: RESULT_OK when accepted, RESULT_CANCELED when declined or left with back ("nc_dialog_backbutton").
 */
class EulaActivity : NCBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)

        val region = findByRegionCode(intent.getStringExtra("nc_region") ?: "")
        val page = resources.openRawResource(TStaticConfiguration.getEulaResId(region)).use { String(it.readBytes()) }
        findViewById<WebView>(R.id.eula_webview).loadDataWithBaseURL("", page, "text/html", "UTF-8", null)

        findViewById<View>(R.id.eula_accept).setOnClickListener {
            TSettingsClient.acceptEula(region.region)
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.eula_decline).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        // back leaves (cancelled) only when the caller allows it
        if (intent.getBooleanExtra("nc_dialog_backbutton", false)) {
            super.onBackPressed()
        }
    }
}
