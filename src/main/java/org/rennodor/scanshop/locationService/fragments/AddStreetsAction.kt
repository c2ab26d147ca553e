/*
 * Function object that appends the street of every given location to a district adapter, without
 * clearing or deduplicating.
 */
package org.rennodor.scanshop.locationService.fragments

import android.widget.ArrayAdapter
import org.rennodor.scanshop.networking.TNetworkClient

internal class AddStreetsAction(private val spinnerDistrictAdapter: ArrayAdapter<String>, private val newSelectedData: List<TNetworkClient.LocationResultData>) : () -> Unit
{
    override fun invoke() {
        spinnerDistrictAdapter.addAll(newSelectedData.map { it.street })
    }
}
