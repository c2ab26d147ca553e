/*
 * Shows the payment-complete screen on top of BottomFeedbackActivity. Its close button returns to
 * the main activity, and any running drawable animation is stopped before moving to the root
 * activity.
 */
package org.rennodor.scanshop.checkout

import android.os.Bundle
import android.view.View
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import org.rennodor.scanshop.feedback.BottomFeedbackActivity
import org.rennodor.scanshop.my.R

class PaymentCompleteActivity : BottomFeedbackActivity() {

    private var animatedDrawable: AnimatedVectorDrawableCompat? = null

    private fun onCloseClicked(view: View) {
        launchMainActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_complete)

        findViewById<View?>(R.id.payment_complete_fab_close)?.setOnClickListener{ view ->
            onCloseClicked(view)
        }

        setHiddenView(findViewById(R.id.payment_complete_fab_close))

        setupViews()
    }

    override fun moveToRootActivity() {
        // Callbacks are cleared before stopping, so the animation ends without triggering them;
        // control then passes to the base navigation.
        animatedDrawable?.clearAnimationCallbacks()
        animatedDrawable?.stop()

        super.moveToRootActivity()
    }
}
