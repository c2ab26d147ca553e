/*
 * Drives the member-card screen through add, change and remove by phone number, using a real
 * session token passed in the nc_token extra. Each confirmation is expected to reach the server
 * and finish the screen, and the stored card, the result-intent events and the server's
 * clubcardOps record are then checked. Another test reads the server's online-payment answer
 * through the start menu and the settings screen. A third points the app at an unreachable address
 * and checks that an error toast appears, the screen stays open and the stored card is unchanged.
 */
package org.rennodor.scanshop.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import form.ncore.runtime.RegionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.events.ClubcardAddEvent
import org.rennodor.scanshop.events.ClubcardRemoveEvent
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor

/** The member-card screen in its phone-number form, as Settings opens it from the shopping screen (with nc_token). */
@RunWith(RobolectricTestRunner::class)
class ChangeMemberCardActivityTest {
    /**
     * The application context, used for the network client, intents and strings.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The region under which every card here is stored and read.
     */
    private val region = RegionConfig.malaysiaRegion

    @Before
    fun setUp() {
        pointAtTestShop()
        TSettingsClient.setClubcard(region, "")   // secure storage keeps its cache between tests
    }

    /**
     * A session at branch 1001 started without a card. Its token opens the card screen.
     */
    private fun sessionToken(): String {
        var result: TNetworkClient.StartSessionResult? = null
        TNetworkClient(context).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { result = it }, { c, _ -> error("start: $c") })
        return waitFor { result }.token
    }

    private fun open(token: String): ChangeMemberCardActivity =
        Robolectric.buildActivity(ChangeMemberCardActivity::class.java, Intent(context, ChangeMemberCardActivity::class.java).putExtra("nc_token", token)).setup().get()

    /**
     * Types the number into the phone field and presses done. The outcome arrives asynchronously,
     * so callers wait for finishing or a toast.
     */
    private fun confirm(activity: ChangeMemberCardActivity, phone: String) {
        activity.findViewById<EditText>(R.id.member_phone_number).setText(phone)
        activity.findViewById<View>(R.id.clubcard_done).performClick()
    }

    /**
     * The screen's result intent carries the list of card events under "nc_clubcard_log_result".
     */
    private fun events(activity: ChangeMemberCardActivity) =
        shadowOf(activity).resultIntent.getSerializableExtra("nc_clubcard_log_result") as ArrayList<*>

    @Test
    fun addsChangesAndRemovesTheCardAndTellsTheServer() {
        val token = sessionToken()
        val add = open(token)
        // Spaces in the typed number are accepted.
        confirm(add, "12 345 6789")
        waitFor { add.isFinishing.takeIf { it } }
        // The stored card derived from the phone number "12 345 6789".
        assertEquals("634000601234567890", TSettingsClient.getClubcard(region))
        assertTrue(events(add).single() is ClubcardAddEvent)

        val change = open(token)
        // Reopening shows the stored number without spaces and with a leading 0.
        assertEquals("0123456789", change.findViewById<EditText>(R.id.member_phone_number).text.toString())
        confirm(change, "198765432")
        waitFor { change.isFinishing.takeIf { it } }
        assertEquals("634000601987654325", TSettingsClient.getClubcard(region))

        val remove = open(token)
        // An empty entry removes the card.
        confirm(remove, "")
        waitFor { remove.isFinishing.takeIf { it } }
        assertEquals("", TSettingsClient.getClubcard(region))
        // Removal reports a single ClubcardRemoveEvent.
        assertTrue(events(remove).single() is ClubcardRemoveEvent)

        // The server's record of this device lists every card operation in order.
        val ops = shopAdmin("/admin/state?deviceId=${TSettingsClient.deviceId}").getJSONObject("device").getJSONArray("clubcardOps")
        // Changing the card is recorded as a second add, not as a remove followed by an add.
        assertEquals(listOf("add 634000601234567890", "add 634000601987654325", "remove 634000601987654325"),
            (0 until ops.length()).map { ops.getJSONObject(it).let { op -> op.getString("operation") + " " + op.getString("clubCard") } })
    }

    @Test
    fun theServerSaysWhetherAConfirmedCardHasOnlinePaymentAndTheMenuAndFastPaymentFollow() {
        val token = sessionToken()
        for ((phone, online) in listOf("12 345 6789" to true, "198765432" to false)) {   // on and off in the server's storage
            val activity = open(token)
            confirm(activity, phone)
            waitFor { activity.isFinishing.takeIf { it } }
            val start = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
            // The receipts, payment-transfer and feedback menu items follow the server's
            // online-payment answer for the confirmed card.
            for (item in listOf(R.id.menu_receipts, R.id.menu_payment_transfer, R.id.menu_feedback))
                assertEquals(online, start.findViewById<Toolbar>(R.id.first_start_toolbar).menu.findItem(item).isVisible)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val fragment = settings.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
            // The fastPayment preference follows the same answer.
            assertEquals(online, fragment.findPreference<Preference>("fastPayment")!!.isVisible)
        }
    }

    @Test
    fun whenTheServerCannotBeReachedAddAndEmptyEntryShowTheirErrorsAndKeepTheCard() {
        val token = sessionToken()
        // Stored first, so the test can check that a failed change leaves it in place.
        TSettingsClient.setClubcard(region, "634000601234567890")
        // Port 1 on the local host, where no connection is expected to succeed.
        TSettingsClient.setServerUrl("http://127.0.0.1:1")

        val add = open(token)
        confirm(add, "198765432")
        // A failed add shows the add error toast and leaves the screen open.
        assertEquals(context.getString(R.string.clubcard_add_error), waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(add.isFinishing)

        // Clearing the last toast makes the next wait see only a new one.
        ShadowToast.reset()
        val remove = open(token)
        confirm(remove, "no digits")   // the phone form keeps digits only: an empty entry
        // An entry with no digits takes the remove path and shows the remove error.
        assertEquals(context.getString(R.string.clubcard_remove_error), waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(remove.isFinishing)
        // Neither failure changed the stored card.
        assertEquals("634000601234567890", TSettingsClient.getClubcard(region))
    }
}
