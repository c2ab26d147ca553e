/*
 * Deferred action that registers the device through the client with the given metadata.
 * DeviceIdSavedCallback stores the returned id before onSuccess runs, and
 * DeviceRegistrationFailedCallback logs failures and forwards them to onError.
 */
package org.rennodor.scanshop.networking

import form.ncore.runtime.logDebug
import org.json.JSONObject

internal class RegisterDeviceAction(
    private val client: TNetworkClientBase,
    private val metadata: TNetworkClient.DeviceMetadata,
    private val onSuccess: () -> Unit,
    private val onError: (Int, JSONObject) -> Unit
) : () -> Unit {
    override fun invoke() {
        logDebug("registering device with the server", "TNetworkClientBase")
        client.registerDeviceApiCall(
            metadata,
            DeviceIdSavedCallback(client, onSuccess),
            DeviceRegistrationFailedCallback(onError)
        )
    }
}
