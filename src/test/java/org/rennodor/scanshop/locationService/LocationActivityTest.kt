/*
 * Covers the three ways LocationActivity picks a shop (the current location, the city and store
 * lists, and an entrance QR code) and the case where no location can be had. Setup points the app
 * at the test shop, accepts the EULA for MY and captures the intent StartShoppingActivity starts
 * for a result, from which each test builds LocationActivity. A successful choice finishes the
 * activity with RESULT_OK and a result intent that can be delivered back to the start screen.
 * Locations come from Robolectric's LocationManager shadow, which a small fused location client
 * subclass reads.
 */
package org.rennodor.scanshop.locationService

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.rennodor.scanshop.StartShoppingActivity
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.camera.CameraHandler.BarcodeResult
import org.rennodor.scanshop.camera.CommonBarcodeType
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor

/** Choosing a shop: StartShoppingActivity opens LocationActivity, which opens a session by location, list or QR code. */
@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    /**
     * Kept so a result can be delivered back to the same start screen.
     */
    private lateinit var start: StartShoppingActivity
    /**
     * The intent the start screen launched; tests build LocationActivity from it and pass it as
     * the request when returning a result.
     */
    private lateinit var choice: Intent

    @Before
    fun setUp() {
        pointAtTestShop()
        TSettingsClient.acceptEula("MY")
        start = Robolectric.buildActivity(StartShoppingActivity::class.java).setup().get()
        // The start screen opens the shop choice by itself as soon as it is set up.
        choice = shadowOf(start).nextStartedActivityForResult.intent
        assertEquals(LocationActivity::class.java.name, choice.component?.className)
    }

    @Test
    fun theNearestShopToTheDeviceOpensASession() {
        val activity = Robolectric.buildActivity(LocationActivity::class.java, choice).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        deviceAt(activity, 3.1180, 101.6240)   // next to ScanShop SS2, Petaling Jaya
        // Replaces the activity's client after setup, so the click below gets its location from
        // DeviceFusedLocation.
        activity.mFusedLocationClient = NCFusedLocationProviderClient(DeviceFusedLocation(activity), null)

        activity.findViewById<View>(R.id.current_location_button).performClick()
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // The nearest shop is named in a dialog, and the session opens only after it is confirmed.
        assertEquals("Closest store: ScanShop SS2", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        dialog.findViewById<View>(R.id.dialog_primary_button).performClick()

        val result = finishedWith(activity)
        // The result carries the path of a session file, read back from the cache directory; its
        // branch must match the server's session and the shop remembered as last visited.
        val session = TSession.headerFromSerializable(result.getStringExtra("session")!!, activity.cacheDir, activity)
        assertEquals("2002", session.branchId)
        assertEquals("2002", shopAdmin("/admin/state?token=${session.token}").getJSONObject("session").getString("branchId"))
        assertEquals("2002", TSettingsClient.getLastVisitedShop())

        // Delivering the result to the start screen makes it show the chosen shop's name.
        shadowOf(start).receiveResult(choice, Activity.RESULT_OK, result)
        assertEquals("ScanShop SS2", start.findViewById<TextView>(R.id.start_shopping_shop_name).text.toString())
    }

    @Test
    fun aShopPickedFromTheListsOpensItsSession() {
        TSettingsClient.setLastVisitedShop("2002")
        TSettingsClient.deviceId = "forgotten-device"   // the server no longer knows it: the app registers again
        val activity = Robolectric.buildActivity(LocationActivity::class.java, choice).setup().get()

        activity.findViewById<View>(R.id.choose_location_button).performClick()
        // Waits until the city spinner holds all 6 cities.
        val city = waitFor { activity.findViewById<Spinner>(R.id.spinner_city)?.takeIf { it.adapter?.count == 6 } }
        assertEquals("Petaling Jaya", city.selectedItem)   // the last visited shop's
        @Suppress("UNCHECKED_CAST")
        city.setSelection((city.adapter as ArrayAdapter<String>).getPosition("Kota Kinabalu"))
        // Idling lets the store spinner follow the city selection.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ScanShop Gaya", activity.findViewById<Spinner>(R.id.spinner_store_name).selectedItem)
        activity.findViewById<View>(R.id.start_shopping_button).performClick()

        val result = finishedWith(activity)
        // A shop picked from the lists comes back as branchId and shopDisplayName, here 6006 and
        // its name.
        assertEquals("6006", result.getStringExtra("branchId"))
        assertEquals("ScanShop Gaya", result.getStringExtra("shopDisplayName"))
        // Registering again gave the device a new ID.
        assertNotEquals("forgotten-device", TSettingsClient.deviceId)
    }

    @Test
    fun theEntranceQrCodeOpensItsShopOrSaysWhyNot() {
        val activity = Robolectric.buildActivity(LocationActivity::class.java, choice).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.scan_qr_code_button).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The request code tells LocationActivity which scan the result belongs to.
        assertEquals(CameraActivity.RequestCode.START_QR.ordinal, scan.requestCode)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, scan.intent).setup().get()

        // Two failures in turn: an unknown store number, and a known store whose given server
        // cannot be reached; each must show its own toast.
        for ((qr, message) in listOf("StoreNumber=4321" to R.string.could_not_start_session,
                "StoreNumber=5005\nStoreServer=http://127.0.0.1:1" to R.string.could_not_connect)) {
            camera.processResult(BarcodeResult(qr, CommonBarcodeType.QR_CODE, RectF(), null))
            // The toast comes after a delay, so the clock runs on while waiting, and takeIf waits
            // for this case's own message.
            waitWhileTimePasses { ShadowToast.getTextOfLatestToast()?.takeIf { it == camera.getString(message) } }
            // Reset so the next case cannot match the previous toast.
            ShadowToast.reset()
        }
        camera.processResult(BarcodeResult("StoreNumber=5005", CommonBarcodeType.QR_CODE, RectF(), null))
        waitFor { camera.isFinishing.takeIf { it } }
        // The camera's result is handed to LocationActivity by hand, as the system would after the
        // camera finishes.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        val result = finishedWith(activity)
        assertEquals("5005", result.getStringExtra("branchId"))
        assertEquals("ScanShop Wong Ah Fook", result.getStringExtra("shopDisplayName"))
    }

    @Test
    fun withoutALocationNoShopIsOffered() {
        val activity = Robolectric.buildActivity(LocationActivity::class.java, choice).setup().get()
        val button = activity.findViewById<View>(R.id.current_location_button)
        button.performClick()   // no permission yet: it is asked for
        // The coarse location permission is the first one asked for.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Permission granted, but location switched off.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        button.performClick()   // location off: the way to the settings is offered
        assertEquals(activity.getString(R.string.dialog_location_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        deviceAt(activity, 3.1180, 101.6240)
        // Cleared so the check below sees only dialogs from the next click.
        ShadowDialog.reset()
        button.performClick()   // this device has neither Play Services nor HMS: no location, no shop, the screen free again
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // The waiting indicator is gone from the layout, not merely hidden.
        assertNull(activity.findViewById(R.id.waiting_indicator))
    }

    /** Robolectric's location shadow: location on, the device's GPS at lat/lng. */
    private fun deviceAt(context: Context, lat: Double, lng: Double) {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // simulateLocation makes this the GPS provider's last known location, which
        // DeviceFusedLocation reads.
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
    }

    /** Play Services' fused location on a device that has it: the location Robolectric's location shadow holds. */
    private class DeviceFusedLocation(private val context: Context) : FusedLocationProviderClient(context.applicationContext) {
        /**
         * Answers at once with a completed task, ignoring the priority and the cancellation token.
         */
        override fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> =
            Tasks.forResult(context.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER))
    }

    private fun finishedWith(activity: Activity): Intent {
        // takeIf yields null until the activity is finishing, which is what the wait holds out
        // for; only then are the result code and intent checked.
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    /** Waits while the main looper's clock runs on: the app shows its errors after a delay. */
    private fun <T> waitWhileTimePasses(value: () -> T?): T =
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); value() }
}
