package org.rennodor.scanshop.util

import android.graphics.PorterDuff
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import org.rennodor.scanshop.my.R

/**
 * Removes the waiting indicator from the activity's content view, if it is shown.
 *
 * Pairs with [showWaitingIndicator].
 */
fun AppCompatActivity.hideWaitingIndicator() {
    Log.d("WaitingIndicator", "hiding waiting indicator")
    val content = window.decorView.findViewById<View>(android.R.id.content)
    val indicator = findViewById<View>(R.id.waiting_indicator)
    if (indicator != null) {
        (content as ViewGroup).removeView(indicator)
    }
}

/**
 * Display spinner until content is ready.
 *
 * @param bestContrast optional means of changing spinner color to adapt to dark and light themes.
 */
fun AppCompatActivity.showWaitingIndicator(bestContrast: Boolean = false) {
    Log.d("WaitingIndicator", "showing waiting indicator")
    // do nothing if the indicator is already shown
    if (findViewById<View>(R.id.waiting_indicator) != null) {
        // A second copy would never be fully cleared, since hiding removes one indicator per call.
        return
    }
    val content = window.decorView.findViewById<View>(android.R.id.content) as ViewGroup?
    val indicator = View.inflate(this, R.layout.waiting_indicator, content)
    if (bestContrast) {
        val contrastColor =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resources.getColor(R.color.progress_bar_contrast, theme)
            } else {
                @Suppress("DEPRECATION")
                resources.getColor(R.color.progress_bar_contrast)
            }
        indicator.findViewById<ProgressBar>(R.id.waiting_indicator_progress_bar).indeterminateDrawable
            .setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN)
    }
}
