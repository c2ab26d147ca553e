package org.rennodor.scanshop.settings

import form.ncore.runtime.NCStoreRegion
import org.rennodor.scanshop.events.ClubcardAddEvent

internal class ChangeMemberCardActivityConfirmedClosure3x1(private val activity: ChangeMemberCardActivity, private val clubcardRegion: NCStoreRegion, private val clubCard: String) : () -> Unit {
    override operator fun invoke() {
        activity.settingsClient.setClubcard(clubcardRegion, clubCard)
        activity.settingsClient.setRecentClubcard(clubcardRegion)
        activity.logEvents += ClubcardAddEvent(clubCard)
        activity.networkClient?.checkClubcardOnlinePayment(clubCard, ChangeMemberCardActivityConfirmedClosure3x1x1(activity)) { _, _ -> activity.finish() }
    }
}
