/*
 * Plays out session expiry on StartShoppingActivity, with the main looper's clock advanced by
 * hand. The screen first starts a choice screen for a result; the test answers it with a session
 * opened at the test shop server. It then reads the screen's private session back through
 * reflection. idle moves that session's expiration into the past, so the screen's next periodic
 * check shows the warning. The test watches the countdown and postpones once, then lets a second
 * expiry run out. At that point the session file is gone and FirstStartActivity starts.
 */
package org.rennodor.scanshop.util

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.StartShoppingActivity
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.waitFor

/** Session expiry on the shop-ready screen: the warning counts down and, unless postponed, ends the session. */
@RunWith(RobolectricTestRunner::class)
class ExpirationUtilTest {
    @Test
    fun anIdleSessionIsWarnedAboutThenEnded() {
        pointAtTestShop()
        TSettingsClient.acceptEula("MY")
        val activity = Robolectric.buildActivity(StartShoppingActivity::class.java).setup().get()
        // The screen's first start is the choice it waits on; answering it with RESULT_OK hands
        // over the opened session.
        val choice = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(choice.intent, Activity.RESULT_OK, openedSession(activity))
        // session is a private field of StartShoppingActivity, read through reflection; the test
        // moves this instance's expiration.
        val session = StartShoppingActivity::class.java.getDeclaredField("session").run { isAccessible = true; get(activity) } as TSession

        idle(activity, session)
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("ScanShop Ampang", warning.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The warning opens with 89 seconds left and reads 79 after 10 seconds of looper time, so
        // the message is refreshed as the clock runs.
        assertEquals("Your session expires in 89 seconds.", warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        passes(10)
        assertEquals("Your session expires in 79 seconds.", warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button postpones: the expiration lies in the future again, and 90 more
        // seconds pass without the screen finishing.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()   // postponed
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.expiration.after(Calendar.getInstance()))
        passes(90)
        assertFalse(activity.isFinishing)

        idle(activity, session)
        // 91 seconds passes the 89 the warning showed, so the session ends unanswered: the file is
        // deleted, FirstStartActivity starts and the screen finishes.
        passes(91)   // not postponed: the session ends and the app starts again
        assertFalse(File(session.storagePath).exists())
        assertEquals(FirstStartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    /** The session's inactivity time runs out; the screen's next check (every minute) finds it. */
    private fun idle(activity: StartShoppingActivity, session: TSession) {
        // Moves the expiration back by the session's inactivity minutes plus 90;
        // sessionExpirationTimeMin must have come from the server, or the !! throws.
        session.expiration.add(Calendar.MINUTE, -session.sessionExpirationTimeMin!! - 90)
        // 60 seconds of looper time lets the once-a-minute check run, which must leave the warning
        // showing.
        passes(60)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due.
     */
    private fun passes(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Opens a session for branch 1001, writes it to a file and returns the result intent the
     * choice screen would give: display name, file path and branch id.
     */
    private fun openedSession(activity: Activity): Intent {
        var started: TNetworkClient.StartSessionResult? = null
        TNetworkClient(activity).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { started = it }, { code, _ -> error("start: $code") })
        val s = waitFor { started }
        // A missing currency falls back to "CZK" and a missing name to an empty string.
        val session = TSession(activity.filesDir, s.expire, s.token, s.branchId, s.currency ?: "CZK", s.onlinePayment, s.name.orEmpty(), activity, s.fastEndOfTrip, s.sessionExpirationTimeMin)
        session.flush()
        return Intent().putExtra("shopDisplayName", s.name).putExtra("session", session.storagePath).putExtra("branchId", s.branchId)
    }
}
