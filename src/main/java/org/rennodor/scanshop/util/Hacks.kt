/*
 * On devices where the settings report MIUI and the API level is 21 or higher, clears the system
 * UI visibility and the translucent-status and bar-background window flags, then applies the
 * settings locale in every case.
 */
package org.rennodor.scanshop.util

import android.os.Build
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import org.rennodor.scanshop.settings.TSettingsClient

fun AppCompatActivity.resetSystemBars(settings: TSettingsClient) {
	if (settings.getMiui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		window.decorView.systemUiVisibility = 0
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
	}
	applyLocale(settings)
}
