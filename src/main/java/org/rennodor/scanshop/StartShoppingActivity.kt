/*
 * Runs the screen before shopping starts. A store QR scan or the location flow supplies a
 * TSession, and showShopReady then checks the EULA and the clubcard region. Once those pass, the
 * blue button switches from QR scanning to product scanning. The first product (from the camera,
 * or from the price check with a count) goes into pendingBarcode, pendingArticle and itemCount and
 * counts down the latch. That wakes the background thread started in onCreate, which posts
 * startShopping to the UI thread. startShopping inserts the item, flushes the session and passes
 * its storage path to the callback built with a ShoppingClientActivity intent. session must be set
 * before showShopReady, startShopping or the EULA result branch run, because they dereference it
 * with !!.
 */
package org.rennodor.scanshop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evernote.android.state.State
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logDebug
import java.io.File
import java.util.concurrent.CountDownLatch
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.events.TSessionUtils
import org.rennodor.scanshop.locationService.LocationActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.ChangeMemberCardActivity
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.PriceCheckActivity
import org.rennodor.scanshop.support.PlayServicesChecker
import org.rennodor.scanshop.util.CertSignatureCheck
import org.rennodor.scanshop.util.ExpirationDialogInteface
import org.rennodor.scanshop.util.ExpirationUtil
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.localizeIfChanged
import org.rennodor.scanshop.util.showDialogWithResIds
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.hideWaitingIndicator

class StartShoppingActivity : NCBaseActivity(), ExpirationDialogInteface {

    /**
     * Taken from the shared TSettingsClient instance in onCreate before any other member uses it;
     * sound, EULA and clubcard checks all read it.
     */
    private lateinit var settings: TSettingsClient
    /**
     * True once a session has been presented; it picks product scanning over QR scanning after a
     * permission grant or a Play Services retry, and it is kept across recreation by the State
     * annotation.
     */
    @field:State
    var qrDone: Boolean = false
    @field:State
    var shopDisplayName: String? = null
    private var session: TSession? = null
    private var blueButton: View? = null
    private var closeButton: ImageButton? = null
    /**
     * Filled by the camera or price-check result just before the latch counts down; startShopping
     * reads it, and it takes precedence over pendingArticle when both are set.
     */
    private var pendingBarcode: String? = null
    private var pendingArticle: TArticle? = null
    /**
     * Quantity inserted with the pending item; it stays 1 unless the price-check result (request
     * 9671) supplies a positive count, e.g. count 3 gives insertItem(path, 3).
     */
    private var itemCount = 1
    /**
     * Single-use gate between onActivityResult and the waiting thread; after the first countDown,
     * further countDown calls change nothing, so at most one startShopping is posted per activity
     * instance.
     */
    private val latch = CountDownLatch(1)
    private val handler = Handler()
    private var expirationUtil: ExpirationUtil? = null
    /**
     * Set only after showShopReady creates expirationUtil, so onResume and onPause start or stop
     * the timers only once a shop is ready.
     */
    private var expirationStarted = false
    /**
     * Lets the user dismiss the wrong-region clubcard dialog once; after that, showShopReady goes
     * straight to the ready state.
     */
    private var regionWarningShown = false

    private var mediaPlayer: MediaPlayer? = null
    private var networkBlocker: NetworkBlocker? = null
    /**
     * Created lazily on first price-check use; itemStorage wraps it, so both share one client.
     */
    private val networkClient: TNetworkClient by lazy { TNetworkClient(this, null) }
    private val itemStorage: TItemStorage by lazy { TItemStorage(networkClient) }
    private lateinit var startMenu: StartMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = TSettingsClient.instance
        startMenu = StartMenu(this, settings)
        resetSystemBars(settings)
        setContentView(R.layout.activity_start_shopping)

        // Offer to restore a session passed in the intent
        if (savedInstanceState == null && intent.hasExtra("tsession")) {
            // The intent carries a file path for the session; the dialog is offered only when that
            // file still exists, and only on a fresh start, not on recreation.
            val sessionPath: String = intent.getStringExtra("tsession")!!
            if (File(sessionPath).exists()) {
                TSessionUtils.restoreSessionDialog(sessionPath, this, ShoppingClientActivity::class.java)
            }
        }

        // Attach blue button to QR scanner
        blueButton = findViewById(R.id.start_shopping_blue_button)
        blueButton?.setOnClickListener { view ->
            onScanButtonClick(this, view)
        }


        // onSaveInstanceState stores the session's storage path as a String; a String is
        // Serializable, so reading it back with getSerializable and a cast works, and the session
        // is rebuilt from that file.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tsession")) {
                val serializedSession = savedInstanceState.getSerializable("tsession") as String
                session = TSession.fromSerializable(serializedSession, filesDir, this)
            }
        }


        val toolbar = findViewById<View>(R.id.start_shopping_toolbar) as Toolbar
        toolbar.inflateMenu(R.menu.start_menu)

        toolbar.setOnMenuItemClickListener { item -> startMenu.onMenuItemSelected(item) }

        findViewById<View>(R.id.start_shopping_more).setOnClickListener { toolbar.showOverflowMenu() }

        
        findViewById<View>(R.id.start_shopping_price_check_button)
                .setOnClickListener { it: View -> onPriceCheckClick(this, it) }

        closeButton = findViewById(R.id.start_shopping_close)
        closeButton ?.setOnClickListener { it: View -> onCloseClick(this, it)}

        // qrDone is restored by the State annotation, so a recreated screen returns to the ready
        // view instead of the QR prompt.
        if (qrDone) showShopReady()

        // Wait in the background for an item to be chosen, then start shopping
        Thread{awaitSessionAndStart(this)}.start()
    }

    /**
     * Runs the signer check off the UI thread; the callback runs on the UI thread only when the
     * check passes, and otherwise nothing further happens.
     */
    private fun checkCertificateAsync(callback: (Boolean) -> Unit) {
        Thread {
            val valid = CertSignatureCheck.isValidSigner(applicationContext)
            if (valid) {
                runOnUiThread { callback(valid) }
            }
        }.start()
    }




    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return startMenu.onCreateMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return startMenu.onMenuItemSelected(item)
    }

    /**
     * Back is swallowed while the registered blocker reports no connection.
     */
    override fun onBackPressed() {
        // Ignore back while the network blocker reports no connection
        if (networkBlocker?.connected == false) return
        val intent: Intent
        // With no clubcards the user goes back to first start; with clubcards but no session the
        // task is only sent to the background, and otherwise this screen is restarted fresh.
        if (settings.nonEmptyClubcards.isEmpty()) {
            intent = Intent(this, FirstStartActivity::class.java)
        } else {
            if (session == null) {
                moveTaskToBack(true)
                return
            }
            intent = Intent(this, StartShoppingActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The network blocker is registered here and unregistered in onPause, so it is active only
     * while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        networkBlocker= registerNetworkBlocker()


        if (expirationStarted) expirationUtil?.scheduleCheck()
        // With auto focus on and no session yet, the location flow is started; its result either
        // presents a session or, when cancelled, runs the back handling.
        if (TStaticConfiguration.autoFocusEnabled && session == null) {
            val intent = Intent(this, LocationActivity::class.java)
            intent.putExtra("requestCode", LocationActivity.getRequestCode())
            startActivityForResult(intent, LocationActivity.getRequestCode())
        }
        localizeIfChanged(this, handler, false)
        val toolbar = findViewById<View>(R.id.start_shopping_toolbar) as Toolbar
        startMenu.applyMenuVisibility(toolbar.menu)
    }

    /**
     * Only the path is saved; the session itself is flushed in onPause, so the file holds current
     * data when it is read back in onCreate.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        if (session != null) {
            bundle.putString("tsession", session!!.storagePath)
        }
    }

    /**
     * The session is flushed so that startShopping, or a restart, can reload it from storagePath.
     */
    protected override fun onPause() {
        releasePlayer()
        super.onPause()
        unregisterNetworkBlocker(networkBlocker)
        networkBlocker = null
        if (session != null) {
            session!!.flush()
        }
        if (expirationStarted) {
            expirationUtil?.stopTimers()
            expirationUtil?.cancelCheck()
        }
    }

    override fun onDestroy() {
        logDebug("StartShoppingActivity onDestroy")

        if (session != null) {
            session!!.flush()
            session!!.unregisterHandler()
        }
        if (expirationUtil != null) {
            expirationUtil!!.cancelCheck()
        }
        if (mediaPlayer != null) mediaPlayer!!.release()
        // The thread wakes, sees isDestroyed and posts nothing that starts shopping.
        latch.countDown()   // ends the waiting thread; a destroyed screen starts no shopping
        super.onDestroy()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each branch matches the request code used by the launch helpers or dialogs below;
        // results with RESULT_OK and data drive the flow, and other results mostly fall through
        // with no action.
        if (requestCode == CameraActivity.RequestCode.START_QR.ordinal) {
            if (resultCode == RESULT_OK && data != null) {
                presentTSession(data)
            }
        } else if (requestCode == CameraActivity.RequestCode.PRODUCT_ADD.ordinal) {
            if (resultCode == RESULT_OK && data != null) {
                // Either a plain barcode or an already resolved article
                if (data.hasExtra("barcode")) {
                    // Storing the item and then counting down hands control to
                    // awaitSessionAndStart; the item is read later on the UI thread in
                    // startShopping.
                    pendingBarcode = data.getStringExtra("barcode")
                } else if (data.hasExtra("tArticle")) {
                    pendingArticle = (data.getSerializableExtra("tArticle") as TArticle)
                }
                latch.countDown()
            }
        } else if (requestCode == LocationActivity.getRequestCode()) {
            if (resultCode == RESULT_OK && data != null) {
                presentTSession(data)
            } else if (resultCode == RESULT_CANCELED) {
                this.onBackPressed()
            }
        } else if (requestCode == PlayServicesChecker.minVersion) {
            // Retry launching the camera after the Play Services check
            if (qrDone) launchProductAddCamera() else launchQrCamera()
        } else if (requestCode == 9501) {
            // Nothing to do for this request
        } else if (requestCode == CameraActivity.RequestCode.TRANSFER_CODE_REQUEST.ordinal) {
            // A successful transfer code ends this screen outright.
            if (resultCode == RESULT_OK) this.finish()
        } else if (requestCode == CameraActivity.RequestCode.PRICE_CHECK.ordinal) {
            // A price-check scan is resolved to an article and shown in PriceCheckActivity, whose
            // own result comes back as request 9671.
            if (resultCode == RESULT_OK) {
                handleScannedBarcode(data)
            }
        } else if (requestCode == 9916) {
            // Returning from the EULA re-runs the ready checks only if it was accepted; otherwise
            // the screen stays as it was.
            if (settings.isEulaAccepted(findByBranchId(session!!.branchId).region)) {
                showShopReady()
            }
        } else if (requestCode == 9915) {
            // Returning from the clubcard change always re-runs the checks, which may show the
            // region dialog again.
            showShopReady()
        } else if (requestCode == 9671) {
            // Only result code 1 with a non-null path and a positive count adds the item; a count
            // of 0 or a missing extra leaves the latch untouched.
            if (resultCode == 1) {
                val itemPath: String? = data?.getStringExtra("itemPath")
                val count = data?.getIntExtra("count", 0) ?: 0
                if (itemPath != null && count > 0) {
                    pendingBarcode = itemPath
                    itemCount = count
                    latch.countDown()
                }
            }
        }
    }


    /**
     * Initializes a freshly fetched serialized TSession file
     * @param data: Intent received from CameraActivity or LocationActivity
     */
    private fun presentTSession(data: Intent) {
        // Sets qrDone before showShopReady so that later camera launches pick product scanning; a
        // missing shop name becomes an empty string shown in the ready view.
        qrDone = true
        shopDisplayName = data.getStringExtra("shopDisplayName") ?: ""
        val sessionPath: String = data.getStringExtra("session")!!
        session = TSession.fromSerializable(sessionPath, filesDir, this)
        showShopReady()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray
    ) {
        // 9901 is the code both scan buttons use when asking for the camera; on grant, the camera
        // matching the current stage is launched.
        if (requestCode == 9901) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("StartShoppingActivity", "camera permission granted")
                if (qrDone) {
                    launchProductAddCamera()
                } else {
                    launchQrCamera()
                }
            } else {
                Log.d("StartShoppingActivity", "camera permission denied")

                showDialogWithResAndText(R.string.camera_permission_error)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The previous player is released before a new one is created, so at most one sound plays at a
     * time; nothing plays when sound is off in settings.
     */
    protected fun playSound(resource: Int, loop: Boolean? = false) {
        if (settings.isSound) {
            if (mediaPlayer != null) mediaPlayer!!.release()
            mediaPlayer = MediaPlayer.create(this, resource)
            mediaPlayer?.start()
            mediaPlayer?.setLooping(loop?:false)
        }
    }

    override fun onExtend() {
        // Play the timeout sound in a loop
        playSound(R.raw.timeout_expired, true)
    }

    override fun onExpired() {
        releasePlayer()
    }

    /**
     * Releases only when sound is enabled, matching playSound, which creates players only in that
     * case.
     */
    protected fun releasePlayer() {
        if (settings.isSound && mediaPlayer != null) {
            mediaPlayer!!.release()
        }
    }

    /**
     * Before a shop is ready, the blue button asks for the camera permission first and then starts
     * QR scanning.
     */
    private fun onScanButtonClick(context: StartShoppingActivity, view: View) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    context, arrayOf<String>(Manifest.permission.CAMERA),
                    9901
            )
        } else {
            context.launchQrCamera()
        }
    }

    private fun onPriceCheckClick(context: StartShoppingActivity, view: View) {
        context.launchPriceCheckCamera()
    }

    /**
     * When this is the task root, finishing would leave no screen behind, so first start is opened
     * first.
     */
    private fun onCloseClick(context: StartShoppingActivity, view: View) {
        if (context.isTaskRoot) {
            context.startActivity(Intent(context, FirstStartActivity::class.java))
        }
        context.finish()
    }

    /**
     * Three outcomes: the EULA is not accepted for the branch region, so it is opened; the ready
     * view is shown; or the wrong-region dialog appears.
     */
    private fun showShopReady() {
        // Check region compatibility and eula
        val branchId = session!!.branchId
        if (!settings.isEulaAccepted(findByBranchId(branchId).region)) {
            openEula(findByBranchId(branchId))
        } else if (regionWarningShown || settings.nonEmptyClubcards.isEmpty() || (settings
                        .getClubcard(findByBranchId(branchId)) != "")) {
            // The ready view is shown when the region warning was already dismissed, when no
            // clubcards exist, or when a clubcard for this branch compares unequal to the empty
            // string.
            findViewById<TextView>(R.id.start_shopping_tap_to_scan).visibility = View.VISIBLE
            findViewById<TextView>(R.id.start_shopping_find_qr).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.start_shopping_ready).visibility = View.VISIBLE
            findViewById<TextView>(R.id.start_shopping_shop_name).text = shopDisplayName
            findViewById<ImageView>(R.id.start_shopping_icon_qr).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.start_shopping_icon_barcode).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.start_shopping_price_check_button).visibility = View.VISIBLE
            // The blue button is rebound here so that the next tap scans a product instead of a QR
            // code.
            blueButton?.setOnClickListener { view ->
                onStartButtonClick(this, view)
            }
            // Expiration tracking starts only once the shop is ready, and scheduleCheck begins it
            // at once.
            expirationUtil = ExpirationUtil(this, session, null, application, this, this)
            expirationUtil?.scheduleCheck()
            expirationStarted = true
        } else {
            // The first button of the dialog opens the clubcard change (result 9915); the other
            // marks the warning as shown and re-runs the checks so the ready view appears.
            val message: String = getString(R.string.clubcard_wrong_region)
            showMessageDialog(message, null, {
                startActivityForResult(
                    Intent(this, ChangeMemberCardActivity::class.java),
                    9915
                )
            }, {
                regionWarningShown = true
                showShopReady()
            })
        }
    }


    /**
     * Pauses the expiration check while the product camera is open, then follows the same
     * permission path as the QR button.
     */
    private fun onStartButtonClick(context: StartShoppingActivity, view: View) {
        val expirationUtil = context.expirationUtil
        expirationUtil?.cancelCheck()

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.CAMERA),
                9901
            )
        } else {
            context.launchProductAddCamera()
        }
    }

    private fun launchProductAddCamera() {
        val intent = Intent(this, CameraActivity::class.java).apply {

            // The enum goes in as a Parcelable, while its ordinal is the request code that
            // onActivityResult matches.
            putExtra("requestCode", CameraActivity.RequestCode.PRODUCT_ADD as Parcelable)
            putExtra("token", session?.token)
            putExtra("branchId", session?.branchId)
            putExtra("playSound", true)
        }
        startActivityForResult(intent, CameraActivity.RequestCode.PRODUCT_ADD.ordinal)
    }

    private fun launchQrCamera() {
        val intent = Intent(this, CameraActivity::class.java).apply {
            putExtra("requestCode", CameraActivity.RequestCode.START_QR as Parcelable)
            putExtra("playSound", true)
        }
        startActivityForResult(intent, CameraActivity.RequestCode.START_QR.ordinal)
    }

    private fun launchPriceCheckCamera() {
        val intent = Intent(this, CameraActivity::class.java).apply {
            putExtra("requestCode", CameraActivity.RequestCode.PRICE_CHECK as Parcelable)
            putExtra("playSound", true)
        }
        startActivityForResult(intent, CameraActivity.RequestCode.PRICE_CHECK.ordinal)
    }

    /**
     * Runs on the UI thread from awaitSessionAndStart after the latch is released.
     */
    private fun startShopping() {
        val intent = Intent(this, ShoppingClientActivity::class.java)
        // A session flushed in onPause is reloaded from its file before items are inserted into
        // it.
        if (session != null && session!!.flushed) {
            session = TSession.fromSerializable(session!!.storagePath, filesDir, this)
        }
        val barcode = pendingBarcode
        val article = pendingArticle
        // A barcode is inserted as is; an article is inserted by its articleKey; with neither set,
        // the session is only flushed.
        if (barcode != null) session!!.insertItem(barcode, itemCount)
        else if (article != null) session!!.insertItem(article.articleKey, itemCount)

        session!!.flush()
        val path = session!!.storagePath
        // The session is cleared once its path is captured; with session null, onPause and
        // onDestroy no longer flush or unregister it.
        session = null
        // The next screen is reached only through this callback, which checkCertificateAsync runs
        // only when the signer check passes.
        checkCertificateAsync(
            StartShoppingClientCallback(
                path,
                intent,
                this
            )
        )
    }

    /**
     * Starts the Eula Activity
     * @param region StoreRegion
     */
    private fun openEula(region: NCStoreRegion) {
        val intent = Intent(this, EulaActivity::class.java).apply {
            putExtra("nc_region", region.region)
            putExtra("nc_dialog_backbutton", true)
        }
        startActivityForResult(intent, 9916)
    }

    /**
     * A result without a barcode extra is ignored.
     */
    private fun handleScannedBarcode(data: Intent?) {
        val barcode = data?.getStringExtra("barcode") ?: return

        // First try to retrieve the item from the local cache, to prevent unnecessary network requests
        val item = itemStorage.get(barcode)
        // A cached article opens the price check at once, without a network request or a waiting
        // indicator.
        if (item != null) {
            openPriceCheck(item)
            return
        }

        // Available network required, so show waiting indicator
        showWaitingIndicator()
        // An empty branch id is sent when there is no session, for example during a price check
        // before any QR scan.
        itemStorage.fetch(barcode, session?.token, session?.branchId?:"") { result, error ->
            when {
                // Error code 1000 is shown as a fetch failure; any other missing result is shown
                // as item not found.
                result == null -> {
                    showDialogWithResIds(
                        if (error == 1000) R.string.item_fetch_error else R.string.item_not_found,
                        R.string.error
                    )
                    playSound(R.raw.error_beep)
                }

                // The checks run in order, so a shelf code is rejected before the for-sale check
                // and before the weighted-item check.
                result.articleType == ArticleType.SHELF_CODE -> {
                    showDialogWithResIds(R.string.wrong_code, R.string.error)
                    playSound(R.raw.error_beep)
                }

                !result.isForSale -> {
                    showDialogWithResAndText(R.string.item_not_for_sale)
                }

                // A weighted article with weight 0 cannot be priced, so it gets a dialog instead
                // of the price check.
                result.articleType == ArticleType.WEIGHTED && result.weight == 0 -> {
                    showDialogWithResAndText(R.string.weighted_item_without_weight)
                }

                else -> {
                    openPriceCheck(result)
                }
            }
            // Runs after every branch, so the indicator is hidden whatever the outcome.
            hideWaitingIndicator()
        }
    }


    /**
     * Blocks its own thread until a product result or onDestroy counts the latch down.
     */
    private fun awaitSessionAndStart(activity: StartShoppingActivity) {
        activity.latch.await()
        // the session belongs to the UI thread
        activity.runOnUiThread { if (!activity.isDestroyed) activity.startShopping() }
    }

    private fun openPriceCheck(article: TArticle) {
        val intent = Intent(this, PriceCheckActivity::class.java).apply {
            putExtra("branchId", session?.branchId)
            putExtra("currency", session?.currency)
            putExtra("article", article)
            putExtra("token", session?.token)
        }
        // Its result comes back under 9671, where a positive count adds the article to the
        // session.
        startActivityForResult(intent, 9671)
    }

    companion object
}
