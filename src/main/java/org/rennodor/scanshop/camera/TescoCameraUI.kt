/*
 * Sets up the camera screen for a given request by first inflating a layout chosen by the request
 * code and then adjusting the hint text on that layout. QR-style requests share one QR layout, and
 * the admin rescan, full rescan, transfer and clubcard requests each have their own. Every other
 * code, including PRICE_CHECK, gets the product layout.
 */
package org.rennodor.scanshop.camera

import android.view.View
import android.widget.TextView
import org.rennodor.scanshop.my.R

class TescoCameraUI : CameraUI {
    override fun requestCamera(activity: CameraActivity, requestCode: CameraActivity.RequestCode) {
        activity.setContentView(
            when (requestCode) {
                CameraActivity.RequestCode.START_QR, CameraActivity.RequestCode.FINISH_QR, CameraActivity.RequestCode.ADMIN_LOGIN, CameraActivity.RequestCode.QR_RAW -> R.layout.activity_camera_qr
                CameraActivity.RequestCode.ADMIN_RESCAN -> R.layout.activity_admin_rescan_camera
                CameraActivity.RequestCode.ADMIN_FULL_RESCAN -> R.layout.activity_admin_full_rescan
                CameraActivity.RequestCode.TRANSFER_CODE_REQUEST -> R.layout.activity_transfer_scan
                CameraActivity.RequestCode.CLUBCARD -> R.layout.activity_camera_clubcard
                else -> R.layout.activity_camera_product
            }
        )

        // Must run after setContentView, since the views are looked up in the newly inflated
        // layout; QR_RAW and the remaining codes keep the layout's default text.
        when (requestCode) {
            CameraActivity.RequestCode.START_QR -> {
                (activity.findViewById(R.id.camera_qr_text) as TextView).setText(R.string.find_scan_qr_code_near_the_entrance)
            }
            CameraActivity.RequestCode.ADMIN_LOGIN -> {
                (activity.findViewById(R.id.camera_qr_text) as TextView).visibility = View.GONE
            }
            CameraActivity.RequestCode.FINISH_QR -> {
                (activity.findViewById(R.id.camera_qr_text) as TextView).setText(R.string.find_scan_qr_code_near_the_exit)
            }
            CameraActivity.RequestCode.PRICE_CHECK -> {
                (activity.findViewById(R.id.camera_barcode_text) as TextView).setText(R.string.price_check_hint)
            }
            else -> {}
        }
    }
}
