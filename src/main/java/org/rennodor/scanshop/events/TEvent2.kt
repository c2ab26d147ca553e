/*
 * Flattens a basket event or a clubcard event into one numbered record with a time string, event
 * name, subject and optional amount.
 */
package org.rennodor.scanshop.events

import org.rennodor.scanshop.networking.TNetworkClientBase

data class TEvent2(
    val id: Int = -1,
    val time: String = "",
    val event: String = "",
    val subject: String = "",
    val amount: Int? = null
) {
    /**
     * Reset and rescan become "_"; amount is kept only when the argument is an Int, else null.
     */
    constructor(id: Int, eventV1: TEvent)
        : this(
            id,
            TNetworkClientBase.ISO_DATE_FORMAT.format(eventV1.createdDate),
            when (eventV1.type) {
                TEvent.Type.insert, TEvent.Type.addCount -> "article_added"
                TEvent.Type.remove, TEvent.Type.remCount -> "article_removed"
                else -> "_"
            },
            eventV1.itemPath,
            eventV1.argument as? Int)

    /**
     * Subject is the card number and amount is always null; the when over the sealed ClubcardEvent
     * needs a branch for every subclass.
     */
    constructor(id: Int, ccEvent: ClubcardEvent)
        : this(
            id,
            TNetworkClientBase.ISO_DATE_FORMAT.format(ccEvent.createdDate),
            when (ccEvent) {
                is ClubcardAddEvent    -> "clubcard_added"
                is ClubcardRemoveEvent -> "clubcard_removed"
            },
            ccEvent.clubcard,
            null
        )
}
