/*
 * Tests the feedback survey against the test server. Before each test the app fetches the shop
 * list once so the server knows the device, and the answers sent are later read back from the
 * admin state for that device ID. The survey is run from the menu's FeedbackActivity and from the
 * bottom sheet on the payment-complete screen, advancing the main looper so fades finish before a
 * question is read. Under a German locale no survey pack exists, so an error dialog appears and
 * the stored survey version is marked.
 */
package org.rennodor.scanshop.feedback

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.checkout.PaymentCompleteActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor

/** The survey shipped with the app, answered in its fragment, and the answers the server received. */
@RunWith(RobolectricTestRunner::class)
class FeedbackFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun registerDevice() {   // the device the app registered with the server when it listed the shops
        pointAtTestShop()
        var stores: Any? = null
        // The error callback fails setup with its error code, so no test runs without a registered
        // device.
        TNetworkClient(app).getLocation("MY", "EN", TNetworkClient.Location(3.14, 101.69), 1, { stores = it }, { c, _ -> error("stores: $c") })
        waitFor { stores }
    }

    /** Lets the fragment's fades run, then waits until [question] is on screen. */
    private fun showing(root: View, question: String) = waitFor {
        // Each poll advances the main looper's clock by 400 ms, so fades and delayed posts can run
        // between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        root.findViewById<TextView>(R.id.feedback_question).takeIf { it.text.toString() == question }
    }

    private fun received(): JSONArray = waitFor {
        // takeIf makes the wait last until the server holds at least one feedback entry for this
        // device.
        shopAdmin("/admin/state?deviceId=${TSettingsClient.deviceId}").getJSONObject("device").getJSONArray("feedback").takeIf { it.length() > 0 }
    }

    /**
     * questionId and answerId pairs from the first feedback entry, in the order they were sent.
     */
    private fun answersOf(feedback: JSONArray) = feedback.getJSONObject(0).getJSONArray("answers").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getInt("questionId") to a.getJSONObject(it).getInt("answerId") }
    }

    @Test
    fun fromTheMenuAListAnswerAndTheLastButtonEndTheSurveyAndSendTheAnswers() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java)).setup().get()
        val root = activity.window.decorView
        showing(root, "How was your shopping today?")
        val answers = root.findViewById<RecyclerView>(R.id.feedback_answers_recycler_view)
        // Only rows the RecyclerView has laid out can be read; three are expected.
        val labels = (0 until answers.childCount).map { answers.getChildAt(it).findViewById<Button>(R.id.feedback_answer_button) }
        assertEquals(listOf("Bad", "OK", "Good"), labels.map { it.text.toString() })
        // Good, the third answer, sent as answerId 2 below.
        labels[2].performClick()

        showing(root, "Thank you for your feedback!")
        val button = root.findViewById<Button>(R.id.feedback_special_button)
        assertEquals("Rate the app", button.text.toString())
        button.performClick()
        // The activity finishes after its closing fade, so the clock keeps moving while the test
        // waits.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); activity.isFinishing.takeIf { it } }

        // Rate the app opens the store page for this package through a market URI.
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        val feedback = received()
        // Question 0 answered with 2 from the list, and question 2 with 20 from the thank-you
        // page's button.
        assertEquals(listOf(0 to 2, 2 to 20), answersOf(feedback))
        assertEquals("1.0.0", feedback.getJSONObject(0).getString("feedbackVersion"))
        assertEquals("feedback_survey", feedback.getJSONObject(0).getString("feedbackGroup"))
    }

    @Test
    fun theBottomSheetStartsWithTheTappedButtonAndSendsOnClose() {
        val activity = Robolectric.buildActivity(PaymentCompleteActivity::class.java, Intent(app, PaymentCompleteActivity::class.java)).setup().get()
        // Button 1 becomes the answer to the first question, so the sheet opens on the next one.
        activity.findViewById<View>(R.id.bottom_feedback_button_1).performClick()
        showing(activity.window.decorView, "What could we do better?")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_feedback_frame_layout).visibility)

        // Tapping the gray overlay closes the sheet and sends what was answered so far: question 0
        // with 1.
        activity.findViewById<View>(R.id.bottom_feedback_gray_overlay).performClick()
        assertEquals(listOf(0 to 1), answersOf(received()))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_feedback_layout).visibility)
    }

    @Test
    @Config(qualifiers = "de")
    fun withoutAPackForTheLanguageTheErrorClosesTheSurvey() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java)).setup().get()
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.error), dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        // The failed survey load leaves _err as the stored survey version.
        assertEquals("_err", TSettingsClient.feedbackVersion)
        dialog.findViewById<View>(R.id.dialog_primary_button).performClick()
        waitFor { activity.isFinishing.takeIf { it } }
    }
}
