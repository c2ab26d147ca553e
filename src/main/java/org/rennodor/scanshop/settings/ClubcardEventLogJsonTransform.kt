/*
 * Turns a clubcard event into its log text by delegating to the event's toLogJSONString.
 */
package org.rennodor.scanshop.settings

import org.rennodor.scanshop.events.ClubcardEvent

internal object ClubcardEventLogJsonTransform : (ClubcardEvent) -> CharSequence {
    override operator fun invoke(event: ClubcardEvent): CharSequence {
        return event.toLogJSONString()
    }
}
