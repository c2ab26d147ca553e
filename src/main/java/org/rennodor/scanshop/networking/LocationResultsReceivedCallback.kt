/*
 * Turns a JSON array of shop records into LocationResultData entries, appends them to the supplied
 * list and hands that list to onSuccess.
 */
package org.rennodor.scanshop.networking

import org.json.JSONArray

internal class LocationResultsReceivedCallback(
    private val listOfShops: MutableList<TNetworkClient.LocationResultData>,
    private val onSuccess: (result: List<TNetworkClient.LocationResultData>) -> Unit,
) :
    (JSONArray) -> Unit {
    override fun invoke(result: JSONArray) {
        for (i in 0 until result.length()) {
            // A missing branchId, name, city or street throws and ends the loop before onSuccess
            // runs.
            val id: Int = result.getJSONObject(i).getInt("branchId")
            val name: String = result.getJSONObject(i).getString("name")
            // A null or absent distance becomes 0.0, so a zero distance can also mean unknown.
            val distance: Double = if (!result.getJSONObject(i).isNull("distance")) {
                result.getJSONObject(i).getDouble("distance")
            } else {
                0.0
            }
            val city = result.getJSONObject(i).getString("city")
            val street = result.getJSONObject(i).getString("street")
            listOfShops.add(TNetworkClient.LocationResultData(id, name, distance, city, street))
        }
        onSuccess(listOfShops)
    }
}
