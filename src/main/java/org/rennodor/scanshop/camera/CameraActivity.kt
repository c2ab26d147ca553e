/*
 * Opens the camera to scan barcodes for one purpose, chosen by a RequestCode in the launching
 * intent, and reports the outcome through setResult before finishing. onCreate reads the mode and
 * asks for camera permission when needed. It then sets up settings, the beep, the network blocker
 * and client, and, in product-adding modes, an item storage handed over through
 * StaticDataExchange. initCamera builds a CameraHandler limited to that mode's barcode types. Each
 * decoded code, or one typed in AddByEanActivity, goes to processResult, which uses scanLocked to
 * handle one code at a time. Failed attempts show a toast and unlock scanning 4 seconds later.
 */
package org.rennodor.scanshop.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logMessage
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.camera.CameraHandler.BarcodeResult
import org.rennodor.scanshop.camera.CommonBarcodeType.CODE_128
import org.rennodor.scanshop.camera.CommonBarcodeType.EAN_13
import org.rennodor.scanshop.camera.CommonBarcodeType.EAN_8
import org.rennodor.scanshop.camera.CommonBarcodeType.ITF
import org.rennodor.scanshop.camera.CommonBarcodeType.QR_CODE
import org.rennodor.scanshop.camera.CommonBarcodeType.UPC_A
import org.rennodor.scanshop.checkout.PaymentActivity
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.AddByEanActivity
import org.rennodor.scanshop.util.StringUtils
import org.rennodor.scanshop.util.getAppVersionName
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

@SuppressLint("Registered")
open class CameraActivity : NCBaseActivity() {
    /**
     * Set in onCreate from the "requestCode" parcelable extra, or forced to CLUBCARD for the
     * application-preferences action; when it is null, initCamera shows the camera error dialog.
     */
    private var requestCode: RequestCode? = null
    /**
     * Registered in onCreate and onResume and cleared in onPause; processResult ignores scans
     * unless its connected flag is true, and onBackPressed stays put while connected is false.
     */
    private var networkBlocker: NetworkBlocker? = null
    /**
     * Built in onCreate, and built again in the START_QR branch after a new server URL is stored.
     */
    private var networkClient: TNetworkClient? = null

    /**
     * Plays only when both the "playSound" intent extra and settings.isSound are true; released in
     * onDestroy.
     */
    private var beepPlayer: MediaPlayer? = null
    private var playSound = false

    /**
     * Taken from the "clubcard_token" extra and passed to addClubcard as secondaryCode.
     */
    private var clubcardToken: String? = null
    private var cameraHandler: CameraHandler? = null
    /**
     * Assigned at the end of onCreate; setFlashOn reaches it only after cameraHandler.setTorch
     * returns non-null.
     */
    private lateinit var flashFab: FloatingActionButton
    /**
     * Holds the torch state last confirmed by setTorch, so repeated requests for the same state do
     * nothing.
     */
    private var flashOn: Boolean = false
    private val cameraUi = TStaticConfiguration.createCameraUI()

    /**
     * Handler() binds to the looper of the constructing thread, which for an Activity is the main
     * thread; callbacks use it to move toasts, dialogs and indicators onto the UI.
     */
    protected val mainHandler = Handler()
    /**
     * Created only in the PRODUCT_ADD, ADMIN_RESCAN and ADMIN_FULL_RESCAN modes; the PRODUCT_ADD
     * scan path uses it for lookups.
     */
    protected var itemStorage: TItemStorage? = null
    /**
     * Assigned in onCreate after the camera permission check and read by processResult for
     * vibration and sound.
     */
    lateinit var settings: TSettingsClient

    /**
     * Protected accessor over the private flag; subclasses and the delayed unlock lambdas go
     * through it.
     */
    protected var scanLocked_: Boolean
        get(): Boolean {
            return scanLocked
        }
        set(value) {
            this.scanLocked = value
        }

    /**
     * Becomes true when a scan is accepted. It stays true until the activity finishes or a delayed
     * reset clears it, and while it is true processResult returns false at once.
     */
    private var scanLocked = false

    companion object {}

    /**
     * Parcels only the ordinal, and createFromParcel indexes values() with it, so the order of
     * constants defines the parcel format; an out-of-range int makes values() throw.
     */
    enum class RequestCode: Parcelable {
        CLUBCARD, PRODUCT_ADD, PRODUCT_REMOVE, START_QR, FINISH_QR, QR_RAW, ADMIN_RESCAN, ADMIN_FULL_RESCAN,
        TRANSFER_CODE_REQUEST, ADMIN_LOGIN, PRICE_CHECK;

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(ordinal)
        }

        /**
         * Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
         * lookup expects.
         */
        companion object CREATOR: Parcelable.Creator<RequestCode> {
            override fun createFromParcel(parcel: Parcel): RequestCode {
                return values()[parcel.readInt()]
            }

            override fun newArray(size: Int): Array<RequestCode?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Posted to the main handler because the camera factory's error callback can call it; the
     * dialog's button closes the activity.
     */
    private fun cameraError() {
        mainHandler.post {
            showDialogWithResAndText(R.string.camera_load_failed,
                    buttonClick = { finish() })
        }
    }

    private fun hasCameraFeature(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    /**
     * Picks the barcode types from requestCode, wires decoded results to processResult and errors
     * to cameraError, and builds the CameraHandler that onResume and onPause start and stop.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun initCamera() {
        if (requestCode == null)
            cameraError()
        else if (!hasCameraFeature()) {
            cameraError()
        } else {
            val factory = CameraHandlerFactory(this).apply {
                setCallback {
                    barcodeResult -> processResult(barcodeResult)
                }
                setErrorCallback {
                    cameraError()
                }
            }

            // The when is exhaustive over the enum, so each new constant needs a branch here.
            // CLUBCARD accepts only CODE_128, and PRODUCT_REMOVE accepts the product set without
            // QR_CODE.
            val barcodeTypes = when(requestCode!!) {
                RequestCode.PRODUCT_ADD,
                RequestCode.ADMIN_RESCAN,
                RequestCode.ADMIN_FULL_RESCAN,
                RequestCode.PRICE_CHECK -> arrayOf(EAN_8, EAN_13, CODE_128, UPC_A, QR_CODE, ITF)
                RequestCode.PRODUCT_REMOVE -> arrayOf(EAN_8, EAN_13, CODE_128, UPC_A, ITF)
                RequestCode.CLUBCARD -> arrayOf(CODE_128)
                RequestCode.START_QR,
                RequestCode.FINISH_QR,
                RequestCode.QR_RAW,
                RequestCode.TRANSFER_CODE_REQUEST,
                RequestCode.ADMIN_LOGIN -> arrayOf(QR_CODE)
            }
            // The camera_target_left view is handed to the factory as the scan target area.
            val targetView = findViewById<View>(R.id.camera_target_left)
            cameraHandler = factory.setBarcodeTypes(barcodeTypes).setTargetView(targetView).build()

            // build() can return null; that case gets the same error dialog as a missing camera.
            if (cameraHandler == null) {
                logMessage("failed to setup camera handler, camera setup unsuccessful")
                cameraError()
            }
        }
    }

    /**
     * Parses the code as a Long; "12345" finishes with exitCode 12345. Anything non-numeric, blank
     * or beyond Long range becomes null, which shows a toast and unlocks scanning after 4000 ms.
     */
    private fun finishWithCode(exitCodeString: String) {
        val exitCode = exitCodeString.toLongOrNull()

        if(exitCode != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("exitCode", exitCode)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            mainHandler.post {
                toastFromResource(R.string.please_scan_a_valid_code)
            }

            mainHandler.postDelayed({ this.scanLocked_ = false }, 4000)
        }
    }

    /**
     * Returns false only when a scan is in progress or the network blocker is absent or not
     * connected. Every accepted code returns true, including codes later rejected. It is called
     * from the camera callback and from onActivityResult.
     */
    fun processResult(barcodeResult: BarcodeResult): Boolean {
        if (scanLocked || networkBlocker?.connected != true)
            return false

        // Locking before feedback and network work drops the frames the camera keeps decoding
        // while this code is handled.
        scanLocked_ = true

        if (settings.isVibrate) {
            logMessage("vibrating")
            // API 26 and later use a 100 ms VibrationEffect; older versions use the plain 100 ms
            // vibrate call.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
            }
        }
        if (settings.isSound && playSound) {
            logMessage("playing sound")
            beepPlayer?.start()
        }

        when(requestCode) {
            RequestCode.PRODUCT_ADD -> {
                val barcode = barcodeResult.barcode
                // Leading zeros are removed for lookups and results, so "0004012345" becomes
                // "4012345" and "000" becomes an empty string.
                val trimmedBarcode = barcode.trimStart('0')

                logMessage("barcode type: ${barcodeResult.type}")

                // a QR code scanned while expecting product codes is handled as a finish code
                if (barcodeResult.type == QR_CODE) {
                    logMessage("qr code scanned, trying to finish shopping")
                    finishWithCode(barcode)

                    return true
                }

                // An article already in storage returns just the barcode. A missing token or
                // branchId also returns the barcode with no lookup. Only otherwise is the article
                // fetched.
                if (itemStorage?.contains(trimmedBarcode) == true) {
                    val resultIntent = Intent()
                    resultIntent.putExtra("barcode", trimmedBarcode)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                    return true
                } else if (intent.getStringExtra("token") == null || intent.getStringExtra("branchId") == null) {
                    val resultIntent = Intent()
                    resultIntent.putExtra("barcode", trimmedBarcode)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                    return true
                }

                // Torch off and waiting indicator shown before the fetch; the indicator is hidden
                // only on the retry path, since success finishes the activity.
                mainHandler.post {
                    setFlashOn(false)
                    showWaitingIndicator()
                }
                // Any error code other than 1000 finishes with the barcode, adding "tArticle" read
                // back from storage when an article arrived. Code 1000 shows could_not_connect and
                // unlocks after 4 seconds.
                itemStorage!!.fetch(trimmedBarcode, intent.getStringExtra("token"),
                        intent.getStringExtra("branchId")!!) { article, error ->
                    if (error != 1000) {
                        val resultIntent = Intent()
                        if (article != null)
                            resultIntent.putExtra("tArticle", itemStorage!!.get(trimmedBarcode, true))
                        resultIntent.putExtra("barcode", trimmedBarcode)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        mainHandler.postDelayed({
                            toastFromResource(R.string.could_not_connect)
                            this.scanLocked_ = false
                            hideWaitingIndicator()
                        }, 4000)
                    }
                }
                return true
            }
            // These modes only return the zero-trimmed barcode and then leave the when to reach
            // the shared finish() below.
            RequestCode.PRODUCT_REMOVE,
            RequestCode.PRICE_CHECK,
            RequestCode.ADMIN_LOGIN ->  {
                val barcode = barcodeResult.barcode.trimStart('0')

                val resultIntent = Intent()
                resultIntent.putExtra("barcode", barcode)
                setResult(Activity.RESULT_OK, resultIntent)
            }
            RequestCode.START_QR -> {
                mainHandler.post {
                    setFlashOn(false)
                    showWaitingIndicator()
                }

                val barcode = barcodeResult.barcode

                // A scanned store code must give both a branch id and a server URL; if either is
                // blank, the scan fails after 4 seconds with could_not_start_session.
                val (branchId, serverUrl) = StringUtils.parseStoreInfo(barcode)

                if (branchId.isBlank() || serverUrl.isBlank()) {
                    mainHandler.postDelayed({
                        toastFromResource(R.string.could_not_start_session)
                        this.scanLocked_ = false
                        hideWaitingIndicator()
                    }, 4000)

                    return true
                }

                // The server URL is stored before the new client is built and startSession is
                // called.
                settings.setServerUrl(serverUrl)
                networkClient = TNetworkClient(this, networkBlocker!!)
                val shopRegion = findByBranchId(branchId)
                val ccInUse = settings.getClubcard(shopRegion)
                // The location sent is fixed at 0.0, 0.0. The completion work runs on
                // AsyncTask.execute's background executor, not on the callback's thread.
                networkClient?.startSession(branchId, ccInUse, TNetworkClient.DeviceLocation(0.0, 0.0), getAppVersionName(),
                        onComplete = { sessionData ->
                            AsyncTask.execute {
                                // A missing currency falls back to "CZK" and a missing shop name
                                // to an empty string.
                                val session = TSession(this.filesDir, sessionData.expire, sessionData.token, sessionData.branchId,
                                        sessionData.currency ?: "CZK", sessionData.onlinePayment,
                                        sessionData.name ?: "", this, sessionData.fastEndOfTrip,
                                        sessionData.sessionExpirationTimeMin)
                                session.flush()

                                val resultIntent = Intent()
                                resultIntent.putExtra("shopDisplayName", sessionData.name)
                                resultIntent.putExtra("shopAddress", sessionData.address)
                                resultIntent.putExtra("session", session.storagePath)
                                resultIntent.putExtra("branchId", session.branchId)
                                setResult(Activity.RESULT_OK, resultIntent)
                                settings.setLastVisitedShop(session.branchId)

                                // With a clubcard stored for the shop's region, it is marked
                                // recent and online payment is checked, finishing when that check
                                // calls back. Without one, the activity finishes at once, since
                                // the result was already set.
                                if (ccInUse.isNotEmpty()) {
                                    settings.setRecentClubcard(shopRegion)
                                    networkClient?.checkClubcardOnlinePayment(ccInUse, OnlinePayStoredCallback(this),
                                            { _, _ -> finish() })
                                } else {
                                    finish()
                                }
                            }
                        },
                        onError = { errorCode, _ ->
                            logMessage("starting session failed, error code: $errorCode")
                            mainHandler.postDelayed({
                                // Code 1000 selects could_not_connect and any other code
                                // could_not_start_session; the toast, unlock and hiding of the
                                // indicator all happen together 4 seconds later.
                                toastFromResource(
                                        if (errorCode == 1000) R.string.could_not_connect
                                        else R.string.could_not_start_session)
                                this.scanLocked_ = false
                                hideWaitingIndicator()
                            }, 4000)
                        })

                return true
            }
            RequestCode.CLUBCARD -> {
                mainHandler.post {
                    setFlashOn(false)
                    showWaitingIndicator()
                }

                val clubcard = barcodeResult.barcode

                logMessage("trying to add clubcard: $clubcard")

                // The clubcard's region decides validity and is the key under which settings store
                // it; a null region shows clubcard_invalid_code.
                val shopRegion = StringUtils.findRegionByClubcard(clubcard)
                if (shopRegion != null) {
                    // On success the card is stored and marked recent, and "nc_clubcard_added" is
                    // returned. The activity finishes when the online payment check calls back.
                    networkClient?.addClubcard(clubcard, onComplete = {
                        this.settings.setClubcard(shopRegion, clubcard)
                        this.settings.setRecentClubcard(shopRegion)

                        val resultIntent = Intent()
                        resultIntent.putExtra("nc_clubcard_added", clubcard)
                        setResult(Activity.RESULT_OK, resultIntent)
                        networkClient?.checkClubcardOnlinePayment(clubcard, OnlinePayStoredCallback(this),
                                { _, _ -> finish() })
                    },
                            onError = { errorCode, _ ->
                                mainHandler.post {
                                    // The error toast appears at once, but the unlock waits its
                                    // separate 4 second delay.
                                    toastFromResource(
                                            if (errorCode == 1000) R.string.could_not_connect
                                            else R.string.clubcard_add_error)
                                    hideWaitingIndicator()
                                }

                                mainHandler.postDelayed({ this.scanLocked_ = false }, 4000)
                            }, secondaryCode = clubcardToken)

                } else {
                    mainHandler.post {
                        toastFromResource(R.string.clubcard_invalid_code)
                        hideWaitingIndicator()
                    }

                    mainHandler.postDelayed({ this.scanLocked_ = false }, 4000)
                }

                return true
            }
            RequestCode.FINISH_QR -> {
                val payload = barcodeResult.barcode
                finishWithCode(payload)
                return true
            }
            // Returns the raw scanned text as "qrcode" and then reaches the shared finish().
            RequestCode.QR_RAW -> {
                val barcode = barcodeResult.barcode
                val resultIntent = Intent().putExtra("qrcode", barcode)
                setResult(Activity.RESULT_OK, resultIntent)
            }
            RequestCode.TRANSFER_CODE_REQUEST -> {
                val barcode = barcodeResult.barcode
                // A valid transfer code starts PaymentActivity with its token, cash code and
                // region, then falls through to finish() without a result. A null code gets a
                // toast and unlocks after 4 seconds.
                val transferCode = StringUtils.parsePaymentTransferCode(barcode)
                if (transferCode != null) {
                    // This local intent shadows the activity's own intent within this branch.
                    val intent = Intent(this, PaymentActivity::class.java)
                    intent.putExtra("token", transferCode.token)
                    intent.putExtra("nc_online_payment", true)
                    intent.putExtra("nc_cash_code", transferCode.cashCode)
                    intent.putExtra("nc_region", transferCode.region.region)

                    settings.setServerUrl(transferCode.server)
                    startActivity(intent)
                } else {
                    mainHandler.post {
                        toastFromResource(R.string.please_scan_a_valid_code)
                    }

                    mainHandler.postDelayed({ this.scanLocked_ = false }, 4000)

                    return true
                }
            }
            else -> {
                // Every enum constant has its own branch above, so only a null requestCode arrives
                // here.
                logMessage("wrong request code, nothing is being processed")
                return true
            }
        }

        // Shared exit for PRODUCT_REMOVE, PRICE_CHECK, ADMIN_LOGIN, QR_RAW and a successful
        // TRANSFER_CODE_REQUEST.
        finish()

        return true
    }

    /**
     * Request code 9966 is matched in onActivityResult to feed the typed code into processResult.
     */
    private fun openAddByEan() {
        val intent = Intent(this, AddByEanActivity::class.java)
        startActivityForResult(intent, 9966)
    }

    /**
     * Does nothing when the state already matches. flashOn and the icon change only when setTorch
     * returns non-null, and nothing changes while cameraHandler is null.
     */
    private fun setFlashOn(on: Boolean) {
        if (flashOn == on) return

        cameraHandler?.setTorch(on)?.also {
            flashOn = on
            flashFab.setImageResource(if (flashOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
        }
    }

    /**
     * Only PRODUCT_ADD, PRICE_CHECK and PRODUCT_REMOVE get a working keyboard button; every other
     * mode hides it.
     */
    private fun updateKeyboardButton(requestCode: RequestCode?) {
        when (requestCode) {
            RequestCode.PRODUCT_ADD,
            RequestCode.PRICE_CHECK,
            RequestCode.PRODUCT_REMOVE -> {
                val button = findViewById<View>(R.id.camera_fab_keyboard)
                button?.setOnClickListener {
                    openAddByEan()
                }
            }
            else -> {
                val button = findViewById<View>(R.id.camera_fab_keyboard)
                button?.visibility = View.GONE
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 9903 matches the permission request in onCreate. An empty grantResults array counts as a
        // denial.
        if(requestCode == 9903) {
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logMessage("camera permission granted")
                mainHandler.post {
                    // Recreating reruns onCreate, which now passes the permission check and
                    // finishes setup.
                    recreate()
                }
            } else {
                logMessage("camera permission denied")
                showDialogWithResAndText(R.string.camera_permission_error,
                        buttonClick = { finish() })
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The typed code is wrapped as CODE_128 with an empty rectangle, so PRODUCT_ADD never
        // takes it for a QR finish code.
        if (requestCode == 9966 && resultCode == Activity.RESULT_OK && data != null) {
            if (!data.hasExtra("barcode")) return
            val barcode = data.getStringExtra("barcode")!!
            val barcodeResult = BarcodeResult(barcode, CODE_128, RectF(0f, 0f, 0f, 0f), null)
            // onPause cleared the blocker while AddByEanActivity was in front, and this callback
            // comes before onResume, so processResult would otherwise find no blocker and drop the
            // code.
            if (networkBlocker == null) {
                networkBlocker = registerNetworkBlocker()
            }
            processResult(barcodeResult)
        }
    }

    override fun onBackPressed() {
        // Back leaves when there is no blocker or it is connected; it is ignored only while
        // connected is false.
        if (networkBlocker?.connected != false)
            super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, since the permission, storage, UI and camera steps below all depend on
        // the mode.
        requestCode = intent.getParcelableExtra("requestCode") as RequestCode?

        // for scanning clubcard via app settings
        if (intent.action == "android.intent.action.APPLICATION_PREFERENCES") {
            logMessage("scanning clubcard from settings")
            requestCode = RequestCode.CLUBCARD
        }

        // Defaults to false when the extra is absent.
        playSound = intent?.getBooleanExtra("playSound", false) ?: false

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Returning here leaves settings, flashFab and the camera uninitialised;
            // onRequestPermissionsResult recreates the activity once permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 9903)
            return
        }

        if (intent.hasExtra("clubcard_token")) {
            clubcardToken = intent.getStringExtra("clubcard_token")
        }

        settings = TSettingsClient.instance
        resetSystemBars(settings)

        // From Lollipop on, the layout extends under a transparent status bar for a full-screen
        // camera view.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.decorView.systemUiVisibility = flags
            window.statusBarColor = Color.TRANSPARENT
        }

        beepPlayer = MediaPlayer.create(applicationContext, R.raw.beep)

        if (networkBlocker == null) {
            networkBlocker = registerNetworkBlocker()
        }
        // Built here because the item storage below needs it.
        networkClient = TNetworkClient(this, networkBlocker!!)

        when(requestCode) {
            RequestCode.PRODUCT_ADD,
            RequestCode.ADMIN_RESCAN,
            RequestCode.ADMIN_FULL_RESCAN -> {
                // The storage is removed from StaticDataExchange right after it is read, so one
                // handed-over key is used once. A value that is not a HashMap falls back to empty
                // storage.
                itemStorage = if (intent.hasExtra("itemStorage")) {
                    val storageKey = intent.getStringExtra("itemStorage")!!
                    val storage = StaticDataExchange.get(storageKey)
                    StaticDataExchange.remove(storageKey)

                    if (storage is HashMap<*, *>) {
                        TItemStorage(networkClient!!, storage as HashMap<String, TArticle>)
                    } else {
                        logMessage("failed to read TItemStorage from data exchange")
                        TItemStorage(networkClient!!)
                    }
                } else {
                    logMessage("asked to scan and add, but no TItemStorage provided")
                    TItemStorage(networkClient!!)
                }
            }
            else -> {
            }
        }

        // cameraUi.requestCamera and the keyboard button run only with a mode; initCamera runs
        // either way and shows the error dialog for a null mode.
        requestCode?.also {
            cameraUi.requestCamera(this, it)
            updateKeyboardButton(it)
        }
        initCamera()

        // camera-overlay controls
        findViewById<FloatingActionButton>(R.id.camera_fab_close).setOnClickListener{
            // Closing returns RESULT_CANCELED with the launching intent as data.
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
        flashFab = findViewById(R.id.camera_fab_flash)
        // Each tap asks for the opposite of the confirmed torch state.
        flashFab.setOnClickListener {
            setFlashOn(!flashOn)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The beep player is released here, and the blocker is unregistered if onPause has not
        // already cleared it.
        beepPlayer?.release()
        if(networkBlocker != null) {
            unregisterNetworkBlocker(networkBlocker!!)
        }
    }

    override fun onPause() {
        super.onPause()
        // The blocker is dropped while paused and the camera stops; onResume registers a new
        // blocker and restarts the camera.
        unregisterNetworkBlocker(networkBlocker)
        networkBlocker = null
        cameraHandler?.stop()
    }

    override fun onResume() {
        super.onResume()
        // Registers a fresh blocker only if none exists, since onCreate or onActivityResult may
        // already have made one.
        if (networkBlocker == null) {
            networkBlocker = registerNetworkBlocker()
        }
        cameraHandler?.start()
    }
}
