/*
 * Orders location results by street with compareValues; a null street sorts first.
 */
package org.rennodor.scanshop.locationService.fragments

import org.rennodor.scanshop.networking.TNetworkClient

class ByStreetComparator : Comparator<TNetworkClient.LocationResultData> {
    override fun compare(o1: TNetworkClient.LocationResultData, o2: TNetworkClient.LocationResultData): Int
    = compareValues(o1.street, o2.street)
}
