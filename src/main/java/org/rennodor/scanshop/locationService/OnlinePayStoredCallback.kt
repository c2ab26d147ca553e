/*
 * Saves the online-pay flag passed to the callback in the activity's settings, then closes the
 * activity.
 */
package org.rennodor.scanshop.locationService

// ......................................................
//   Online pay
// ......................................................
class OnlinePayStoredCallback(
    private val activity: LocationActivity
) : ((Boolean) -> Unit) {
    override fun invoke(onlinePay: Boolean) {
        activity.settings.setOnlinePay(onlinePay)
        activity.finish()
    }
}
