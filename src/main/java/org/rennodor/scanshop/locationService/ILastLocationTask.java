/*
 * Requests a Location for an activity, handing the result to a Kotlin callback instead of
 * returning it.
 */
package org.rennodor.scanshop.locationService;

import android.app.Activity;
import android.location.Location;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ILastLocationTask {
    void requestLastLocation(Activity activity, Function1<? super Location, Unit> callback);
}
