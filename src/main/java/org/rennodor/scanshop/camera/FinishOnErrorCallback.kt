/*
 * An error callback that ignores the return code and JSON data and just finishes the camera
 * activity.
 */
package org.rennodor.scanshop.camera

import org.json.JSONObject

/**
 * Closes the activity
 */
internal class FinishOnErrorCallback (private val activity: CameraActivity): (Int, JSONObject)->Unit  {
    override fun invoke(rc: Int, data: JSONObject) {
        activity.finish()
    }
}
