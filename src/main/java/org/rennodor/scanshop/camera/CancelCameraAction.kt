package org.rennodor.scanshop.camera

import android.app.Activity

/**
 * Cancels and closes the camera activity
 */
internal class CancelCameraAction (private val activity: CameraActivity): ()->Unit  {
    /**
     * The result must be set before finish so the caller receives RESULT_CANCELED.
     */
    override fun invoke() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
