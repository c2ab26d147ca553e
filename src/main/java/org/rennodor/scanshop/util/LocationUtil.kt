/*
 * Delivers device positions through callbacks, either as an Android Location or as the network
 * client's DeviceLocation, and converts the first into the second.
 */
package org.rennodor.scanshop.util

import android.content.Context
import android.location.Location
import org.rennodor.scanshop.networking.TNetworkClient

// Location lookups are stubbed and always report latitude 0.0 / longitude 0.0
object LocationUtil {
    private const val TAG = "LocationUtil"

    fun requestLocation(
        requestCode: Int,
        context: Context,
        callback: (location: Location) -> Unit
    ) {
        // The callback runs synchronously before requestLocation returns; requestCode and context
        // are not read.
        val location = Location("").apply {
            latitude = 0.0
            longitude = 0.0
        }

        callback(location)
    }

    fun requestDeviceLocation(
        context: Context? = null,
        callback: (TNetworkClient.DeviceLocation) -> Unit
    ) {
        callback(TNetworkClient.DeviceLocation(0.0, 0.0))
    }
}

/**
 * Copies only latitude and longitude; any other Location fields are dropped.
 */
fun Location.toDeviceLocation(): TNetworkClient.DeviceLocation {
    return TNetworkClient.DeviceLocation(latitude, longitude)
}
