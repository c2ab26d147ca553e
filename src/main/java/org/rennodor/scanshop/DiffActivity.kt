package org.rennodor.scanshop

import android.content.Intent
import android.os.Parcelable
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.checkout.DiffBaseActivity

/** Diff screen of this app: removed items are scanned with the camera, an emptied list returns to shopping. */
class DiffActivity : DiffBaseActivity() {

    override val returnActivityClass: Class<*> = ShoppingClientActivity::class.java

    override fun startRemoveScan() {
        val intent = Intent(this, CameraActivity::class.java)
        val requestCode = CameraActivity.RequestCode.PRODUCT_REMOVE
        intent.putExtra("requestCode", requestCode as Parcelable)
        startActivityForResult(intent, requestCode.ordinal)
    }
}
