/*
 * Reacts to a street choice by refilling the store-name list with unique names at that street in
 * the selected city, sorted by name, and preselecting a store id.
 */
package org.rennodor.scanshop.locationService.fragments

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import org.rennodor.scanshop.networking.TNetworkClient

class DistrictSelectedListener(
    private val locations: List<TNetworkClient.LocationResultData>,
    private val fragment: SelectShopFragment,
    private val nameAdapter: ArrayAdapter<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val localStoreNames = locations.filter {
            it.street == fragment.spinnerDistrict.selectedItem
                    && it.city == fragment.spinnerCity.selectedItem
        }
        // distinctBy keeps the first location for each name, so branches sharing a name on one
        // street become one entry.
        val uniqueStoreNames = localStoreNames.distinctBy { it.name }
        val storeNames = uniqueStoreNames.sortedBy { it.name }

        fragment.refillAdapter(nameAdapter) {
            nameAdapter.addAll(storeNames.map { it.name })
        }

        if (storeNames.isNotEmpty()) {
            // With no matches, storeId keeps its previous value.
            fragment.storeId = storeNames.first().branchId.toString()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
