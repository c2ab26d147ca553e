/*
 * Maps a Loggable event to its log JSON string through toLogJSONString.
 */
package org.rennodor.scanshop.networking

import org.rennodor.scanshop.events.Loggable

internal object LoggableToJsonTransform : (Loggable) -> CharSequence {
    override fun invoke(event: Loggable) = event.toLogJSONString()
}
