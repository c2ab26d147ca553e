package org.rennodor.scanshop.util

/** Detects Xiaomi's MIUI, which sets the system property ro.miui.ui.version.name. */
object MiUiDetector {
    fun isMiui(): Boolean = try {
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        !(get.invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
    } catch (e: Exception) {
        false
    }
}
