/*
 * Before each test, pointAtTestShop runs. The tests then build FirstStartActivity or
 * StartShoppingActivity in Robolectric. A stored session is made through a real startSession call
 * and written to filesDir, so the activity receives the path of a real file in its "tsession"
 * extra. The session tests wait for the resume dialog and press one of its buttons. Yes hands the
 * same path to ShoppingClientActivity and keeps the file. No deletes the file and leaves the
 * screen open.
 */
package org.rennodor.scanshop

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.ChangeMemberCardActivity

/** First start (no member card stored) and resuming a stored session, as MainActivity starts them. */
@RunWith(RobolectricTestRunner::class)
class FirstStartActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = pointAtTestShop()

    /** A session file as the app's own session start leaves it. */
    private fun storedSession(): String {
        var result: TNetworkClient.StartSessionResult? = null
        // The success callback stores the result for waitFor to pick up. The failure callback
        // throws with the error code, failing the test.
        TNetworkClient(context).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { result = it }, { c, _ -> error("start: $c") })
        val s = waitFor { result }
        // The !! operators fail the test if the session result has no currency or name. flush()
        // writes the file, and its storage path is what the activities receive.
        return TSession(context.filesDir, s.expire, s.token, s.branchId, s.currency!!, s.onlinePayment, s.name!!, context,
            s.fastEndOfTrip, s.sessionExpirationTimeMin).also { it.flush() }.storagePath
    }

    /**
     * Polls until a dialog is actually showing, then casts it to the appcompat AlertDialog so its
     * buttons can be read.
     */
    private fun sessionDialog(): AlertDialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog

    @Test
    fun memberCardButtonOpensTheCardScreenAndContinueWithoutCardWaitsAtTheSignatureGate() {
        val activity = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.scan_clubcard_button).performClick()
        // The member-card screen is expected to be started for a result, not as a plain start.
        val card = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ChangeMemberCardActivity::class.java.name, card.intent.component?.className)
        // Clears the recorded starts so the later null check only sees what the no-card button
        // starts.
        shadowOf(activity).clearNextStartedActivities()

        // the test build is not signed with the app's certificates: the next screen is not opened
        activity.findViewById<View>(R.id.no_clubcard_button).performClick()
        // Twenty rounds of idling with 20 ms sleeps (about 400 ms) give work from other threads
        // time to post back to the main looper before the check.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedSessionIsOfferedAndYesContinuesItInTheShoppingScreen() {
        val path = storedSession()
        val intent = Intent(context, FirstStartActivity::class.java).putExtra("tsession", path)
        val activity = Robolectric.buildActivity(FirstStartActivity::class.java, intent).setup().get()
        val dialog = sessionDialog()
        // The dialog message must be exactly the continue_session_dialog string.
        assertEquals(context.getString(R.string.continue_session_dialog), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val shopping = shadowOf(activity).nextStartedActivity
        assertEquals(ShoppingClientActivity::class.java.name, shopping.component?.className)
        assertEquals(path, shopping.getStringExtra("tsession"))
        // Continuing must keep the session file, because the shopping screen is handed its path.
        assertTrue(File(path).exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noDeletesTheStoredSessionOnBothStartScreens() {
        // Both start screens are expected to handle a stored session the same way.
        for (screen in listOf(FirstStartActivity::class.java, StartShoppingActivity::class.java)) {
            // Each iteration creates its own session, so the deletion check applies to that
            // iteration's file.
            val path = storedSession()
            val activity = Robolectric.buildActivity(screen, Intent(context, screen).putExtra("tsession", path)).setup().get()
            val dialog = sessionDialog()
            // The dialog title is expected to be the shop name that the test shop returns for the
            // session.
            assertEquals("ScanShop Ampang", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(File(path).exists())
            // Declining keeps the start screen open rather than finishing it.
            assertFalse(activity.isFinishing)
        }
    }
}
