package org.rennodor.scanshop.networking

import org.rennodor.scanshop.events.Loggable

internal object TNetworkClientEventsToJSONStringClosure : (Loggable) -> CharSequence {
    override fun invoke(it: Loggable) = it.toLogJSONString()
}
