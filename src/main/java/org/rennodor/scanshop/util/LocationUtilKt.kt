package org.rennodor.scanshop.util

import android.location.Location
import org.rennodor.scanshop.networking.TNetworkClient

fun Location.toDeviceLocation(): TNetworkClient.DeviceLocation {
    return TNetworkClient.DeviceLocation(latitude, longitude)
}
