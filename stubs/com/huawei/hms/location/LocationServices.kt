// Stand-in for Huawei Mobile Services' location, which no registry serves: a service this device doesn't have.
package com.huawei.hms.location

import android.app.Activity
import android.location.Location

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient()
}

/** Reports no location: HMS is not on this device. */
class FusedLocationProviderClient {
    fun getLastLocation(callback: (Location?) -> Unit) = callback(null)
}
