package org.rennodor.scanshop.camera

/**
 * Stores the online pay choice and closes the activity
 */
internal class OnlinePayStoredCallback (private val activity: CameraActivity): (Boolean)->Unit  {
    /**
     * The result is stored as given, and the screen finishes in either case.
     */
    override fun invoke(result: Boolean) {
        activity.settings.setOnlinePay(result)
        activity.finish()
    }
}
