/*
 * Picks one fused location backend for the device and puts both behind a single getLastLocation
 * call. create checks Google Play services first and then Huawei Mobile Services, and it sets at
 * most one of the two providers; the other stays null. getLastLocation wraps whichever provider is
 * set in a matching task object. When neither backend is available, it falls back to a task of the
 * None kind.
 */
package org.rennodor.scanshop.locationService

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.huawei.hms.api.HuaweiApiAvailability

class NCFusedLocationProviderClient(
    private val gmsProvider: FusedLocationProviderClient?,
    private val hmsProvider: com.huawei.hms.location.FusedLocationProviderClient?
) {
    companion object {
        fun create(activity: Activity): NCFusedLocationProviderClient {

            // Google Play services wins when both backends report success, so a device with both
            // always gets the GMS provider.
            if (isGmsAvailable(activity)) {
                return NCFusedLocationProviderClient(
                    LocationServices.getFusedLocationProviderClient(activity),
                    null
                )
            } else if (isHmsAvailable(activity)) {
                return NCFusedLocationProviderClient(
                    null,
                    com.huawei.hms.location.LocationServices.getFusedLocationProviderClient(activity)
                )
            } else {
                // With both providers null, getLastLocation on this instance returns
                // LastLocationTaskNone.
                return NCFusedLocationProviderClient(
                    null,
                    null
                )
            }
        }

        fun isGmsAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        fun isHmsAvailable(context: Context): Boolean {
            val hms = HuaweiApiAvailability.getInstance()
            val resultCode = hms.isHuaweiMobileServicesAvailable(context)
            return resultCode == ConnectionResult.SUCCESS
        }
    }

    /**
     * This silences lint's permission check, so callers must have location permission granted
     * before calling.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(): ILastLocationTask {
        if (gmsProvider != null) {
            // getCurrentLocation requires a cancellation token. The source is created per call and
            // is not kept after this method returns.
            val cancelTokenSource = CancellationTokenSource()
            // This asks for a fresh fix at high accuracy rather than reading a cached location,
            // and wraps the pending Task.
            val task = gmsProvider.getCurrentLocation(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                cancelTokenSource.getToken()
            )
            return LastLocationTaskGMS(task)
        }
        if (hmsProvider != null) {
            return LastLocationTaskHMS(hmsProvider)
        }
        return LastLocationTaskNone()
    }
}
