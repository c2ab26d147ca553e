/*
 * Location helpers that check whether both coarse and fine permissions are granted, ask the user
 * for both, and check whether GPS or network positioning is switched on.
 */
package org.rennodor.scanshop.locationService.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun hasLocationPermission(context: Context): Boolean {
    // This returns true only when both permissions are granted, so an app granted coarse location
    // alone gets false.
    return ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_COARSE_LOCATION) == (PackageManager.PERMISSION_GRANTED)
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

fun isLocationEnabled(activity: Activity): Boolean {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // It is enough for one of the two providers to be on; both must be off for a false result.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

fun requestLocationPermission(activity: Activity) {
    // The user's answer arrives later in the activity's permission-result callback, tagged with
    // request code 1.
    ActivityCompat.requestPermissions(
        activity, arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION), 1)
}
