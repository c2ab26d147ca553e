package org.rennodor.scanshop.locationService

// ......................................................
//   Online pay
// ......................................................
class LocationActivityStartSessionClosure1x1x1(
    private val activity: LocationActivity
) : ((Boolean) -> Unit) {
    override fun invoke(onlinePay: Boolean) {
        activity.settings.setOnlinePay(onlinePay)
        activity.finish()
    }
}
