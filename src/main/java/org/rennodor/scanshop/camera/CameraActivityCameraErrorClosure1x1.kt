package org.rennodor.scanshop.camera

import android.app.Activity

/**
 * Cancels and closes the camera activity
 */
internal class CameraActivityCameraErrorClosure1x1 (private val activity: CameraActivity): ()->Unit  {
    override fun invoke() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
