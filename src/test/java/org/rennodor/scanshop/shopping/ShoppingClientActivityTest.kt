/*
 * Runs the shopping list screen against sessions that the test shop server opens, one fresh
 * session per test. newSession starts a session over the network and writes it to a file. open
 * builds ShoppingClientActivity on that file and waits for the list to be rebuilt. camera and scan
 * play the camera screen's part by handing a decoded EAN-13 back as the activity result.
 * Assertions read the model through list, the visible texts through screen, and the server's own
 * state through shopAdmin. Clicks and results are followed by idling the main looper, so its
 * queued work has run before the next check.
 */
package org.rennodor.scanshop.shopping

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.rennodor.scanshop.FirstStartActivity
import org.rennodor.scanshop.ShoppingClientActivity
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.camera.CameraHandler
import org.rennodor.scanshop.camera.CommonBarcodeType
import org.rennodor.scanshop.checkout.PaymentActivity
import org.rennodor.scanshop.checkout.finishShopping
import org.rennodor.scanshop.events.TEvent
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.pointAtTestShop
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopAdmin
import org.rennodor.scanshop.waitFor

/**
 * The shopping list's jobs, from ShoppingClientActivity opened on a session file made by the app's own
 * session start (TNetworkClient.startSession against the replacement server, TSession + flush, as
 * LocationActivity.startSession does). Decoded barcodes are handed to CameraActivity.processResult.
 */
@RunWith(RobolectricTestRunner::class)
class ShoppingClientActivityTest {
    /**
     * A getter, so every use reads the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The intent that opens the shopping list on a new session of branch 1001. */
    private fun newSession(): Intent {
        pointAtTestShop()
        // Camera permission is granted before any activity starts, so the camera screens that the
        // tests build already hold it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var started: TNetworkClient.StartSessionResult? = null
        // Starts a session for branch 1001 with an empty second argument and a zero location; the
        // failure callback throws, which fails the test with the error code.
        TNetworkClient(app).startSession("1001", "", TNetworkClient.DeviceLocation(0.0, 0.0), "1.0", { started = it }, { c, _ -> error("start: $c") })
        // The success callback fills started; waitFor hands it back once it is non-null.
        val it = waitFor { started }
        // The server's answer is copied into TSession; a missing currency becomes "CZK" and a
        // missing name becomes an empty string.
        val session = TSession(app.filesDir, it.expire, it.token, it.branchId, it.currency ?: "CZK", it.onlinePayment, it.name.orEmpty(), app, it.fastEndOfTrip, it.sessionExpirationTimeMin)
        // flush writes the session to storagePath, the file that the intent points the list screen
        // at; the same intent can reopen it after a restart.
        session.flush()
        return Intent(app, ShoppingClientActivity::class.java).putExtra("tsession", session.storagePath)
    }

    /**
     * With a saved bundle, the controller is set up as after a restart; either way the screen
     * reads the session file named in the intent.
     */
    private fun open(intent: Intent = newSession(), saved: Bundle? = null): ActivityController<ShoppingClientActivity> {
        val controller = Robolectric.buildActivity(ShoppingClientActivity::class.java, intent)
        if (saved == null) controller.setup() else controller.setup(saved)
        // the list is rebuilt from the session's events once the reset has fetched its articles
        waitFor { controller.get().session!!.logger.totalPrice.takeIf { it >= 0 } }
        return controller
    }

    /** The camera decodes [barcode]; its result goes back to the screen that started it. */
    private fun camera(activity: Activity, request: Int, barcode: String): CameraActivity {
        // Takes the started intent from the shadow's queue, so each call consumes one camera
        // start; the request code separates a product scan from a price check.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(request, started.requestCode)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        // An EAN-13 result with an empty box and no image, passed in as the camera would pass it
        // after decoding.
        camera.processResult(CameraHandler.BarcodeResult(barcode, CommonBarcodeType.EAN_13, RectF(), null))
        // The camera may finish only after processResult returns, so its result code and intent
        // are read only once isFinishing is true.
        waitFor { camera.isFinishing.takeIf { it } }
        // The result goes back under the original intent, and the looper is idled so the list
        // screen has handled it before the caller asserts.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return camera
    }

    private fun scan(activity: ShoppingClientActivity, barcode: String) {
        activity.findViewById<View>(R.id.scan_product_button).performClick()
        camera(activity, CameraActivity.RequestCode.PRODUCT_ADD.ordinal, barcode)
    }

    /**
     * Depth-first in child order: a view that is not VISIBLE hides its whole subtree, and texts
     * that are blank after trimming are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screen(activity: Activity) = texts(activity.window.decorView)

    /**
     * Pairs of item id and count, in the order of the model's shopping list rather than the order
     * of the rows on screen.
     */
    private fun list(activity: ShoppingClientActivity) =
        activity.viewModel!!.materializedView!!.shoppingList.map { it.itemId to it.count.get() }

    /**
     * Depth-first, first match wins. When text is given, only an exact match of the whole text
     * counts, and the view must then be a TextView; Button is one.
     */
    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? = when {
        type.isInstance(view) && (text == null || (view as TextView).text.toString() == text) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, text) }
        else -> null
    }

    @Test
    fun scannedArticlesAreFetchedAddedAndShownAndAnUnknownCodeIsNotFound() {
        val activity = open().get()
        scan(activity, "9555012345676")
        // the details of the new item are open, the bottom bar counts it
        assertNotNull(activity.findViewById(R.id.product_detail_back))
        // The bottom bar's total, 21.90, equals the price of the single item.
        assertTrue(screen(activity).containsAll(listOf("Milo Chocolate Malt Drink 1 kg", "21.90 RM", "1 item", "21.90")))

        scan(activity, "2100010015905") // price tag RM15.90 of the article 2100010000000
        scan(activity, "9554400000012") // bananas, 500 g at RM6.90 a kilo
        assertEquals(listOf("9555012345676" to 1, "2100010015905" to 1, "9554400000012" to 1), list(activity))
        // 41.25 = 21.90 + 15.90 + 3.45, where the bananas cost 0.5 kg × RM6.90 = 3.45.
        assertTrue(screen(activity).containsAll(listOf("Banana Berangan 500 g pack 500g", "3.45 RM", "3 items", "41.25")))

        scan(activity, "1234567890128")
        // An unknown code opens the error dialog, adds nothing to the list and becomes the
        // session's only voided item.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Item not found.", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        assertEquals(3, list(activity).size)
        assertEquals("1234567890128", activity.session!!.voidedItems.single().id)
    }

    @Test
    fun anArticleWithADepositShowsAndCountsItsDepositUpToThePaidTotal() {
        val activity = open().get()
        scan(activity, "9555000000013")   // a returnable bottle, RM3.50 and its deposit article's RM0.50
        scan(activity, "9555000000013")
        assertEquals(listOf("9555000000013" to 2), list(activity))
        // For two bottles, the deposit line shows 2 × 0.50 = 1.00 RM and the total is 2 × (3.50 +
        // 0.50) = 8.00. The first argument prints the screen texts if the check fails.
        assertTrue(screen(activity).toString(), screen(activity).containsAll(listOf("\u2014 2 Bottle deposit", "1.00 RM", "8.00")))
        activity.findViewById<View>(R.id.product_detail_back).performClick()   // the details of the scan, back to the list
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).clearNextStartedActivities()   // the scans' cameras: what opens next is looked for after them
        val next = finishShopping(activity)
        assertEquals(PaymentActivity::class.java.name, next.component?.className)
        // The server's basket for the session token holds the same 8.00, deposit included.
        assertEquals(8.0, shopAdmin("/admin/state?token=" + next.getStringExtra("token")).getJSONObject("session").getJSONObject("basket").getDouble("totalPrice"), 0.001)
    }

    @Test
    fun anEanTypedOnTheKeypadIsFetchedAndAdded() {
        TSettingsClient.setAnyCCOnlinePay(true) // a member card with online payment shows the menu item
        val activity = open().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.shopping_list_toolbar)
        assertTrue(toolbar.menu.findItem(R.id.menu_add_by_ean).isVisible)
        toolbar.menu.performIdentifierAction(R.id.menu_add_by_ean, 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        // 9966 is the request code the add-by-EAN screen is started with; its result is delivered
        // under the same intent further down.
        assertEquals(9966, started.requestCode)

        val ean = Robolectric.buildActivity(AddByEanActivity::class.java, started.intent).setup().get()
        val keypad = ean.window.decorView
        "95560012345687".forEach { find(keypad, Button::class.java, it.toString())!!.performClick() }
        val clear = ean.findViewById<View>(R.id.ean_clr_button)
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("9556001234568", ean.findViewById<TextView>(R.id.ean_edit).text.toString())
        find(keypad, Button::class.java, "OK")!!.performClick()
        // OK makes the screen finish, and its result is read only after that.
        waitFor { ean.isFinishing.takeIf { it } }

        shadowOf(activity).receiveResult(started.intent, shadowOf(ean).resultCode, shadowOf(ean).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // The typed EAN is added once, with its name and price taken from the server.
        assertEquals(listOf("9556001234568" to 1), list(activity))
        assertTrue(screen(activity).containsAll(listOf("Gardenia White Bread 600 g", "4.20 RM", "1 item")))
    }

    @Test
    fun aPriceCheckShowsThePromotionPriceAndAddsTheChosenCount() {
        val activity = open().get()
        activity.findViewById<View>(R.id.price_check_button).performClick()
        camera(activity, CameraActivity.RequestCode.PRICE_CHECK.ordinal, "9551234567896")
        // The price-check result makes the list start PriceCheckActivity, possibly later, so the
        // test waits for that start; 9671 is its request code.
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(9671, started.requestCode)

        val check = Robolectric.buildActivity(PriceCheckActivity::class.java, started.intent).setup().get()
        // 29.90 RM less 10% is 26.91 RM, and the count starts at 1.
        assertTrue(screen(check).containsAll(listOf("Buruh Cooking Oil 5 kg", "26.91 RM", "29.90 RM", "10% off", "1")))
        check.findViewById<View>(R.id.product_detail_plus_clickbox).performClick()
        check.findViewById<View>(R.id.product_detail_plus_clickbox).performClick()
        check.findViewById<View>(R.id.product_detail_minus_clickbox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Plus, plus and minus take the count from 1 to 2, and 2 × 26.91 = 53.82 RM.
        assertTrue(screen(check).containsAll(listOf("53.82 RM", "2")))
        check.findViewById<View>(R.id.price_check_add_to_cart).performClick()

        shadowOf(activity).receiveResult(started.intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("9551234567896" to 2), list(activity))
        // The discount is 2 × (29.90 − 26.91) = 5.98, and adding from a price check leaves the
        // item's details closed.
        assertTrue(screen(activity).containsAll(listOf("2 items", "53.82", "Discount:5.98")))
        assertNull(activity.findViewById(R.id.product_detail_back))

        // a later scan opens the details of the scanned item again
        scan(activity, "9555012345676")
        assertNotNull(activity.findViewById(R.id.product_detail_back))

        // an unknown article has no price
        activity.findViewById<View>(R.id.product_detail_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.price_check_button).performClick()
        // An unknown code in a price check shows the not-found message and starts no
        // PriceCheckActivity.
        camera(activity, CameraActivity.RequestCode.PRICE_CHECK.ordinal, "1234567890128")
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message)?.text?.takeIf { it == "Item not found." } }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun theDetailsChangeTheCountAndTheTrashRemovesTheItem() {
        val activity = open().get()
        scan(activity, "9557890123452") // RM1.80, "Buy 3 save RM1.00"
        activity.findViewById<View>(R.id.product_detail_plus_clickbox).performClick()
        activity.findViewById<View>(R.id.product_detail_count).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The count dialog's NumberPicker sets the count straight to 4, up from 2.
        find(picker.window!!.decorView, NumberPicker::class.java)!!.value = 4
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.product_detail_minus_clickbox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The count goes to 1 at the scan, 2 after plus, 4 from the picker and 3 after minus.
        assertEquals(listOf("9557890123452" to 3), list(activity))
        // 4.40 = 3 × 1.80 − 1.00, with the buy-3 saving applied once.
        assertTrue(screen(activity).containsAll(listOf("4.40 RM", "Buy 3 save RM1.00", "3 items", "Discount:1.00")))

        // back to the list, and the row opens the details again
        activity.findViewById<View>(R.id.product_detail_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The only row in the list is child 0.
        activity.findViewById<RecyclerView>(R.id.shopping_recycler_view).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.shopping_activity_trash).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_primary_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The toast names the removed count, 3, with the item's name.
        assertEquals("Removed 3x SPRITZER 1.5L", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Pair<String, Int>>(), list(activity))
        assertTrue(screen(activity).containsAll(listOf("0 items", "0.00")))
        // Reset events come from the rebuild in open and are left out. The others record each step
        // with its amount: insert 1, plus 1, picker +2, minus 1, and the removal of all 3.
        assertEquals(listOf(TEvent.Type.insert to 1, TEvent.Type.addCount to 1, TEvent.Type.addCount to 2, TEvent.Type.remCount to 1, TEvent.Type.remove to 3),
            activity.session!!.events.filter { it.type != TEvent.Type.reset }.map { it.type to it.argument })

        // a multipack asks for its count when it is scanned
        scan(activity, "9555500000025")
        val packs = ShadowDialog.getLatestDialog() as AlertDialog
        // A multipack's count is chosen in the dialog when it is scanned; 5 here, and it becomes
        // one row.
        find(packs.window!!.decorView, NumberPicker::class.java)!!.value = 5
        packs.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("9555500000025" to 5), list(activity))
    }

    @Test
    fun theSessionFileRebuildsTheListAfterARestartAndTheEventsReachTheServer() {
        // One intent serves both openings, so the second screen reads the same session file.
        val intent = newSession()
        val first = open(intent)
        scan(first.get(), "9555012345676")
        scan(first.get(), "9557890123452")
        // The plus click adds a second unit of the last scanned item, which both the list and the
        // server log record.
        first.get().findViewById<View>(R.id.product_detail_plus_clickbox).performClick()
        val before = list(first.get())
        val token = first.get().session!!.token
        val saved = Bundle()
        // Runs the activity's teardown as a restart would, saving its state into saved.
        first.pause().stop().saveInstanceState(saved).destroy()

        val again = open(intent, saved)
        assertEquals(before, list(again.get()))
        // 3 items, and 21.90 + 2 × 1.80 = 25.50.
        assertTrue(screen(again.get()).containsAll(listOf("3 items", "25.50")))
        fun log() = shopAdmin("/admin/state?token=$token").getJSONObject("session").getJSONArray("log2")
        // The server's log2 for this token must hold all three changes before the second screen is
        // closed.
        waitFor { log().takeIf { it.length() >= 3 } }
        // the replayed events are not sent again
        again.pause().stop().destroy()
        // Gives any sends from the closing screen time to reach the server before the log is read
        // again.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val log = log()
        // Exactly three entries, each with amount 1: the two scans and the plus. A replay sent
        // again would add more.
        assertEquals(listOf("article_added 9555012345676 1", "article_added 9557890123452 1", "article_added 9557890123452 1"),
            (0 until log.length()).map { log.getJSONObject(it).let { e -> "${e["event"]} ${e["subject"]} ${e["amount"]}" } })
    }

    @Test
    fun cancellingTellsTheServerAndDeletesTheSessionFile() {
        val activity = open().get()
        scan(activity, "9555012345676")
        activity.findViewById<View>(R.id.product_detail_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The file and the token are read before cancelling.
        val file = File(activity.session!!.storagePath)
        val token = activity.session!!.token
        activity.findViewById<View>(R.id.cancel_shopping_button).performClick()
        // The confirmation dialog's primary button confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_primary_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertFalse(file.exists())
        // After the cancel, the app goes back to FirstStartActivity.
        assertEquals(FirstStartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The server's state is polled until it reads CANCELLED, and its reason must then be
        // UserCancel.
        val session = waitFor { shopAdmin("/admin/state?token=$token").getJSONObject("session").takeIf { it["state"] == "CANCELLED" } }
        assertEquals("UserCancel", session["cancelReason"])
    }
}
