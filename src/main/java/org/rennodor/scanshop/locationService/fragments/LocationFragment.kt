/*
 * Shows the location screen's three buttons and forwards each tap to the hosting LocationActivity:
 * use the current location, choose a store, or scan a QR code. The fragment keeps no state of its
 * own.
 */
package org.rennodor.scanshop.locationService.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import org.rennodor.scanshop.locationService.LocationActivity
import org.rennodor.scanshop.my.R

class LocationFragment : Fragment() {

    /**
     * The safe calls mean a layout missing one of these ids leaves that action unbound instead of
     * crashing.
     */
    private fun bindButtons(fragment: View) {
        fragment.findViewById<Button>(R.id.current_location_button)
            ?.setOnClickListener { onCurrentLocationClick(it) }
        fragment.findViewById<Button>(R.id.choose_location_button)
            ?.setOnClickListener { onChooseLocationClick(it) }
        fragment.findViewById<Button>(R.id.scan_qr_code_button)
            ?.setOnClickListener { onScanQrClick(it) }
    }

    /**
     * The cast assumes the host is LocationActivity. Any other host throws ClassCastException here
     * and in the other handlers.
     */
    private fun onCurrentLocationClick(v: View) {
        (activity as LocationActivity).getCurrentLocation()
    }

    /**
     * The waiting indicator is shown before the store list fragment is requested.
     */
    private fun onChooseLocationClick(v: View) {
        (activity as LocationActivity).showWaitingIndicator()
        (activity as LocationActivity).showSelectShopFragment()
    }

    private fun onScanQrClick(v: View){
        (activity as LocationActivity).checkCameraPermission()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_location_main,container,false)

        bindButtons(view)

        return view
    }
}
