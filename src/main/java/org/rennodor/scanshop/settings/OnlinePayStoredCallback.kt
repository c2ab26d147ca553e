/*
 * Callback that stores the online-pay choice in the activity's settings, then closes the activity
 * through finish.
 */
package org.rennodor.scanshop.settings

internal class OnlinePayStoredCallback(private val activity: ChangeMemberCardActivity) : (Boolean) -> Unit {

    override fun invoke(onlinePayEnabled: Boolean) {
        activity.settingsClient.setOnlinePay(onlinePayEnabled)
        activity.finish()
    }
}
