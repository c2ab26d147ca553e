/*
 * Orders location results by their city values.
 */
package org.rennodor.scanshop.locationService.fragments

import org.rennodor.scanshop.networking.TNetworkClient

// Orders locations by city
class ByCityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both arguments are cast to LocationResultData, so sorting any other element type throws
        // ClassCastException.
        return compareValues(
            (a as TNetworkClient.LocationResultData).city,
            (b as TNetworkClient.LocationResultData).city
        )
    }
}
