/*
 * Stores a received device id in the client's settings before calling onSuccess, so the success
 * handler already sees the new id.
 */
package org.rennodor.scanshop.networking

import form.ncore.runtime.logDebug

internal class DeviceIdSavedCallback(private val client: TNetworkClientBase, private val onSuccess: () -> Unit) :
    (String) -> Unit {
    override fun invoke(deviceId: String) {
        client.settings.deviceId = deviceId
        logDebug("REGISTER SUCCESS", "TNetworkClientBase")
        onSuccess()
    }
}
