/*
 * Forwards a dismiss to the fragment's activity, but only when that activity exists and implements
 * FeedbackInterface.
 */
package org.rennodor.scanshop.feedback

import android.app.Activity

internal class DismissFeedbackAction(private val fragment: FeedbackFragment) : () -> Unit {
    override fun invoke() {
        val act: Activity? = fragment.activity

        if (act != null && act is FeedbackInterface) {
            act.onFeedbackDismissed()
        }
    }
}
