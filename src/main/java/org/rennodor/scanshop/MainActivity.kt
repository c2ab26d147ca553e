/*
 * Decides which screen follows the app launch, once five background prerequisites are done:
 * session loading, root detection, EULA acceptance, app signature check and a device registering
 * step. onCreate starts one worker thread for each check, and each check opens its own
 * CountDownLatch. The first onResume starts a single waiting thread that blocks on all five
 * latches, then posts to the UI handler to open either FirstStartActivity or
 * StartShoppingActivity. onDestroy opens every latch so that the waiting thread can return, and
 * the destroyed flag then stops it from launching anything.
 */
package org.rennodor.scanshop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import androidx.databinding.DataBindingUtil
import com.evernote.android.state.State
import com.scottyab.rootbeer.RootBeer
import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.NCCrashManager
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByLocale
import form.ncore.runtime.RegionConfig.getRegions
import form.ncore.runtime.log
import java.util.concurrent.CountDownLatch
import org.rennodor.scanshop.databinding.ActivityMainBinding
import org.rennodor.scanshop.events.SessionLoadingRunnable
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.CertSignatureCheck
import org.rennodor.scanshop.util.LocationUtil
import org.rennodor.scanshop.util.MiUiDetector
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.toDeviceLocation

/**
 * Main entry point for ScanShop.
 *
 * This Activity waits in background threads until all prerequisites are met
 * (root check, EULA, session loading, signature check) and then decides which
 * activity is required (e.g. setup screen or shopping screen).
 */
class MainActivity : NCBaseActivity() {
    /**
     * Read by the waiting thread only after all latches are open. The latches give happens-before
     * ordering, so the write in onDestroy is visible there without volatile.
     */
    private var destroyed = false

    @State
    var askedForLocationPermission = false

    /**
     * Set by the session-loading callback on a background thread. If it stays null,
     * launchNextScreen takes navigateToStart instead of startNextActivity.
     */
    private var session: TSession? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * post here runs on the UI thread.
     */
    private val uiHandler: Handler = Handler()
    /**
     * Each latch opens on its first countDown, and later countDowns leave the count at zero. That
     * is why onResume and onDestroy can release latches repeatedly.
     */
    private val registerLatch = CountDownLatch(1)
    private val sessionLatch = CountDownLatch(1)
    private val eulaLatch = CountDownLatch(1)
    private val rootLatch = CountDownLatch(1)
    private val certLatch = CountDownLatch(1)

    /**
     * A Thread can be started only once, and onCreate starts this one.
     */
    private val rootThread = Thread (fun() =checkRoot(this))
    private var awaitingPrerequisites = false
    /**
     * Kept in the saved state so a recreated activity knows the EULA screen was already launched.
     */
    private var eulaStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eulaStarted = savedInstanceState?.getBoolean("eulaStarted") == true

        // remember MIUI devices for device specific handling
        if (MiUiDetector.isMiui()) {
            TSettingsClient.setMiui(true)
        }

        val prefClient = TSettingsClient
        resetSystemBars(prefClient)

        // preset the server host
        prefClient.setServerUrl(TStaticConfiguration.serverConfiguration.fallbackUrl)

        if (!prefClient.getDataCollection()) {
            NCAnalytics.disableAnalytics()
        }

        // The flag is set after migrating, so later launches skip the migration.
        if (!prefClient.isLegacyCCStorage) {
            prefClient.migrateLegacyPreferences()
            prefClient.setLegacyCCStorage(true)
        }

        DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)

        // crash reporting only when an app id is configured
        if (CRASH_REPORTING_APP_ID.isNotEmpty()) {
            NCCrashManager.startCrashReporting(application, CRASH_REPORTING_APP_ID, false)
        }

        // load the session in a background thread, release the latch once the session object is set.
        Thread(SessionLoadingRunnable(this@MainActivity, filesDir) { session: TSession? ->
                this@MainActivity.session = session
                // Releasing the latch after the assignment makes the session visible to the thread
                // that awaits sessionLatch.
                sessionLatch.countDown()
            }
        ).start()

        // Start root detection thread
        rootThread.start()

        // check the EULA state in its own thread
        Thread(fun(){checkEula(savedInstanceState, this)}).start()

        // check the app signature asynchronously to not block the UI
        Thread(fun(){checkCertificate(this)}).start()
    }

    /**
     * The callback stores the location and opens registerLatch.
     */
    private fun determineLocation() {
        LocationUtil.requestLocation(5, this, fun(location: Location) {
            TSettingsClient.setDeviceLocation(location.toDeviceLocation())
            registerLatch.countDown()
        })
    }

    /**
     * The region is stored as the recent clubcard before launching. eulaStarted goes into the
     * saved state so checkEula on a recreated activity waits for the result instead of showing the
     * region dialog again.
     */
    private fun startEula(region: NCStoreRegion) {
        val dintent = Intent(this, EulaActivity::class.java)
        TSettingsClient.setRecentClubcard(region)
        dintent.putExtra("nc_region", region.region)
        dintent.putExtra("nc_dialog_backbutton", true)
        eulaStarted = true
        startActivityForResult(dintent, EULA_REQUEST)
    }

    /**
     * Suppose the regions are A, B and C and the system language matches B. The list becomes B, A,
     * C with B preselected and Continue enabled. With no match nothing is selected, and Continue
     * stays disabled until the user taps an entry. A single configured region skips the dialog.
     */
    private fun showRegionSelect() {
        // Если Android N/API 24 или выше
        val originLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Resources.getSystem().configuration.locales[0]
        else
            Resources.getSystem().configuration.locale

        val regions = getRegions()
        if (regions.size == 1) {
            startEula(regions.single())
            return
        }

        val useLocale = findByLocale(originLocale.language)
        // Copying into a mutable list lets the matched region be inserted at the front.
        val listRegions = regions.filter { it != useLocale }.mapTo(mutableListOf(), {
            it
        })

        if (useLocale != null) {
            listRegions.add(0, useLocale)
        }

        // Holds a region, not a position. It is null only when no locale matched, and Continue is
        // then disabled until a tap assigns it, which is what the !! below relies on.
        var selectedIndex = useLocale
        val alertView = layoutInflater.inflate(R.layout.dialog_region_select, null)
        val continueButton = alertView.findViewById(R.id.continue_button) as Button
        if (useLocale != null)
            continueButton.isEnabled = true

        val dialog = AlertDialog.Builder(this)
        .setTitle(R.string.select_region)
        .setView(alertView)
        .setSingleChoiceItems(listRegions.map { it.regionName }.toTypedArray(), if (useLocale == null) -1 else 0,
                {
                    _, index ->
                    selectedIndex = listRegions[index]
                    continueButton.isEnabled = true
                })
        .setCancelable(false)
        .show()

        continueButton.setOnClickListener {
            dialog.dismiss()
            startEula(selectedIndex!!)
        }
    }

    /**
     * Called only from launchNextScreen after its null check on session. Finishing removes this
     * activity from the back stack.
     */
    private fun startNextActivity() {
        // Start next activity
        val clubcards = TSettingsClient.nonEmptyClubcards
        val intent = Intent(this, if (clubcards.isEmpty()) FirstStartActivity::class.java  else StartShoppingActivity::class.java)
        intent.putExtra("tsession", session!!.storagePath)
        startActivity(intent)
        finish()
    }

    private fun proceedWhenReady() {
        Log.d("MainActivity","prerequisites met, continuing")
        // Posting moves the activity start from the waiting thread onto the UI thread.
        uiHandler.post {
            launchNextScreen(this)
        }
    }

    /**
     * Same target choice as startNextActivity, but without the session extra, for when loading
     * produced no session.
     */
    private fun navigateToStart() {

        startActivity(if (TSettingsClient.nonEmptyClubcards.isEmpty()) {
            Intent(this@MainActivity, FirstStartActivity::class.java)
        } else {
            Intent(this@MainActivity, StartShoppingActivity::class.java)
        })

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == EULA_REQUEST) {
            // If the EULA has been accepted
            if (resultCode == Activity.RESULT_OK) {
                // store the acceptance in the settings
                TSettingsClient.setLicenseAgreement(true)
                eulaLatch.countDown()
            }
            else {
                // A declined EULA leaves eulaLatch closed until onDestroy releases it, and the
                // destroyed flag then stops the launch.
                this.finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST -> {
                // The result is only logged. determineLocation runs whether permission was granted
                // or denied.
                Log.d("MainActivity", if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    "location permission granted" else "location permission denied")
                determineLocation()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Opens the device registering latch on every resume.
        registerLatch.countDown()
        // one waiting thread per activity: each would launch the next screen
        if (!awaitingPrerequisites) {
            awaitingPrerequisites = true
            Thread(fun(){awaitPrerequisites(this)}).start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("eulaStarted", eulaStarted)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before the latches open so that the waiting thread sees it once its awaits return.
        destroyed = true
        // countdown all in case resumed thread waits
        registerLatch.countDown()
        sessionLatch.countDown()
        eulaLatch.countDown()
        rootLatch.countDown()
        certLatch.countDown()

    }

    /**
     * Runs on its own thread. The wait lasts until the slowest latch opens, and the fixed order
     * affects only the sequence of log lines.
     */
    private fun awaitPrerequisites(activity: MainActivity) {
        Log.d("MainActivity","prerequisites thread started")

        activity.rootLatch.await()
        log("root detection latch down")

        activity.registerLatch.await()
        Log.d("MainActivity","device registering latch down")

        activity.eulaLatch.await()
        Log.d("MainActivity","eula enforcing latch down")

        activity.sessionLatch.await()
        Log.d("MainActivity","session loading latch down")

        activity.certLatch.await()

        // All latches are also opened by onDestroy, so this check separates a finished start from
        // a torn-down activity.
        if (!activity.destroyed) {
            activity.proceedWhenReady()
        }
    }

    companion object {
        /**
         * The two request codes differ, so onActivityResult and onRequestPermissionsResult can
         * each tell their own request apart.
         */
        private const val EULA_REQUEST = 9302

        private const val LOCATION_PERMISSION_REQUEST = 9002

        private const val CRASH_REPORTING_APP_ID = "YOUR_CRASH_REPORTING_APP_ID"

        /**
         * There are three paths. If the EULA was never accepted and no EULA screen was started,
         * the region dialog is posted to the UI thread. If it was accepted but isEulaAccepted is
         * false for the recent clubcard's region, the EULA is launched again for that region.
         * Otherwise eulaLatch opens immediately.
         */
        private fun checkEula(savedInstanceState: Bundle?, activity: MainActivity) {
            val prefClient = TSettingsClient
            if(!prefClient.getLicenseAgreement()){
                log("Eula not accepted")

                // a recreated activity gets the EULA's result, unless the region dialog was still open
                if(savedInstanceState?.getBoolean("eulaStarted") != true){
                    Log.d("MainActivity","eula not yet prerequisitesMet")
                    activity.uiHandler.post {
                        showRegionDialogLater(activity)
                    }
                }
            } else {
                log("Eula accepted, check version")

                if (!prefClient.isEulaAccepted(prefClient.getRecentClubcard().region)) {
                    activity.startEula(prefClient.getRecentClubcard())
                }
                else {
                    activity.eulaLatch.countDown()
                }
            }
        }

        private fun showRegionDialogLater(activity: MainActivity) {
            activity.showRegionSelect()
        }

        /**
         * Runs on its own worker thread started in onCreate.
         */
        private fun checkCertificate(activity: MainActivity) {
            // the latch stays closed unless the signer is valid
            if (CertSignatureCheck.isValidSigner(activity.applicationContext)) {
                activity.certLatch.countDown()
            }
        }

        /**
         * Runs on the UI thread through proceedWhenReady.
         */
        private fun launchNextScreen(activity: MainActivity) {
            if (activity.session != null) {
                activity.startNextActivity()
            } else {
                activity.navigateToStart()
            }
        }

        /**
         * Triggers rooted device check; on detection a dialog lets the user continue or quit.
         */
        private fun checkRoot(activity: MainActivity){
            System.currentTimeMillis()
            // linkedMapOf keeps insertion order, and filterValues keeps only the checks that
            // returned true. For example, if only the su binary and read-write path checks fire,
            // the list is ["suBinary", "rwPaths"].
            val rootBeer = RootBeer(activity)

            // names of the root checks that fired
            val rootDetections = linkedMapOf("testKeys" to rootBeer.detectTestKeys(), "rootManagementApps" to rootBeer.detectRootManagementApps(),
                "dangerousApps" to rootBeer.detectPotentiallyDangerousApps(), "suBinary" to rootBeer.checkForSuBinary(),
                "dangerousProps" to rootBeer.checkForDangerousProps(), "rwPaths" to rootBeer.checkForRWPaths(), "suExists" to rootBeer.checkSuExists(),
                "rootNative" to rootBeer.checkForRootNative(), "magiskBinary" to rootBeer.checkForMagiskBinary()).filterValues { it }.keys.toCollection(ArrayList())

            // With no detections the latch opens immediately. Otherwise the detections are
            // reported to analytics and the user must answer a dialog first.
            if (rootDetections.isEmpty()) {
                activity.rootLatch.countDown()
            } else {
                NCAnalytics.trackRootDetected(rootDetections)
                activity.uiHandler.post {
                    showRootDetected(activity, rootDetections)
                }
            }
        }

        /**
         * The names are joined with ", " into the root_detected string. The first callback opens
         * rootLatch so the start continues, and the second finishes the activity, which leaves
         * onDestroy to release the waiting thread.
         */
        private fun showRootDetected(activity: MainActivity, rootDetections: ArrayList<String>) {
            val message = activity.getString(R.string.root_detected, rootDetections.joinToString(", "))
            activity.showMessageDialog(message, null, fun() {
                activity.rootLatch.countDown()
            }, fun() {
                activity.finish()
            })
        }
    }
}
