/*
 * Drives TNetworkClient end to end against whatever server pointAtTestShop configures, and checks
 * its ISO timestamp format. Each call reports through a success or failure lambda that stores into
 * a local variable, and waitFor reads that variable back. Failure lambdas that should never run
 * call error(), so an unexpected callback fails the test. The first test chains its calls: the
 * stores listed give the branch id for startSession, and the session's token and branch id then
 * feed getArticleDetail.
 */
package org.rennodor.scanshop.networking

import org.robolectric.RuntimeEnvironment
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.waitFor

/** The app's own network client against the replacement shop server. */
@RunWith(RobolectricTestRunner::class)
class TNetworkClientTest {
    /**
     * Rebuilt in setUp before every test, so no client state carries from one test to the next.
     */
    private lateinit var client: TNetworkClient

    @Before
    fun setUp() {
        // Runs before the client is constructed, so the client is only created after the test shop
        // is set up.
        pointAtTestShop()
        client = TNetworkClient(RuntimeEnvironment.getApplication())
    }

    @Test
    fun registersListsStoresStartsASessionAndLooksArticlesUp() {
        var stores: List<TNetworkClient.LocationResultData>? = null
        // Asks for stores near the given coordinates with a count of 2. The test expects exactly
        // that many back.
        client.getLocation("MY", "EN", TNetworkClient.Location(3.14, 101.69), 2, { stores = it }, { code, _ -> error("stores: $code") })
        assertEquals(2, waitFor { stores }.size)
        // No registration call is made here, so the device id must exist as a side effect of
        // listing stores.
        assertTrue(TSettingsClient.hasDeviceId())

        var session: TNetworkClient.StartSessionResult? = null
        // The empty second argument starts the session without a member card.
        client.startSession(stores!![0].branchId.toString(), "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { session = it }, { code, _ -> error("start: $code") })
        waitFor { session }
        // The session reports its branch id as a string, and it must equal the store's numeric
        // branchId once converted.
        assertEquals(stores!![0].branchId.toString(), session!!.branchId)

        var articles: HashMap<String, TArticle>? = null
        // The first barcode is expected to be known and the second unknown.
        client.getArticleDetail(session!!.token, session!!.branchId, arrayListOf("9555012345676", "1234567890128"), { articles = it }, { code, _ -> error("article: $code") })
        val found = waitFor { articles }
        // An unknown barcode is simply left out of the map instead of triggering the failure
        // lambda, so only one key remains.
        assertEquals(setOf("9555012345676"), found.keys)
        assertTrue(found["9555012345676"]!!.articlePrice > 0)
    }

    @Test
    fun timestampsCarrySixFractionDigitsOfASecond() {
        // 1717236000123 ms ends in 123 ms, the only fraction a Date can hold.
        val time = Date(1717236000123)   // 2024-06-01 10:00:00.123 UTC
        // When formatting, the three millisecond digits are padded with zeros to six fraction
        // digits.
        assertEquals("2024-06-01T10:00:00.123000Z", TNetworkClientBase.ISO_DATE_FORMAT.format(time))
        // Parsing six fraction digits yields the same Date as the millisecond value, so digits
        // past the milliseconds do not change the result.
        assertEquals(time, TNetworkClientBase.ISO_DATE_FORMAT.parse("2024-06-01T10:00:00.123456Z"))
    }

    @Test
    fun anUnknownBranchOrTokenIsAnError() {
        var code: Int? = null
        // An unknown branch reaches the failure lambda with code 5, not the success lambda.
        client.startSession("4321", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { error("started") }, { c, _ -> code = c })
        assertEquals(5, waitFor { code })

        // an unknown token is an expired session: the screen shows it, and no callback runs
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // This client is built on an Activity rather than the application, so it has a screen to
        // show a dialog on. Both lambdas throw, which makes any callback a failure.
        TNetworkClient(activity).getArticleDetail("no-such-token", "1001", arrayListOf("9555012345676"), { error("answered") }, { _, _ -> error("answered") })
        // Waits until a dialog is actually showing, not merely created.
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // The dialog's message view must hold the session_expired string.
        assertEquals(activity.getString(R.string.session_expired), dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
    }
}
