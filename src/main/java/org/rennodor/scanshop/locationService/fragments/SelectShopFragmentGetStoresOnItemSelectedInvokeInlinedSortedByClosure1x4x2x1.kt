package org.rennodor.scanshop.locationService.fragments

import org.rennodor.scanshop.networking.TNetworkClient

class SelectShopFragmentGetStoresOnItemSelectedInvokeInlinedSortedByClosure1x4x2x1 : Comparator<TNetworkClient.LocationResultData> {
    override fun compare(o1: TNetworkClient.LocationResultData, o2: TNetworkClient.LocationResultData): Int
        = compareValues(o1.name, o2.name)
}
