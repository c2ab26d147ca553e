/*
 * Shows the start screen and hands the user on to shopping in one of three ways: after a clubcard
 * is obtained, when one is already stored, or when the user skips the card. A card is entered
 * either through the camera, after a camera permission request, or through
 * ChangeMemberCardActivity, and both paths lead to startShopping. startShopping first checks the
 * app's signing certificate on a background thread, then on the UI thread uses shoppingStarted so
 * that navigation happens at most once. onResume registers a network blocker that onPause
 * unregisters, and it checks stored clubcards so a returning user skips this screen.
 */
package org.rennodor.scanshop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.RegionConfig

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.events.TSessionUtils
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.ChangeMemberCardActivity
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.support.PlayServicesChecker
import org.rennodor.scanshop.util.CertSignatureCheck
import org.rennodor.scanshop.util.localizeIfChanged
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.toastFromResource

/**
 * Start screen where the user can scan a clubcard or continue without one.
 */
class FirstStartActivity : NCBaseActivity() {

    companion object;

    /**
     * Passed to localizeIfChanged on each resume.
     */
    private val handler = Handler();
    /**
     * Set in onCreate when the activity is recreated from saved state; onResume calls resetState
     * only while this is false.
     */
    private var hasSavedState = false;
    private var networkClient: TNetworkClient? = null;
    /**
     * Assigned in onResume and unregistered in onPause; since onPause always follows an onResume,
     * it is initialized by the time it is read.
     */
    private lateinit var networkBlocker: NetworkBlocker;
    private lateinit var settings: TSettingsClient;
    private lateinit var startMenu: StartMenu;
    private fun resetState() {}
    /**
     * Shared between the signature-check thread and the UI thread, hence atomic; once it is true,
     * startShopping does nothing, and nothing in this class sets it back to false.
     */
    private var shoppingStarted = AtomicBoolean(false);

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity is started; the result of ChangeMemberCardActivity arrives in handleSettingsResult.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleSettingsResult(result);
    }

    /** Runs the certificate signature verification on a background thread, then fires the callback on the UI thread. */
    private fun runInBackground(callback: () -> Unit) {
        // Each call starts its own thread, so two quick calls run two checks, and the UI-thread
        // callback then decides through shoppingStarted.
        Thread {
            val valid = CertSignatureCheck.isValidSigner(applicationContext)
            // an invalid signer blocks; a valid one leaves the flag of an earlier start as it is
            if (!valid) {
                shoppingStarted.set(true);
            }
            runOnUiThread { callback() };
        }.start();
    }

    /**
     * Only RESULT_OK counts, and only when the stored entry for the most recent clubcard is not
     * blank; a cancelled ChangeMemberCardActivity, for example, leaves the user on this screen.
     */
    private fun handleSettingsResult(result:ActivityResult){
        if (result.resultCode == RESULT_OK) {
            // Check if a clubcard exists, if so, continue shopping. Don't care about the code here.
            val clubcards = settings.getClubcard(settings.getRecentClubcard());
            if (clubcards.isNotBlank())
                startShopping();
        }
        // no else; if nothing was scanned, don't continue.
    }

    /**
     * Request code 9901 ties the permission request to onRequestPermissionsResult, which opens the
     * camera once permission is granted; with phone member cards disabled, the card is entered in
     * ChangeMemberCardActivity instead.
     */
    private fun onScanClubcardClick(view: View) {
        if (TStaticConfiguration.memberCardPhone.isEnabled()) {
            // Only request camera permission when we actually need it
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 9901);
            } else {
                openCamera();
            }
        } else {
            openChangeMemberCard();
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean =
        startMenu.onMenuItemSelected(item);

    private fun onNoClubcardClick(view: View) {
        startShopping();
    }

    private fun onMenuButtonClick(toolbar: Toolbar, view: View) {
        toolbar.showOverflowMenu();
    }

    private fun openCamera() {
        val intent = Intent(this, CameraActivity::class.java);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("requestCode", CameraActivity.RequestCode.CLUBCARD as Parcelable);
        intent.putExtra("playSound", true);
        // The request code is the ordinal of CLUBCARD, which is the value onActivityResult
        // compares against.
        startActivityForResult(intent, CameraActivity.RequestCode.CLUBCARD.ordinal);
    }

    private fun openChangeMemberCard() {
        cameraLauncher.launch(Intent(this, ChangeMemberCardActivity::class.java));
    }

    /*
    * Verifies the app signature in the background, then opens the
    * activity provided by the application and closes this screen.
    */
    private fun startShopping(){
        runInBackground {
            // Prevent double navigation if startShopping is called more than once
            if (shoppingStarted.get()) return@runInBackground;
            // Set before the application lookups below, so a failed lookup still blocks every
            // later attempt; the check and the set both run on the UI thread, so only the first of
            // several queued callbacks gets past them.
            shoppingStarted.set(true);
            Log.d("FIRST_START", "startShopping called");
            val app = application as? NCISSApplication ?: return@runInBackground;
            // A null class leaves the user on this screen.
            val target: Class<*> = app.getStartActivityClass(false) ?: return@runInBackground;
            startActivity(Intent(this, target));
            finish();
        }
    }

    private fun releaseResources() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CameraActivity.RequestCode.CLUBCARD.ordinal) {
            if (resultCode == RESULT_OK && data != null) {
                Log.d("FIRST_START", "BARCODE " + data.getStringExtra("barcode"));
                startShopping();
            }
        } else if (requestCode == PlayServicesChecker.minVersion) {
            openCamera();
        } else if (requestCode == 9501) {
            // nothing to do for this request
        } else if (requestCode == CameraActivity.RequestCode.TRANSFER_CODE_REQUEST.ordinal) {
            // A successful transfer-code result closes this screen without opening the start
            // activity.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Because super is not called, the activity stays alive and reappears unchanged when the task
     * returns.
     */
    override fun onBackPressed() {
        // Send the task to the background instead of closing this screen
        moveTaskToBack(true);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        settings = TSettingsClient.instance;
        startMenu = StartMenu(this, settings);

        /* When first creating the activity savedInstanceState is null. */
        if (savedInstanceState != null){
            // A restored activity also skips the session-restore offer below.
            hasSavedState = true;
        } else if (intent.hasExtra("tsession")) {
            // Offer to restore a saved shopping session passed as a file path.
            val filename = intent.getStringExtra("tsession")!!;
            // The restore dialog is offered only when a file exists at that path; a missing file
            // is passed over without notice.
            if (File(filename).exists()) {
                TSessionUtils.restoreSessionDialog(
                    filename,
                    this,
                    ShoppingClientActivity::class.java
                );
            }
        }

        resetSystemBars(settings);
        setContentView(R.layout.activity_first_start);


        /* "Identify by camera" button. */
        findViewById<LinearLayout>(R.id.scan_clubcard_button).setOnClickListener {
            onScanClubcardClick(it);
        };

        val toolbar = findViewById<Toolbar>(R.id.first_start_toolbar);
        toolbar.setTitle("Toolbar");



        toolbar.inflateMenu(R.menu.start_menu);
        // This must follow inflateMenu so that the items to show or hide exist.
        startMenu.applyMenuVisibility(toolbar.getMenu());
        toolbar.setOnMenuItemClickListener { item -> onMenuItemSelected(item); };

        // The same visibility applies to both views below; the nullable lookups let a layout
        // without them pass.
        val visibility = if (TStaticConfiguration.isCardLookupEnabled) View.VISIBLE else View.GONE;

        findViewById<View?>(R.id.clubcard)?.visibility = visibility;
        findViewById<View?>(R.id.imageView2)?.visibility = visibility;

        findViewById<LinearLayout>(R.id.no_clubcard_button).setOnClickListener {
            onNoClubcardClick(it);
        };

        findViewById<View>(R.id.first_start_menu_button).setOnClickListener {
            onMenuButtonClick(toolbar, it);
        };

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean = startMenu.onCreateMenu(menu);

    override fun onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = startMenu.onMenuItemSelected(item);

    override fun onPause() {
        super.onPause();
        unregisterNetworkBlocker(networkBlocker);
        releaseResources();
    }

    /**
     * Only request 9901 is handled here; grantResults[0] is the camera result because camera was
     * requested alone, and an empty array, as on an interrupted request, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 9901) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("FIRST_START", "GRANTED");
                openCamera();
            } else {
                Log.d("FIRST_START", "camera permission denied");
                toastFromResource(R.string.camera_permission_error);
            }
        } else {
            @Suppress("DEPRECATION")
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    override fun onResume() {
        super.onResume();
        // Example: a user who already saved a card gets a non-empty list after migration, so this
        // screen hands over to shopping without any tap; startShopping is called back on the Main
        // dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            settings.migrateOldClubcard(RegionConfig.defaultRegion)
            if (settings.nonEmptyClubcards.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    startShopping();
                }
            }
        }

        localizeIfChanged(this, handler);
        // A new blocker and client are created on each resume; this blocker is the one the next
        // onPause unregisters.
        networkBlocker = registerNetworkBlocker();
        networkClient = TNetworkClient(this, networkBlocker);

        if (!hasSavedState)
            resetState();
    }
}
