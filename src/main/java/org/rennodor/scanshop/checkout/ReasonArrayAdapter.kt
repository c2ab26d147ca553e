/*
 * Renders RescanReason entries as list rows. getView maps each reason to a string and, through
 * TStaticConfiguration, to an icon, then fills either a reused or a newly inflated
 * reason_list_item row. Every row reports itself disabled.
 */
package org.rennodor.scanshop.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.my.R

/** Adapter, welcher die einzelnen Grundeinträge in der Liste anzeigt. */
class ReasonArrayAdapter(context: Context, private val items: ArrayList<RescanReason>)
    : ArrayAdapter<RescanReason>(context, 0, items) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val rescanReason = items[position]

        // As an expression, this when must cover every RescanReason, so a new reason fails to
        // compile until it is mapped here.
        val textResource = when (rescanReason) {
            RescanReason.AGE_CHECK -> R.string.age_check_reason

            RescanReason.RANDOM -> R.string.rescan_reason

            RescanReason.ASSISTANCE -> R.string.rescan_assistance
        }

        val resIcon = TStaticConfiguration.getRescanIconResId(rescanReason)

        var v = view

        // A recycled row is reused as is; its text and icon are overwritten below.
        if (view == null) {
            v = LayoutInflater.from(context).inflate(R.layout.reason_list_item, parent, false)!!
        }

        v!!.findViewById<TextView>(R.id.reason_text).setText(textResource)
        v.findViewById<ImageView>(R.id.reason_icon).setImageResource(resIcon)

        return v
    }

    // die Einträge sind nicht anklickbar
    override fun isEnabled(position: Int): Boolean {
        return false
    }
}
