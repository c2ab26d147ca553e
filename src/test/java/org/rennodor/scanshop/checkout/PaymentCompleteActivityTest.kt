/*
 * Checks the screen shown after a verified payment: its close button returns to the start screen
 * and finishes, and the first quick-feedback button opens the feedback sheet with that button's
 * number in its arguments.
 */
package org.rennodor.scanshop.checkout

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.feedback.FeedbackFragment
import org.rennodor.scanshop.my.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentCompleteActivityTest {
    /** As PaymentActivity opens it once the payment is verified. */
    private fun complete() = Robolectric.buildActivity(PaymentCompleteActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PaymentCompleteActivity::class.java)).setup().get()

    @Test
    fun closeGoesToTheStartAndAQuickFeedbackButtonOpensTheSheetWithItsAnswer() {
        // Each half of the test builds its own activity, because closing finishes the first one.
        val closed = complete()
        closed.findViewById<View>(R.id.payment_complete_fab_close).performClick()
        // The start screen is opened as a new activity while this one finishes.
        assertEquals(FirstStartActivity::class.java.name, shadowOf(closed).nextStartedActivity.component?.className)
        assertTrue(closed.isFinishing)

        val complete = complete()
        complete.findViewById<View>(R.id.bottom_feedback_button_1).performClick()
        complete.supportFragmentManager.executePendingTransactions()   // the survey itself is the feedback job's
        val sheet = complete.supportFragmentManager.findFragmentById(R.id.bottom_feedback_frame_layout) as FeedbackFragment
        // The tapped button's number, 1 here, is handed on as clickedButtonId, which is what the
        // sheet starts from.
        assertEquals(1, sheet.requireArguments().getInt("clickedButtonId"))
    }
}
