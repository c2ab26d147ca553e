/*
 * Success callback for removing a clubcard. It clears the card stored for the region, moves the
 * recent region to one that still has a card, and logs a remove event with the removed number. It
 * then refreshes the region list and hides the waiting indicator on the activity's handler.
 */
package org.rennodor.scanshop.settings

import form.ncore.runtime.NCStoreRegion
import org.rennodor.scanshop.events.ClubcardRemoveEvent
import org.rennodor.scanshop.util.hideWaitingIndicator

internal class ClubcardRemovedCallback(private val activity: ChangeMemberCardActivity, private val region: NCStoreRegion, private val clubcardToRemove: String) : () -> Unit {
    override operator fun invoke() {
        activity.settingsClient.setClubcard(region, "")
        val nonEmptyClubcards = activity.settingsClient.nonEmptyClubcards
        // Another stored clubcard becomes the recent one
        if (nonEmptyClubcards.isNotEmpty()) {
            // The first key of the map is chosen. When no cards remain, the recent region is left
            // as it was.
            activity.settingsClient.setRecentClubcard(nonEmptyClubcards.keys.first())
        }
        activity.logEvents += ClubcardRemoveEvent(clubcardToRemove)
        // Only the list refresh and the indicator go through the handler; the storage updates
        // above run on whatever thread calls this.
        activity.handler.post { activity.onRemoveComplete() }
    }

    private fun ChangeMemberCardActivity.onRemoveComplete() {
        updateRegionList()
        hideWaitingIndicator()
    }
}
