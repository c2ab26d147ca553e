/*
 * Reads the installed app's version name from the package manager, and ends the app by killing its
 * own process.
 */
package org.rennodor.scanshop.util

import android.os.Process
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.getAppVersionName(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    val applicationName: CharSequence = packageManager.getApplicationLabel(packageInfo.applicationInfo)
    return packageInfo.versionName
}

fun AppCompatActivity.killApp() {
    Process.killProcess(Process.myPid())
}
