/*
 * Shopping screen that drives product scanning through CameraActivity. Adding, removing, price
 * checks and the finishing QR scan are each launched with startActivityForResult, using the
 * CameraActivity.RequestCode ordinal as the request code. onActivityResult then routes the
 * returned barcodes, articles or exit codes to session and viewModel. Each camera launch first
 * records its kind in cameraAction and checks the camera permission. onRequestPermissionsResult
 * replays that recorded action, as does a result whose request code equals
 * PlayServicesChecker.minVersion. requestEmployeeCode puts a member card region check in front of
 * the parent's flow.
 */
package org.rennodor.scanshop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evernote.android.state.State
import form.ncore.runtime.defaultRegion
import form.ncore.runtime.logInfo
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.events.Loggable
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.settings.ChangeMemberCardActivity
import org.rennodor.scanshop.settings.SettingsActivity
import org.rennodor.scanshop.shopping.ShoppingBaseActivity
import org.rennodor.scanshop.shopping.ui.ItemSelectedListener
import org.rennodor.scanshop.support.PlayServicesChecker
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showMessageDialog

class ShoppingClientActivity: ShoppingBaseActivity(), ItemSelectedListener {
    @State
    var cameraAction : Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("ShoppingClientActivity", "starting shoppingactivity")
        super.onCreate(savedInstanceState)
        // The lookup runs after super.onCreate, and the safe call skips wiring when the current
        // layout has no scan button.
        val view = findViewById<View>(R.id.scan_product_button)
        view?.setOnClickListener(this::onScanProductClicked)
    }

    private fun onScanProductClicked(view: View) {
        startProductAddCamera()
    }

    override fun showCheckoutHint() {
        val intent = Intent(this, SettingsActivity::class.java)
        if (session != null) {
            intent.putExtra("nc_token", session!!.token)
        }
        // 9501 is also the request code StartMenu uses for settings. No branch below handles it,
        // so only the parent and the clubcard log check see its result.
        startActivityForResult(intent, 9501)
    }

    override fun showPriceCheck() {
        val intent = Intent(this, CameraActivity::class.java)
        val requestCode = CameraActivity.RequestCode.PRICE_CHECK
        intent.putExtra("requestCode", requestCode as Parcelable)
        intent.putExtra("playSound", true)
        // PRICE_CHECK has no branch in onActivityResult here, so only the parent and the clubcard
        // log check see its result.
        startActivityForResult(intent, requestCode.ordinal)
    }

    override fun showDetailsClosed() {
        // With a fast end of trip the scan is skipped and the trip is finished with exit code 0.
        if (session?.fastEndOfTrip == true) {
            viewModel?.finishAfterCodeScan(0)
        } else {
            // Recorded before the permission check so a later grant can call this method again and
            // reach the camera branch.
            cameraAction = CAMERA_ACTION_CODE
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS_CAMERA)
            } else {
                val intent = Intent(this@ShoppingClientActivity, CameraActivity::class.java)
                val requestCode = CameraActivity.RequestCode.FINISH_QR
                intent.putExtra("requestCode", requestCode as Parcelable)
                startActivityForResult(intent, requestCode.ordinal)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_CAMERA) {
            // Only CAMERA is requested, so the first grant result decides. An empty array, as on a
            // cancelled prompt, counts as denied.
            val permResult = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permResult) {
                Log.d("ShoppingClientActivity", "camera permission granted")
                // Each replayed method checks the permission again, finds it granted and starts
                // the camera. The value -1 matches no branch and nothing happens.
                when(cameraAction) {
                    CAMERA_ACTION_ADD_FROM_FRAGMENT -> startProductAddCamera()
                    CAMERA_ACTION_REMOVE_FROM_FRAGMENT -> startProductRemoveCamera()
                    CAMERA_ACTION_CODE -> showDetailsClosed()
                }
            } else {
                Log.d("ShoppingClientActivity", "camera permission denied")
                showDialogWithResAndText(R.string.camera_permission_error)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun startProductAddCamera() {
        cameraAction = CAMERA_ACTION_ADD_FROM_FRAGMENT
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS_CAMERA)
        } else {
            val intent = Intent(this, CameraActivity::class.java)
            val requestCode = CameraActivity.RequestCode.PRODUCT_ADD
            intent.putExtra("requestCode", requestCode as Parcelable)
            // The extra holds the value StaticDataExchange.put returns for the current storage.
            // With no session, token and branchId are put as null.
            intent.putExtra("itemStorage", StaticDataExchange.put(itemStorage?.storage));
            intent.putExtra("token", session?.token)
            intent.putExtra("branchId", session?.branchId)
            intent.putExtra("playSound", true)
            startActivityForResult(intent, requestCode.ordinal)
        }
    }

    /**
     * Public, unlike the add launcher, and passes only the request code to the camera.
     */
    fun startProductRemoveCamera() {
        cameraAction = CAMERA_ACTION_REMOVE_FROM_FRAGMENT
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS_CAMERA)
        } else {
            val intent = Intent(this@ShoppingClientActivity, CameraActivity::class.java)
            val requestCode = CameraActivity.RequestCode.PRODUCT_REMOVE
            intent.putExtra("requestCode", requestCode as Parcelable)
            startActivityForResult(intent, requestCode.ordinal)
        }
    }

    private var memberCardConfirmed = false;
    //Overriding this to prevent the user from using the wrong member card for this Shop
    override fun requestEmployeeCode(callback: (Boolean) -> Unit) {
        // Warns only when the user has at least one non-empty club card but none for the store's
        // region. The region comes from viewModel, or defaultRegion when viewModel is null.
        if(!memberCardConfirmed && settings.nonEmptyClubcards.isNotEmpty() && settings.getClubcard(viewModel?.storeRegion ?: defaultRegion)  == "") {
            val msg = getString(R.string.clubcard_wrong_region)
            // Positive opens the member card screen with 9915 and never calls callback; that
            // result later triggers finishPendingShopping. Negative marks the card confirmed and
            // continues the parent flow.
            showMessageDialog(msg, positiveClick = fun() { startActivityForResult(Intent(this, ChangeMemberCardActivity::class.java), 9915) }, negativeClick = fun() { memberCardConfirmed = true; super.requestEmployeeCode(callback) })
        } else {
            super.requestEmployeeCode(callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9966 is treated exactly like a PRODUCT_ADD result.
        if (requestCode == CameraActivity.RequestCode.PRODUCT_ADD.ordinal || requestCode == 9966) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // An exitCode extra means the scan ended the trip rather than adding an item.
                if (!data.hasExtra("exitCode")) {
                    if (data.hasExtra("tArticle")) {
                        val tArticle = data.getSerializableExtra("tArticle") as TArticle
                        // A result carrying tArticle but no barcode throws here.
                        val scannedBarcode = data.getStringExtra("barcode")!!
                        Log.d("ShoppingClientActivity", "adding to storage: " + tArticle.name)
                        // The article is cached under its articleKey before one unit of the
                        // barcode is inserted into the session.
                        itemStorage?.storage?.put(tArticle.articleKey, tArticle)
                        session?.insertItem(scannedBarcode, 1)
                    } else if (data.hasExtra("barcode")) {
                        val scannedBarcode = data.getStringExtra("barcode")!!
                        // The item is inserted even when the storage cannot resolve the barcode;
                        // that case is only logged.
                        session?.insertItem(scannedBarcode, 1)
                        if (itemStorage == null || !itemStorage!!.contains(scannedBarcode)) {
                            Log.e("ShoppingClientActivity", "Could not fetch barcode: $scannedBarcode")
                        }
                    }
                } else {
                    val exitCode = data.getLongExtra("exitCode", 0)
                    viewModel?.finishAfterCodeScan(exitCode)
                }
            }
        } else if (requestCode == CameraActivity.RequestCode.PRODUCT_REMOVE.ordinal || requestCode == 9902) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val scannedBarcode = data.getStringExtra("barcode")!!
                Log.d("ShoppingClientActivity", "removing product, barcode: $scannedBarcode")
                session?.let {s ->
                    val materializedAtBarcode = viewModel?.materializedView?.at(scannedBarcode)
                    // Removes the whole quantity shown for the barcode. For example, a row showing
                    // count 3 gives removeAllItems(barcode, 3). An unknown barcode gives count 0.
                    val count = materializedAtBarcode?.count?.get() ?: 0
                    s.removeAllItems(scannedBarcode, count)
                }
                viewModel?.selectedItem?.set(null)
            }
        } else if (requestCode == CameraActivity.RequestCode.FINISH_QR.ordinal) {
            Log.d("ShoppingClientActivity", "finish qr request code finished, processing result")
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("exitCode")) {
                    // A missing value defaults to 0, the same code the fast end of trip uses.
                    val exitCode = data.getLongExtra("exitCode", 0)
                    viewModel?.finishAfterCodeScan(exitCode)
                }
            }
        } else if (requestCode == PlayServicesChecker.minVersion) {
            // Replays the recorded camera action, as after a permission grant.
            when(cameraAction) {
                CAMERA_ACTION_ADD_FROM_FRAGMENT -> startProductAddCamera()
                CAMERA_ACTION_REMOVE_FROM_FRAGMENT -> startProductRemoveCamera()
                CAMERA_ACTION_CODE -> showDetailsClosed()
            }
        }
        // Checked for every request and result code. Entries that are not Loggable are dropped,
        // and a non-List extra posts nothing and logs "null".
        data?.let { d ->
            if (d.hasExtra(CLUBCARD_LOG_RESULT_KEY)) {
                val res = (d.getSerializableExtra(CLUBCARD_LOG_RESULT_KEY) as? List<*>)?.filterIsInstance<Loggable>()
                res?.forEach { l -> session?.postLoggable(l) }
                logInfo("clubcard log events read successfully: ${res?.joinToString { it.toLogJSONString() }}")
            }
        }
        //in case a change of member card was requested we should re-evaluate.
        if(requestCode == 9915) {
            // Runs whatever resultCode is, so even backing out of the member card screen
            // re-evaluates.
            viewModel?.finishPendingShopping()
        }
    }

    companion object {
        private const val CAMERA_ACTION_ADD_FROM_FRAGMENT = 1
        private const val CAMERA_ACTION_REMOVE_FROM_FRAGMENT = 2
        private const val CAMERA_ACTION_CODE = 3
        /**
         * Kept apart from the RequestCode ordinals and the activity request codes above, so
         * permission answers are never mistaken for activity results.
         */
        private const val REQUEST_CODE_PERMISSIONS_CAMERA = 9901
        private const val CLUBCARD_LOG_RESULT_KEY = "nc_clubcard_log_result"
    }
}
