/*
 * Drives StartShoppingActivity under Robolectric against the replacement shop server, from an
 * opened session to the first scanned item. setUp opens a session for branch 3003 through
 * TNetworkClient, writes it with TSession, and returns it as the result of the first activity the
 * screen starts for a result. Each test goes on from that state: one goes through the EULA screen
 * and a camera scan, one checks that a thread waiting for the session ends on destroy, and one
 * runs two price checks and an add. The session file is read back with ObjectInputStream after ten
 * header objects, so the assertions depend on TSession's write order.
 */
package org.rennodor.scanshop

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.ObjectInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.events.TEvent
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.PriceCheckActivity

/** The shop-ready screen: from the opened session to the first item, which stops at the signature gate. */
@RunWith(RobolectricTestRunner::class)
class StartShoppingActivityTest {
    /**
     * The controller is kept so that tests can drive the lifecycle (pause, stop, destroy) after
     * setup, and activity is the instance it built.
     */
    private lateinit var controller: ActivityController<StartShoppingActivity>
    private lateinit var activity: StartShoppingActivity

    @Before
    fun setUp() {
        // The server address goes into the settings before the activity is built.
        pointAtTestShop()
        controller = Robolectric.buildActivity(StartShoppingActivity::class.java).setup()
        activity = controller.get()
        // Whatever the activity started first for a result gets the opened session's intent, as
        // openedSession builds it.
        val choice = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(choice.intent, Activity.RESULT_OK, openedSession(activity, "3003"))
    }

    @Test
    fun theFirstScannedItemGoesIntoTheSessionAndStopsAtTheSignatureGate() {
        val eula = shadowOf(activity).nextStartedActivityForResult   // the shop's region's EULA first
        assertEquals(EulaActivity::class.java.name, eula.intent.component?.className)
        // Robolectric does not pass one activity's result to another on its own, so EulaActivity
        // is built from the intent the screen sent, accepted, and its result code and intent are
        // passed back by hand.
        val eulaActivity = Robolectric.buildActivity(EulaActivity::class.java, eula.intent).setup().get()
        eulaActivity.findViewById<View>(R.id.eula_accept).performClick()
        shadowOf(activity).receiveResult(eula.intent, shadowOf(eulaActivity).resultCode, shadowOf(eulaActivity).resultIntent)
        // Once the EULA is accepted, the shop name from the session and the ready panel both
        // appear.
        assertEquals("ScanShop Chulia", activity.findViewById<TextView>(R.id.start_shopping_shop_name).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.start_shopping_ready).visibility)

        // The permission is granted before the click because the test expects the press to start
        // the camera in PRODUCT_ADD mode for the session's branch.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.start_shopping_blue_button).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity.RequestCode.PRODUCT_ADD, scan.intent.getParcelableExtra<CameraActivity.RequestCode>("requestCode"))
        assertEquals("3003", scan.intent.getStringExtra("branchId"))
        controller.pause()   // behind the camera: the session is written out
        // The barcode comes back the way the camera returns it, while the activity is paused.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "9555012345676"))

        // waitFor idles the main looper on every poll, so background writes and their callbacks
        // move forward until a complete session file yields a TEvent, here an insert of
        // 9555012345676.
        val first = waitFor { firstItem(activity.filesDir) }
        assertEquals(TEvent.Type.insert to "9555012345676", first.type to first.itemPath)
        Thread.sleep(500)   // the signature check runs in the background: this build is not signed, so it stays here
        // waitFor { true } returns after a single idle of the main looper, so anything posted
        // during the sleep runs before the assertions.
        waitFor { true }
        // The sequence drains every started activity until nextStartedActivity gives null, and
        // none of them may be ShoppingClientActivity.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == ShoppingClientActivity::class.java.name })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavingBeforeTheFirstItemEndsTheThreadWaitingForIt() {
        // Counts the live threads with an awaitSessionAndStart frame on their stack.
        fun waiting() = Thread.getAllStackTraces().values.count { trace -> trace.any { it.methodName == "awaitSessionAndStart" } }
        val before = waiting()
        controller.pause().stop().destroy()
        // takeIf yields null while the count is still at or above before, so the wait goes on
        // until it drops or 10 s pass. With before = 1 the expected count is 0.
        assertEquals(before - 1, waitFor { waiting().takeIf { it < before } })
    }

    @Test
    fun aPriceCheckShowsTheArticleOrWhyNotAndItsAddIsTheFirstItem() {
        TSettingsClient.acceptEula("MY")
        // The pending start-for-result is answered OK with no data; the EULA counts as accepted
        // because of the line above.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        activity.findViewById<View>(R.id.start_shopping_price_check_button).performClick()
        val check = shadowOf(activity).nextStartedActivityForResult
        // The camera's request code is the mode's ordinal.
        assertEquals(CameraActivity.RequestCode.PRICE_CHECK.ordinal, check.requestCode)

        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "1234567890128"))
        // The lookup runs in the background, so the test waits until a dialog is actually showing.
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.item_not_found), dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        // Dismissing it frees the screen for the next scan on the same camera intent.
        dialog.dismiss()

        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "9555012345676"))
        // A known article opens PriceCheckActivity instead, carrying the fetched TArticle.
        val details = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(PriceCheckActivity::class.java.name, details.intent.component?.className)
        assertEquals("9555012345676", (details.intent.getSerializableExtra("article") as TArticle).articleKey)
        // "add to cart" with two of them
        shadowOf(activity).receiveResult(details.intent, 1, Intent().putExtra("itemPath", "9555012345676").putExtra("count", 2))
        val first = waitFor { firstItem(activity.filesDir) }
        // The count of 2 ends up in the first event's argument.
        assertEquals("9555012345676" to 2, first.itemPath to first.argument)
    }

    /** A shop's session as LocationActivity hands it back: opened by the app's client, written by TSession. */
    private fun openedSession(context: Context, branchId: String): Intent {
        // The arguments are an empty second argument, location (0, 0) and version "1.0". A failed
        // start throws with the server's code, so setUp fails at once.
        var started: TNetworkClient.StartSessionResult? = null
        TNetworkClient(context).startSession(branchId, "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { started = it }, { code, _ -> error("start: $code") })
        val s = waitFor { started }
        // Currency falls back to "CZK" and the name to an empty string when the server sends none.
        val session = TSession(context.filesDir, s.expire, s.token, s.branchId, s.currency ?: "CZK", s.onlinePayment, s.name.orEmpty(), context, s.fastEndOfTrip, s.sessionExpirationTimeMin)
        // The file must be flushed to storagePath before that path is handed to the activity.
        session.flush()
        return Intent().putExtra("shopDisplayName", s.name).putExtra("session", session.storagePath).putExtra("branchId", s.branchId)
    }

    /** The first event of a complete session file in [dir], read as TSession writes it (ten header fields, then the events). */
    private fun firstItem(dir: File): TEvent? = dir.listFiles { f -> f.name.startsWith("session") }!!.firstNotNullOfOrNull { f ->
        runCatching { ObjectInputStream(f.inputStream()).use { repeat(10) { _ -> it.readObject() }; it.readObject() as? TEvent } }.getOrNull()
    }
}
