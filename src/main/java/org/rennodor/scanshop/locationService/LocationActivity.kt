/*
 * Lets the user pick a shop and open a shopping session there, then returns the outcome to the
 * calling activity through setResult. A shop comes from the nearest-store GPS lookup, the shop
 * list fragment or a QR scan. For GPS, getCurrentLocation checks permission and the location
 * service, queries the backend and offers the closest shop in a dialog. startSession opens the
 * session on the backend, stores it as a TSession off the main thread and fills the result intent.
 * resultMode together with the saved clubcards decides both the close button's visibility and what
 * back does.
 */
package org.rennodor.scanshop.locationService

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import form.ncore.runtime.findByBranchId
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.StartMenu
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.locationService.fragments.LocationFragment
import org.rennodor.scanshop.locationService.fragments.SelectShopFragment
import org.rennodor.scanshop.locationService.utils.Dialogs
import org.rennodor.scanshop.locationService.utils.addFragment
import org.rennodor.scanshop.locationService.utils.hasLocationPermission
import org.rennodor.scanshop.locationService.utils.isLocationEnabled
import org.rennodor.scanshop.locationService.utils.replaceFragmentWithFade
import org.rennodor.scanshop.locationService.utils.requestLocationPermission
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.getAppVersionName
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.localizeIfChanged
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showFinishShoppingDialog
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

class LocationActivity : NCBaseActivity() {
    /* ======================================== FIELDS ====================================== */

    companion object {
        /**
         * Not read inside this class; other code gets it through getRequestCode.
         */
        private val locationRequestCode = 335
        fun getRequestCode() = locationRequestCode
    }

    internal lateinit var settings: TSettingsClient
    private lateinit var startMenu: StartMenu
    private var closeButton: ImageButton? = null

    /**
     * Assigned in onCreate, so calling getCurrentLocation before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFusedLocationClient: NCFusedLocationProviderClient
    private var created = false
    /**
     * Passed to getLocation by the GPS lookup, while getShopsFromApi passes null in the same
     * position.
     */
    private val searchMode = 1
    private val cameraPermissionRequestCode = 9901

    internal val networkClient by lazy {
        TNetworkClient(this)
    }

    /**
     * Created with the looper of the constructing thread, so every postDelayed callback in this
     * class runs on that thread.
     */
    internal val handler = Handler()

    /**
     * Reloads nothing itself: after the delay (1500 ms by default) it only hides the waiting
     * indicator.
     */
    fun refreshLocations(delay: Long = 1500) {
        handler.postDelayed({
            this.hideWaitingIndicator()
        }, delay)
    }

    /* ======================================== METHODS ====================================== */
    private fun startCameraScan() {
        // start QR code scan
        val cameraIntent = Intent(this, CameraActivity::class.java)
        // The same enum goes in as a Parcelable extra and, through its ordinal, as the request
        // code that onActivityResult matches.
        cameraIntent.putExtra("requestCode", CameraActivity.RequestCode.START_QR as Parcelable)
        cameraIntent.putExtra("playSound", true)
        startActivityForResult(cameraIntent, CameraActivity.RequestCode.START_QR.ordinal)
    }

    /**
     * firstOrNull treats an empty grantResults array, as from an interrupted request, the same as
     * a denial; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // the QR scan asked for the camera
        if (requestCode == cameraPermissionRequestCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCameraScan()
    }

    /**
     * Expects a non-empty list and treats its first entry as the closest store; an empty list
     * makes first() throw NoSuchElementException.
     */
    private fun showCloseStore(locations: List<TNetworkClient.LocationResultData>) {
        val storeName = locations.first().name

        // Both dismiss callbacks only hide the waiting indicator, so choosing the store is left
        // entirely to StartSessionAtClosestStoreAction.
        showFinishShoppingDialog(
            getString(R.string.dialog_closet_market) + " $storeName",
            getString(R.string.dialog_market_text),
            StartSessionAtClosestStoreAction(locations, this),
            {
                this.hideWaitingIndicator()
            },
            {
                this.hideWaitingIndicator()
            }
        )
    }

    fun showSelectShopFragment() {
        replaceFragmentWithFade(R.id.location_fragment,
            SelectShopFragment()
        )
    }

    /**
     * Starts true; while it is true and at least one clubcard is saved, the close button is hidden
     * and back only moves the task to the background.
     */
    private var resultMode = true

    fun isResultMode() = resultMode

    /**
     * The lint warning can be suppressed because hasLocationPermission is checked before the
     * location client is used.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        // Three outcomes: without permission it only requests it (no indicator is shown); with
        // location disabled it hides the indicator and opens the settings dialog; otherwise it
        // shows the indicator and loads the last known location.
        if (hasLocationPermission(this)) {
            if (isLocationEnabled(this)) {
                showWaitingIndicator()
                // A null location, for example when no fix is cached, just hides the indicator and
                // shows no dialog.
                mFusedLocationClient.getLastLocation().requestLastLocation(this) {
                    // GPS location loaded
                    if (it != null) {
                        this.networkClient.getLocation(
                            TStaticConfiguration.countryCode,
                            this.settings.language.uppercase(),
                            TNetworkClient.Location(it.latitude, it.longitude),
                            this.searchMode,
                            {
                                // Skips the dialog if the activity is already finishing by the
                                // time the backend answers.
                                if (!this.isFinishing) {
                                    this.hideWaitingIndicator()
                                    this.showCloseStore(it)
                                }
                            },
                            { _, _ ->
                                // An error occurred
                                this.hideWaitingIndicator()
                            }
                        )
                    } else {
                        this.hideWaitingIndicator()
                    }
                }
            } else {
                this.hideWaitingIndicator()
                // Location service is disabled -> go to settings
                Dialogs().showLocationSettingsDialog(this, R.string.dialog_location_text)
            }
        } else {
            requestLocationPermission(this)
        }
    }

    fun getSettingsValue(): String {
        // Throws NullPointerException when no shop has been visited yet.
        return settings.getLastVisitedShop()!!
    }

    /**
     * Sends no coordinates and no search mode; errors are ignored, so on failure onSuccess is
     * never called and the caller is not notified.
     */
    fun getShopsFromApi(onSuccess: (List<TNetworkClient.LocationResultData>)->Unit) {
        this.networkClient.getLocation(
            TStaticConfiguration.countryCode,
            this.settings.language.uppercase(),
            null,
            null,
            {
                onSuccess(it)
            },
            { _, _ ->
                // An error occurred
            }
        )
    }

    /**
     * The view is looked up only while the field is null. The button is invisible only when
     * clubcards exist and result mode is on, and visible in every other case.
     */
    fun updateCloseButton() {
        if (this.closeButton===null) {
            this.closeButton = findViewById(R.id.start_shopping_close)
        }
        if (!this.settings.nonEmptyClubcards.isEmpty() && this.resultMode) {
            this.closeButton?.visibility = View.INVISIBLE
        } else {
            this.closeButton?.visibility = View.VISIBLE
        }
    }

    /**
     * When permission is missing, the scan starts later from onRequestPermissionsResult, and only
     * if the user grants it.
     */
    fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, listOf(Manifest.permission.CAMERA).toTypedArray(), cameraPermissionRequestCode)
        } else {
            this.startCameraScan()
        }
    }

    fun setResultMode(mode: Boolean) {
        resultMode = mode
    }

    fun showWaitingIndicator() {
        showWaitingIndicator(false)
    }
    /* ======================================== METHODS ====================================== */
    fun startSession(branchId: String) {
        // The looked-up address serves as the key for reading the shop's clubcard and, later, for
        // marking it recent.
        val shopAddress = findByBranchId(branchId)

        // is recent clubcard exists?
        val clubcardNumber = this.settings.getClubcard(shopAddress)

        // The device location is sent as 0.0, 0.0 instead of the GPS coordinates.
        this.networkClient.startSession(
            branchId,
            clubcardNumber,
            TNetworkClient.DeviceLocation(0.0, 0.0),
            this.getAppVersionName(),
            {
                // session was opened
                AsyncTask.execute {
                    // This runs on the AsyncTask executor, so building and flushing the TSession
                    // stays off the callback's thread; a missing currency defaults to "CZK" and a
                    // missing name to an empty string.
                    val session = TSession(
                        this@LocationActivity.filesDir,
                        it.expire,
                        it.token,
                        it.branchId,
                        it.currency ?: "CZK",
                        it.onlinePayment,
                        it.name.orEmpty(),
                        this@LocationActivity,
                        it.fastEndOfTrip,
                        it.sessionExpirationTimeMin
                    )
                    // The session is flushed before its storagePath goes into the result intent.
                    session.flush()

                    // update settings
                    this@LocationActivity.settings.setLastVisitedShop(session.branchId)

                    val returnIntent = Intent()
                    returnIntent.putExtra("shopDisplayName", it.name)
                    returnIntent.putExtra("shopAddress", it.address)
                    returnIntent.putExtra("session", session.storagePath)
                    returnIntent.putExtra("branchId", session.branchId)
                    // The result is set before the clubcard branch, so however the activity then
                    // ends, this result is returned.
                    setResult(RESULT_OK, returnIntent)

                    // online check
                    if (clubcardNumber.isNotEmpty()) {
                        this@LocationActivity.settings.setRecentClubcard(shopAddress)
                        this@LocationActivity.networkClient.checkClubcardOnlinePayment(
                            clubcardNumber,
                            OnlinePayStoredCallback(this@LocationActivity),
                            FinishOnErrorCallback(this@LocationActivity)
                        )
                    } else {
                        finish()
                    }
                }
            },
            { _, _ ->
                // could not open session error
                handler.postDelayed({
                    // Runs 4000 ms after the failure, so the waiting indicator stays visible until
                    // the toast appears.
                    this.toastFromResource(R.string.could_not_start_session)
                    this.hideWaitingIndicator()
                }, 4000)
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A scanned code is passed back unchanged as this activity's result; a cancelled scan or
        // one with null data leaves the activity open.
        if (requestCode == CameraActivity.RequestCode.START_QR.ordinal) {
            if (resultCode == RESULT_OK && data != null) {
                // got QR code from scanner
                setResult(RESULT_OK, data)
                finish()
            }
        } else if (requestCode == 9501) {
            // A result for request code 9501 only recomputes the close button visibility.
            this.updateCloseButton()
        }
    }

    override fun onBackPressed() {
        // This matches the hide condition in updateCloseButton: with clubcards in result mode,
        // back keeps the activity and sends the task to the background.
        if (this.resultMode && !this.settings.nonEmptyClubcards.isEmpty()) {
            this.moveTaskToBack(true)
        } else {
            super.onBackPressed()
            // After the normal back handling, result mode is restored to true and the button is
            // refreshed to match.
            this.resultMode = true
            this.updateCloseButton()
        }
    }
    /* ======================================== METHODS ====================================== */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        // Initialize settings
        this.settings = TSettingsClient.instance
        this.startMenu = StartMenu(this, this.settings)

        this.created = true
        this.resetSystemBars(this.settings)
        // LocationFragment is the first content; showSelectShopFragment later replaces it in the
        // same container.
        addFragment(R.id.location_fragment, LocationFragment())

        // Location module initialization
        mFusedLocationClient = NCFusedLocationProviderClient.create(this)

        // Toolbar setup
        val toolbar: Toolbar = findViewById(R.id.start_shopping_toolbar_location)
        toolbar.inflateMenu(R.menu.start_menu)
        // Toolbar items and the options menu both go through startMenu.onMenuItemSelected.
        toolbar.setOnMenuItemClickListener { item ->
            startMenu.onMenuItemSelected(item)
        }
        val moreButton = findViewById<View>(R.id.start_shopping_more)
        moreButton.setOnClickListener({ toolbar.showOverflowMenu() })

        // Events
        closeButton = findViewById(R.id.location_close)
        // In result mode the button cancels and returns the launching intent as data; otherwise it
        // behaves like back.
        closeButton?.setOnClickListener {
            if (this.isResultMode()) {
                setResult(RESULT_CANCELED, intent)
                finish()
            } else {
                onBackPressed()
            }
        }
        // Sets the initial visibility from the saved clubcards and the default result mode.
        this.updateCloseButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return startMenu.onCreateMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return startMenu.onMenuItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Localization is checked on every resume, and the toolbar menu visibility is reapplied
        // afterwards.
        this.localizeIfChanged(this, handler, true, true)

        val toolbar = findViewById<Toolbar>(R.id.start_shopping_toolbar_location)
        startMenu.applyMenuVisibility(toolbar.menu)
    }
}
