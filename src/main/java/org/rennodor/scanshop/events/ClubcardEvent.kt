/*
 * Base for clubcard add and remove events, stamping the creation time and building the log JSON
 * that both share.
 */
package org.rennodor.scanshop.events

import java.io.Serializable
import java.util.Date

import org.rennodor.scanshop.networking.TNetworkClientBase

sealed class ClubcardEvent(val clubcard: String) : Loggable, Serializable {
    val createdDate: Date = Date()

    /**
     * Fields appear in fixed order: formatted creation time, the caller's operation string, then
     * the card number.
     */
    protected fun toJSONwithOperation(operation: String) =
        "{" +
                "\"time\":\"${TNetworkClientBase.ISO_DATE_FORMAT.format(createdDate)}" + "\"," +
                "\"operation\":\"$operation\"," +
                "\"clubCard\":\"$clubcard\"" +
                "}"
}
