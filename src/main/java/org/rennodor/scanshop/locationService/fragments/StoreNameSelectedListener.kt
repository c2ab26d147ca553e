/*
 * Resolves the branch id for the store picked in the city, street and name spinners, then enables
 * the start-shopping button.
 */
package org.rennodor.scanshop.locationService.fragments

import android.view.View
import android.widget.AdapterView

import org.rennodor.scanshop.networking.TNetworkClient

class StoreNameSelectedListener(
    private val locations: List<TNetworkClient.LocationResultData>,
    private val fragment: SelectShopFragment
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val storeLocations = locations.filter {
            it.name == fragment.spinnerStoreName.selectedItem
                    && it.street == fragment.spinnerDistrict.selectedItem
                    && it.city == fragment.spinnerCity.selectedItem
        }

        // If several locations match all three fields, the first in list order wins. With none,
        // storeId is unchanged.
        if (storeLocations.isNotEmpty()) {
            fragment.storeId = storeLocations.first().branchId.toString()
        }

        // The button is enabled even when no location matched.
        fragment.startShoppingButton.setEnabled(true)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
