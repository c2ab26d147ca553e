/*
 * Feeds ReceiptListItem rows from a shared observable list into a RecyclerView. Each row is
 * inflated through data binding and bound to its item, with a date formatted in the language set
 * in settings. Taps are reported to the callback the owner supplies. The adapter does not watch
 * the list for changes, so whoever mutates it calls notifyDataSetChanged afterwards.
 */
package org.rennodor.scanshop.receipts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.rennodor.scanshop.databinding.ReceiptListItemBinding
import org.rennodor.scanshop.my.BR
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.StringUtils

class ReceiptListAdapter(
    private val data: ObservableArrayList<ReceiptListItem>,
    private val settings: TSettingsClient,
    private val itemSelectedCallback: (ReceiptListItem) -> Unit
) : RecyclerView.Adapter<ReceiptListItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptListItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToParent is false because RecyclerView adds the row view to the parent itself.
        val dataBinding = DataBindingUtil.inflate<ReceiptListItemBinding>(
            layoutInflater, R.layout.receipt_list_item, parent, false)
        return ReceiptListItemViewHolder(dataBinding)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ReceiptListItemViewHolder, position: Int) {
        // binding variable id 8 holds the receipt item
        holder.binding.setVariable(BR.item, data[position])
        // Sets the date text from the receipt's calendar, formatted in the language from settings.
        // If the layout has no view with this id, the step is skipped.
        holder.binding.root.findViewById<TextView>(R.id.receipt_item_date)?.apply {
            text = StringUtils.formatDateTime(data[position].calendar, Locale(settings.language))
        }
        // Applies the bindings at once rather than on the next frame, so a recycled row shows the
        // new item before it is drawn.
        holder.binding.executePendingBindings()

        // The listener captures the position as it is at this bind.
        holder.binding.root.setOnClickListener { handleItemClick(position, it) }
    }

    private fun handleItemClick(itemPosition: Int, view: View) {
        itemSelectedCallback(data[itemPosition])
    }
}
