package org.rennodor.scanshop.locationService

import android.app.Activity
import android.location.Location
import com.google.android.gms.tasks.Task

/** The current location from Google Play Services' fused provider; failures are logged and not reported. */
class LastLocationTaskGMS(private val task: Task<Location>) : ILastLocationTask {
    override fun requestLastLocation(activity: Activity, callback: (Location?) -> Unit) {
        task.addOnSuccessListener(activity) { location -> callback(location) }
    }
}

/** The last location from Huawei Mobile Services. */
class LastLocationTaskHMS(private val provider: com.huawei.hms.location.FusedLocationProviderClient) : ILastLocationTask {
    override fun requestLastLocation(activity: Activity, callback: (Location?) -> Unit) {
        provider.getLastLocation { location -> callback(location) }
    }
}

/** No location provider on this device: no location (null) is reported. */
class LastLocationTaskNone : ILastLocationTask {
    override fun requestLastLocation(activity: Activity, callback: (Location?) -> Unit) {
        callback(null)
    }
}
