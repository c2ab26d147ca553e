/*
 * Suspend action that shows the waiting indicator on the fragment's activity.
 */
package org.rennodor.scanshop.feedback

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import org.rennodor.scanshop.util.showWaitingIndicator

internal class ShowWaitingIndicatorAction(private val fragment: FeedbackFragment)
        : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        val act: Activity? = fragment.activity
        // A null result means nothing was shown, because there is no activity or it is not an
        // AppCompatActivity; Unit means the indicator was shown.
        if (act == null || act !is AppCompatActivity) return null

        act.showWaitingIndicator()
        return Unit
    }
}
