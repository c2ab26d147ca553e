/*
 * Success callback for adding a clubcard. It stores the card for its region, marks that region as
 * the recent one, logs an add event and then asks the network client to check online payment for
 * the card.
 */
package org.rennodor.scanshop.settings

import form.ncore.runtime.NCStoreRegion
import org.rennodor.scanshop.events.ClubcardAddEvent

internal class ClubcardAddedCallback(private val activity: ChangeMemberCardActivity, private val clubcardRegion: NCStoreRegion, private val clubCard: String) : () -> Unit {
    override operator fun invoke() {
        activity.settingsClient.setClubcard(clubcardRegion, clubCard)
        activity.settingsClient.setRecentClubcard(clubcardRegion)
        activity.logEvents += ClubcardAddEvent(clubCard)
        // When networkClient is null, no check runs and the activity is not finished here. The
        // trailing lambda ignores both of its arguments and finishes the activity.
        activity.networkClient?.checkClubcardOnlinePayment(clubCard, OnlinePayStoredCallback(activity)) { _, _ -> activity.finish() }
    }
}
