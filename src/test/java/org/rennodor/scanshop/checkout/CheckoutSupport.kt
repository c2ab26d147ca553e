/*
 * Shared checkout-test helpers. shopping opens a real session on the test server and a
 * ShoppingClientActivity over its saved file, finishShopping walks that screen through paying, and
 * barcodeOf decodes with ZXing the barcode bitmap a view shows. finishShopping works on the
 * activity that shopping returns, and together they yield the intent of the screen the app opens
 * after checkout.
 */
package org.rennodor.scanshop.checkout

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import org.rennodor.scanshop.ShoppingClientActivity
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The barcode a view shows, read back (on a white margin, as the screen around it). */
internal fun barcodeOf(drawable: Drawable): Result {
    // The drawable has to be a BitmapDrawable, or the cast throws.
    val bitmap = (drawable as BitmapDrawable).bitmap
    val width = bitmap.width + 40
    // Each row is 40 px wider than the bitmap and starts as -1, which is opaque white in ARGB. A
    // 200 px bitmap gives 240 px rows with the image at columns 20..219.
    val pixels = IntArray(width * bitmap.height) { -1 }
    // The pixels are copied at offset 20 with the wider row as stride, which leaves 20 px of white
    // on each side.
    bitmap.getPixels(pixels, 20, width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(width, bitmap.height, pixels)
    // TRY_HARDER is set; decode throws if it finds no barcode.
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
}

/** The shopping screen on a session started through the app's client (as LocationActivity does), its basket inserted. */
internal fun shopping(branchId: String, vararg items: Pair<String, Int>): ShoppingClientActivity {
    val app = RuntimeEnvironment.getApplication()
    pointAtTestShop()
    var started: TNetworkClient.StartSessionResult? = null
    TNetworkClient(app).startSession(branchId, "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { started = it }, { c, _ -> error("start: $c") })
    val it = waitFor { started }
    val session = TSession(app.filesDir, it.expire, it.token, it.branchId, it.currency ?: "CZK", it.onlinePayment, it.name.orEmpty(), app, it.fastEndOfTrip, it.sessionExpirationTimeMin)
    // Each pair is inserted as an (article id, count) pair before the flush, so the activity reads
    // a full basket.
    items.forEach { (id, count) -> session.insertItem(id, count) }
    session.flush()
    val activity = Robolectric.buildActivity(ShoppingClientActivity::class.java,
            Intent(app, ShoppingClientActivity::class.java).putExtra("tsession", session.storagePath)).setup().get()
    // The wait ends once the basket has a positive total. Calling this with no items would time
    // out.
    waitFor { activity.viewModel?.materializedView?.price?.takeIf { it > 0 } }
    return activity
}

/** Pay button, the exit QR handed back as the camera hands it, "all items scanned?"; returns what the app opens next. */
internal fun finishShopping(activity: ShoppingClientActivity, allScanned: Boolean = true, exitCode: Long = 4711): Intent {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    activity.findViewById<View>(R.id.pay_button).performClick()
    // The pay button starts the camera for a result.
    val camera = waitFor { shadowOf(activity).nextStartedActivityForResult }
    // The same start also sits in the plain started list, so it is removed here; otherwise the
    // last line would return the camera instead of the next screen.
    shadowOf(activity).nextStartedActivity
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("exitCode", exitCode))
    val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    // The primary button answers that all items were scanned, and the secondary button that they
    // were not.
    dialog.findViewById<View>(if (allScanned) R.id.dialog_primary_button else R.id.dialog_secondary_button).performClick()
    return waitFor { shadowOf(activity).nextStartedActivity }
}
