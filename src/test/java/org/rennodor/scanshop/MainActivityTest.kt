/*
 * Builds MainActivity, the splash screen, in Robolectric and follows its start-up gates. These are
 * a dialog whose message mentions suBinary, the EULA requested with code 9302 for region "MY", and
 * a signature gate that this unsigned test build never passes. The cleanup of stored session files
 * is also checked. The rootDialog, idle and waitFor helpers poll because the activity does its
 * work off the main thread. EulaActivity's own result is fed back through receiveResult, so the
 * real accept path runs. The last test starts a real session against the test shop.
 */
package org.rennodor.scanshop

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import form.ncore.runtime.RegionConfig
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import org.rennodor.scanshop.settings.TSettingsClient

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Polls until the most recent dialog is showing. Checking isShowing skips dialogs that were
     * already dismissed.
     */
    private fun rootDialog(): Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    /**
     * Each round drains the main looper and then sleeps 20 ms, so the default 20 rounds give about
     * 400 ms for background work to post its results.
     */
    private fun idle(times: Int = 20) = repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun freshInstallGoesThroughRootDialogAndEulaThenWaitsAtTheSignatureGate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = rootDialog()
        assertTrue(root.findViewById<TextView>(R.id.dialog_message).text.contains("suBinary"))
        // The primary button lets start-up continue, which leads to the EULA request.
        root.findViewById<View>(R.id.dialog_primary_button).performClick()

        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(EulaActivity::class.java.name, started.intent.component?.className)
        // 9302 is the request code the splash screen is expected to use for the EULA, and it is
        // checked again in a later test.
        assertEquals(9302, started.requestCode)
        assertEquals("MY", started.intent.getStringExtra("nc_region"))
        // Clears the recorded starts so the later null check sees only activities started after
        // the EULA result.
        shadowOf(activity).clearNextStartedActivities()

        // the user accepts the EULA on its screen; its result comes back to the splash screen
        val eula = Robolectric.buildActivity(EulaActivity::class.java, started.intent).setup().get()
        eula.findViewById<View>(R.id.eula_accept).performClick()
        // Hands the EULA's real result code and intent back to the splash screen, as the system
        // would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(eula).resultCode, shadowOf(eula).resultIntent)
        // Accepting sets both the global license agreement and the per-region acceptance for "MY".
        assertTrue(TSettingsClient.getLicenseAgreement())
        assertTrue(TSettingsClient.isEulaAccepted("MY"))

        // the test build is not signed with the app's certificates: the splash screen stays (the gate in force)
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        // resuming again starts no second waiting thread: each would start the next screen once the gates open
        fun waiting() = Thread.getAllStackTraces().values.count { trace -> trace.any { it.methodName == "awaitPrerequisites" } }
        val before = waiting()
        // A pause and resume cycle must not add another waiting thread, so the count stays the
        // same.
        controller.pause().resume()
        idle()
        assertEquals(before, waiting())
    }

    @Test
    fun rootDialogNoAndADeclinedEulaCloseTheApp() {
        val quit = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The secondary button of the dialog is expected to close the app.
        rootDialog().findViewById<View>(R.id.dialog_secondary_button).performClick()
        assertTrue(quit.isFinishing)

        val declined = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = waitFor { shadowOf(declined).nextStartedActivityForResult }
        // A cancelled EULA result with no data is expected to finish the splash screen and leave
        // the license agreement unset.
        shadowOf(declined).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(declined.isFinishing)
        assertFalse(TSettingsClient.getLicenseAgreement())
    }

    @Test
    fun eulaIsAskedAgainOnlyWhileTheRecentRegionHasNotAcceptedIt() {
        // The global agreement is already set and the recent region is Malaysia, but "MY" has no
        // per-region acceptance, so the EULA is expected again.
        TSettingsClient.setLicenseAgreement(true)
        TSettingsClient.setRecentClubcard(RegionConfig.malaysiaRegion)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(9302, waitFor { shadowOf(again).nextStartedActivityForResult }.requestCode)

        // Once "MY" is accepted, the splash screen is expected to start no EULA request, even
        // after idling.
        TSettingsClient.acceptEula("MY")
        val accepted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertNull(shadowOf(accepted).nextStartedActivityForResult)
    }

    @Test
    fun storedSessionLookUpKeepsTheValidSessionAndDeletesAnExpiredOne() {
        pointAtTestShop()
        val context: Context = RuntimeEnvironment.getApplication()
        var result: TNetworkClient.StartSessionResult? = null
        TNetworkClient(context).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { result = it }, { c, _ -> error("start: $c") })
        val started = waitFor { result }
        // This session uses the server's expiry, so it is still valid.
        val valid = TSession(context.filesDir, started.expire, started.token, started.branchId, started.currency!!, started.onlinePayment, started.name!!, context)
        valid.flush()
        Thread.sleep(5)
        // This session's expiry lies one second in the past, so it counts as expired.
        val expired = TSession(context.filesDir, Date(System.currentTimeMillis() - 1000), "old", "1001", "MYR", false, "Old", context)
        expired.flush()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until exactly one file starting with "session" remains and it matches neither
        // original path. The expected outcome is two files in and one file out under a new path:
        // the expired one is deleted and the valid one is kept under another name.
        val left = waitFor { context.filesDir.listFiles()!!.filter { it.name.startsWith("session") }.takeIf { files ->
            files.size == 1 && files.none { it.path == valid.storagePath || it.path == expired.storagePath } } }
        assertEquals(1, left.size)
        // Reads only the header of the remaining file to confirm that it carries the valid
        // session's token.
        assertEquals(started.token, TSession.headerFromSerializable(left[0].path, File(context.cacheDir.path), context).token)
    }
}
