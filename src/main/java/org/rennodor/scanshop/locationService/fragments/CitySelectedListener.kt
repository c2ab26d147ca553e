/*
 * Reacts to a city choice by rebuilding the dependent street and store-name spinner lists and
 * choosing a default store id. Streets for the city are deduplicated and sorted. The street
 * spinner is reset to its first entry, and store names are then taken from that street.
 */
package org.rennodor.scanshop.locationService.fragments

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import org.rennodor.scanshop.networking.TNetworkClient

class CitySelectedListener(
    private val locations: List<TNetworkClient.LocationResultData>,
    private val fragment: SelectShopFragment,
    private val districtAdapter: ArrayAdapter<String>,
    private val storeNameAdapter: ArrayAdapter<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Compares against the spinner's current item, not the position argument.
        val localCities = locations.filter { it.city == fragment.spinnerCity.selectedItem }
        val uniqueCityLocations = localCities.distinctBy { it.street }
        val cityLocations = uniqueCityLocations.sortedWith(ByStreetComparator())

        fragment.refillAdapter(
            districtAdapter,
            AddStreetsAction(districtAdapter, cityLocations)
        )

        // Reset the district selection to the first item
        fragment.spinnerDistrict.setSelection(0)

        // Fill the store names for the selected district
        fragment.refillAdapter(storeNameAdapter) {
            // Reads the street spinner after it was reset, so names come from the first sorted
            // street. For example, streets Beta and Alpha give names from Alpha.
            val districtsForStreet = cityLocations.filter { it.street == fragment.spinnerDistrict.selectedItem }
            val uniqueDistrictLocations = districtsForStreet.distinctBy { it.name }
            val districtLocations = uniqueDistrictLocations.sortedWith(ByNameComparator())
    
            storeNameAdapter.addAll(districtLocations.map { it.name })
        }

        if (cityLocations.isNotEmpty()) {
            // The default id is the first sorted street's location, set before any store name is
            // chosen. A city with no locations leaves the previous id.
            fragment.storeId = cityLocations.first().branchId.toString()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
