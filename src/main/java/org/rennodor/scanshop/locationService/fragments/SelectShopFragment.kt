/*
 * Lets the user pick a shop with three cascading spinners (city, street, store name) and start a
 * shopping session for it. onResume disables the start button, reads the last visited branch id
 * from the host, loads locations and wires the button. When locations arrive, getStores fills the
 * three adapters. If the last shop is found, it restores that shop's selection through
 * refillAdapter, then attaches listeners to the spinners. Every step casts the host to
 * LocationActivity.
 */
package org.rennodor.scanshop.locationService.fragments

import android.widget.ArrayAdapter
import android.widget.Button
import org.rennodor.scanshop.locationService.LocationActivity
import org.rennodor.scanshop.my.R

class SelectShopFragment : androidx.fragment.app.Fragment() {
    /**
     * Set in onAttach; stays null when the host is not a LocationActivity, so the adapter
     * creation's !! would then throw.
     */
    internal var hostContext: android.content.Context? = null
    /**
     * Compared with each location's branchId as a string to restore the previous selection.
     */
    internal lateinit var lastShopBranchId: String
    /**
     * Read by the start button's click handler; reading it before assignment throws.
     */
    internal lateinit var storeId: String
    internal lateinit var spinnerCity: android.widget.Spinner
    internal lateinit var spinnerDistrict: android.widget.Spinner
    internal lateinit var spinnerStoreName: android.widget.Spinner
    internal lateinit var startShoppingButton: Button

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_select_shop, container, false)
        bindViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as LocationActivity).setResultMode(false)
        (activity as LocationActivity).updateCloseButton()
        // Disabled on every resume; nothing in this method enables it again.
        startShoppingButton.isEnabled = false
        lastShopBranchId = (activity as LocationActivity).getSettingsValue()
        getStores()
        setStartShoppingClickListener()
    }

    private fun getStores() {
        (activity as LocationActivity).refreshLocations()
        (activity as LocationActivity).getShopsFromApi { locations ->
            // one entry per city, sorted; feeds all three spinners
            val listOfCities = locations.distinctBy { it.city }
                .sortedWith(ByCityComparator())
            val dropdownLayout = R.layout.spinner_dropdown_item
            val spinnerLayout = R.layout.spinner_row

            // distinctBy keeps the first location per city, so for example five locations in two
            // cities give two entries in each of the three adapters.
            val spinnerCityAdapter = ArrayAdapter(hostContext!!, spinnerLayout, listOfCities.map { it.city })
            spinnerCityAdapter.setDropDownViewResource(dropdownLayout)
            spinnerCity.adapter = spinnerCityAdapter
            val spinnerDistrictAdapter = ArrayAdapter(hostContext!!, spinnerLayout, listOfCities.map { it.street })
            spinnerDistrictAdapter.setDropDownViewResource(dropdownLayout)
            spinnerDistrict.adapter = spinnerDistrictAdapter
            val spinnerStoreNameAdapter = ArrayAdapter(hostContext!!, spinnerLayout, listOfCities.map { it.name })
            spinnerStoreNameAdapter.setDropDownViewResource(dropdownLayout)
            spinnerStoreName.adapter = spinnerStoreNameAdapter
            if (lastShopBranchId != "") {
                // restore the selection of the last visited shop
                val lastVisitedCity = locations.filter { it.branchId.toString() == lastShopBranchId }
                // lastVisitedCity holds every location whose branch id matches; only its first
                // entry drives the restored city, street and store name.
                if (lastVisitedCity.isNotEmpty()) {
                    // Each refill clears the adapter before the lambda adds data, so getPosition
                    // inside it searches only the new items.
                    refillAdapter(spinnerCityAdapter) {
                        spinnerCityAdapter.addAll(listOfCities.map { it.city })
                        spinnerCity.setSelection(
                                spinnerCityAdapter.getPosition(lastVisitedCity.first().city))
                    }
                    refillAdapter(spinnerDistrictAdapter) {
                        // Streets are limited to the restored city and deduplicated, so a street
                        // with several stores appears once.
                        spinnerDistrictAdapter.addAll(locations.filter { it.city == lastVisitedCity.first().city }.distinctBy { it.street }.map { it.street })
                        spinnerDistrict.setSelection(
                                spinnerDistrictAdapter.getPosition(lastVisitedCity.first().street)) // select last district
                    }
                    refillAdapter(spinnerStoreNameAdapter) {
                        // Store names are limited to the restored city and street, with no
                        // deduplication.
                        spinnerStoreNameAdapter.addAll(
                                locations.filter { it.city == lastVisitedCity.first().city && it.street == lastVisitedCity.first().street }.map { it.name })
                        spinnerStoreName.setSelection(
                                spinnerStoreNameAdapter.getPosition(lastVisitedCity.first().name)) // select last store name
                    }
                }
            }
            // add listeners
            spinnerCity.onItemSelectedListener =
                CitySelectedListener(locations, this, spinnerDistrictAdapter, spinnerStoreNameAdapter)
            // The district listener, like the city one above, receives the full locations list and
            // only the adapters of the spinners below it.
            spinnerDistrict.onItemSelectedListener =
                DistrictSelectedListener(locations, this, spinnerStoreNameAdapter)
            spinnerStoreName.onItemSelectedListener = StoreNameSelectedListener(locations, this)
        }
        (activity as LocationActivity).refreshLocations()
    }
    private fun bindViews(view: android.view.View) {
        spinnerCity = view.findViewById(R.id.spinner_city)
        spinnerDistrict = view.findViewById(R.id.spinner_district)
        spinnerStoreName = view.findViewById(R.id.spinner_store_name)
        startShoppingButton = view.findViewById(R.id.start_shopping_button)
    }

    private fun setStartShoppingClickListener() {
        startShoppingButton.setOnClickListener {
            (activity as LocationActivity).showWaitingIndicator()
            (activity as LocationActivity).startSession(storeId)
        }
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        hostContext = context as? LocationActivity
    }

    /**
     * Clears first, lets chooseData refill and select, then notifies the spinner once the new
     * contents are in place.
     */
    fun refillAdapter(adapter: ArrayAdapter<String>, chooseData: () -> Unit) {
        adapter.clear()
        chooseData()
        adapter.notifyDataSetChanged()
    }
}
