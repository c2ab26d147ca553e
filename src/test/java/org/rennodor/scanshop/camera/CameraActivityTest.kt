/*
 * Runs CameraActivity in each RequestCode mode under Robolectric. Camera permission is granted and
 * the settings point at the test shop. No frames ever arrive, so decoded codes go straight into
 * processResult, and the tests check the result intent, toasts or started activities. open builds
 * the activity from an intent that carries the mode as a Parcelable, scan wraps a string into a
 * BarcodeResult with an empty box, and result reads the result intent only once the activity is
 * finishing with RESULT_OK. Tests that need a real token start a session on branch 1001 and wait
 * for the server's answer.
 */
package org.rennodor.scanshop.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.internal.zzj
import form.ncore.runtime.regions
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.rennodor.scanshop.camera.CameraActivity.RequestCode
import org.rennodor.scanshop.camera.CameraHandler.BarcodeResult
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.AddByEanActivity
import org.rennodor.scanshop.waitFor

/** The camera screen in each of its modes; this host has no camera, so the decoded code is handed to processResult. */
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the test server's address, set by ShopServerListener; it goes into the store QR
     * codes.
     */
    private val serverUrl = System.getProperty("scanshop.serverUrl")

    @Before
    fun setUp() {
        pointAtTestShop()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun open(mode: RequestCode, extras: Intent.() -> Unit = {}): CameraActivity {
        // The cast to Parcelable picks putExtra's Parcelable overload. The extras lambda runs
        // after the mode is set, so a test can add to the mode but not replace it.
        val intent = Intent(app, CameraActivity::class.java).putExtra("requestCode", mode as Parcelable).apply(extras)
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
    }

    /**
     * The code defaults to QR_CODE and gets an empty bounding box.
     */
    private fun scan(code: String, type: CommonBarcodeType = CommonBarcodeType.QR_CODE) = BarcodeResult(code, type, RectF(), null)

    /**
     * This stays null until the activity finishes with RESULT_OK, so it works as a waitFor
     * condition. A cancelled finish never satisfies it, and the wait times out.
     */
    private fun result(activity: CameraActivity): Intent? =
        shadowOf(activity).takeIf { activity.isFinishing && it.resultCode == Activity.RESULT_OK }?.resultIntent

    private fun startSession(): TNetworkClient.StartSessionResult {
        var session: TNetworkClient.StartSessionResult? = null
        // A failed start throws with the server's code, so a test stops here instead of waiting
        // out the timeout.
        TNetworkClient(app).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { session = it }, { code, _ -> error("start: $code") })
        return waitFor { session }
    }

    @Test
    fun opensInEveryModeWithItsControlsAndTheNoCameraDialog() {
        // Only these three modes may show the keyboard button; every other mode must hide it.
        val keyboardModes = setOf(RequestCode.PRODUCT_ADD, RequestCode.PRODUCT_REMOVE, RequestCode.PRICE_CHECK)
        val hints = mapOf(RequestCode.START_QR to R.string.find_scan_qr_code_near_the_entrance,
                RequestCode.FINISH_QR to R.string.find_scan_qr_code_near_the_exit, RequestCode.PRICE_CHECK to R.string.price_check_hint)
        for (mode in RequestCode.values()) {
            val activity = open(mode)
            // Idling lets the posted UI work run, including the camera-failure dialog.
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(mode.name, activity.findViewById<View>(R.id.camera_fab_close))
            assertNotNull(mode.name, activity.findViewById<View>(R.id.camera_fab_flash))
            assertEquals(mode.name, mode in keyboardModes, activity.findViewById<View>(R.id.camera_fab_keyboard).visibility == View.VISIBLE)
            hints[mode]?.let {
                // The price-check hint sits in the barcode text view; the QR modes use the QR text
                // view.
                val hint = activity.findViewById<TextView>(if (mode == RequestCode.PRICE_CHECK) R.id.camera_barcode_text else R.id.camera_qr_text)
                assertEquals(mode.name, app.getString(it), hint.text.toString())
            }
            // no camera here: the error dialog, whose button closes the screen
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(mode.name, dialog.isShowing)
            assertEquals(app.getString(R.string.camera_load_failed), dialog.findViewById<TextView>(R.id.dialog_message)?.text?.toString())
            // Pressing the primary button has to finish the activity in every mode.
            dialog.findViewById<View>(R.id.dialog_primary_button)!!.performClick()
            assertTrue(mode.name, activity.isFinishing)
        }
    }

    @Test
    fun theOverlayFindsTheBarcodeInsideTheScanningAreaAfterOneOutsideIt() {
        // The overlay is laid out at 1000×1000, and the scanning area covers 100..900 on both
        // axes.
        val overlay = BarcodeOverlay(app).apply { layout(0, 0, 1000, 1000) }
        val area = LinearLayout(app).apply { layout(100, 100, 900, 900) }
        // Each Barcode wraps a dynamic proxy of zzj: calls to zza return the given box, and every
        // other call returns null.
        fun barcode(box: Rect) = Barcode(Proxy.newProxyInstance(zzj::class.java.classLoader, arrayOf(zzj::class.java)) { _, m, _ ->
            if (m.name == "zza") box else null } as zzj)
        val inside = barcode(Rect(200, 200, 400, 400))
        // The box at 0..50 lies outside 100..900 and the one at 200..400 lies inside. The same
        // inside instance must come back even though it is second in the list, with the frame size
        // equal to the overlay's.
        assertSame(inside, overlay.findBarcodeInArea(ScanResult(listOf(barcode(Rect(0, 0, 50, 50)), inside), 1000, 1000), area))
    }

    @Test
    fun productAddFetchesTheScannedArticle() {
        val session = startSession()
        val activity = open(RequestCode.PRODUCT_ADD) {
            // The screen gets an empty article map through StaticDataExchange, plus the token and
            // branch of a real session.
            putExtra("itemStorage", StaticDataExchange.put(HashMap<String, TArticle>()))
            putExtra("token", session.token)
            putExtra("branchId", session.branchId)
        }
        // processResult returns true when the code is taken. The 14-digit code loses its leading
        // zero, and the article is fetched from the server for 9555012345676.
        assertTrue(activity.processResult(scan("09555012345676", CommonBarcodeType.EAN_13)))
        val result = waitFor { result(activity) }
        assertEquals("9555012345676", result.getStringExtra("barcode"))
        assertEquals("9555012345676", (result.getSerializableExtra("tArticle") as TArticle).articleKey)
    }

    @Test
    fun keyboardOpensAddByEanAndTheCodeIsReturnedWithoutLeadingZeros() {
        val activity = open(RequestCode.PRICE_CHECK)
        activity.findViewById<View>(R.id.camera_fab_keyboard).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AddByEanActivity::class.java.name, started.intent.component?.className)
        // AddByEanActivity is started with request code 9966.
        assertEquals(9966, started.requestCode)
        // The typed "0012345" comes back as "12345", with the leading zeros stripped.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "0012345"))
        assertEquals("12345", result(activity)?.getStringExtra("barcode"))

        for (mode in listOf(RequestCode.PRODUCT_REMOVE, RequestCode.ADMIN_LOGIN)) {
            val other = open(mode)
            // Here the result is set synchronously, with no waitFor, and both zeros of
            // "009555012345676" are stripped.
            other.processResult(scan("009555012345676", CommonBarcodeType.EAN_13))
            assertEquals(mode.name, "9555012345676", result(other)?.getStringExtra("barcode"))
        }
    }

    @Test
    fun finishQrGivesTheExitCodeAndRefusesAnotherCode() {
        val activity = open(RequestCode.FINISH_QR)
        // the shop's entrance code is no exit code: a toast, and scans stay locked for 4 s
        assertTrue(activity.processResult(scan("StoreNumber=1001\nStoreServer=$serverUrl")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.please_scan_a_valid_code), ShadowToast.getTextOfLatestToast())
        // While the lock lasts, the next scan is refused with false and the screen stays open.
        assertFalse(activity.processResult(scan("123456")))
        assertFalse(activity.isFinishing)
        // Moving the looper clock 4 s forward ends the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        assertTrue(activity.processResult(scan("123456")))
        // A numeric QR is returned as a Long exitCode: "123456" becomes 123456L.
        assertEquals(123456L, result(activity)?.getLongExtra("exitCode", 0))

        // a QR code on the product scan is an exit code as well
        val add = open(RequestCode.PRODUCT_ADD)
        add.processResult(scan("4321"))
        // No token or branch is needed for this.
        assertEquals(4321L, result(add)?.getLongExtra("exitCode", 0))
    }

    @Test
    fun storeQrStartsASession() {
        val activity = open(RequestCode.START_QR)
        // The store QR carries StoreNumber and StoreServer on separate lines.
        activity.processResult(scan("StoreNumber=1001\nStoreServer=$serverUrl"))
        // Starting the session is a network call, so the result has to be waited for.
        val result = waitFor { result(activity) }
        assertEquals("1001", result.getStringExtra("branchId"))
        assertEquals("ScanShop Ampang", result.getStringExtra("shopDisplayName"))
        // The returned session path must already exist as a file.
        assertTrue(File(result.getStringExtra("session")!!).exists())
    }

    @Test
    fun memberCardIsAddedForItsRegion() {
        val session = startSession()
        val card = "630000000000000017"
        // The member-card mode needs only the session token.
        val activity = open(RequestCode.CLUBCARD) { putExtra("clubcard_token", session.token) }
        activity.processResult(scan(card, CommonBarcodeType.CODE_128))
        assertEquals(card, waitFor { result(activity) }.getStringExtra("nc_clubcard_added"))
        // The card is both returned and stored in the settings for the MY entry of regions.
        assertEquals(card, TSettingsClient.getClubcard(regions.first { it.region == "MY" }))
    }

    @Test
    fun paymentTransferCodeOfAnotherFormIsRefused() {
        // the form is token|cash code|region|server|signature; a code that is not of it opens no payment.
        // (A code of the form with a known region goes on to the signature check, whose secret suffix does not
        // decrypt with the code's own key (BadPaddingException): no signed code can be built here.)
        val activity = open(RequestCode.TRANSFER_CODE_REQUEST)
        // The first code lacks the fifth field. The second has all five fields but the region
        // "XX".
        val codes = listOf("tok123|4006381333931|MY|K", "tok123|4006381333931|XX|K|${"0".repeat(64)}")
        for ((i, code) in codes.withIndex()) {
            assertTrue(activity.processResult(scan(code)))
            // Each refused code locks scanning, so the clock moves 4 s forward before the next
            // code is tried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // One toast per refused code: after the second code the count is 2.
            assertEquals(i + 1, ShadowToast.shownToastCount())
            assertEquals(app.getString(R.string.please_scan_a_valid_code), ShadowToast.getTextOfLatestToast())
            // A refused code starts no activity and does not close the screen.
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun rawQrIsReturnedAsScanned() {
        val activity = open(RequestCode.QR_RAW)
        activity.processResult(scan("0042 any text"))
        // QR_RAW returns the text unchanged, leading zeros included, unlike the barcode modes.
        assertEquals("0042 any text", result(activity)?.getStringExtra("qrcode"))
    }

    @Test
    fun offlineTheScreenIsBlockedAndScansIgnoredUntilTheConnectionIsBack() {
        val activity = open(RequestCode.PRICE_CHECK)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A disconnected Wi-Fi network is made active, and the broadcast makes the app re-read it.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // While offline, the blocking view sits in the hierarchy.
        assertNotNull(activity.findViewById<View>(R.id.network_block))
        assertFalse(activity.processResult(scan("12345", CommonBarcodeType.EAN_8)))
        // Back is ignored while the block is shown.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // Once connected, the block leaves the hierarchy and the same scan is accepted.
        assertNull(activity.findViewById<View>(R.id.network_block))
        assertTrue(activity.processResult(scan("12345", CommonBarcodeType.EAN_8)))
        // In PRICE_CHECK mode the EAN_8 code is returned as scanned.
        assertEquals("12345", result(activity)?.getStringExtra("barcode"))
    }
}
