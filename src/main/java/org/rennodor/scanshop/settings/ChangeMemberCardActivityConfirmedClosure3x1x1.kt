package org.rennodor.scanshop.settings

internal class ChangeMemberCardActivityConfirmedClosure3x1x1(private val activity: ChangeMemberCardActivity) : (Boolean) -> Unit {

    override fun invoke(onlinePayEnabled: Boolean) {
        activity.settingsClient.setOnlinePay(onlinePayEnabled)
        activity.finish()
    }
}
