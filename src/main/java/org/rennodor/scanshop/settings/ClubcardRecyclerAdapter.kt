/*
 * RecyclerView adapter that shows each pair from an observable list in a data-bound row. Taps on
 * the row's remove icon are reported to onClick with the row position. View holders only carry the
 * binding, and binding sets the text variable and then applies it at once.
 */
package org.rennodor.scanshop.settings

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import org.rennodor.scanshop.databinding.ClubcardListItemBinding
import org.rennodor.scanshop.my.BR
import org.rennodor.scanshop.my.R

class ClubcardRecyclerAdapter(private val items: ObservableArrayList<Pair<String, String>>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<ClubcardRecyclerAdapter.ClubcardItemViewHolder>() {
    override fun onBindViewHolder(holder: ClubcardRecyclerAdapter.ClubcardItemViewHolder, position: Int) {
        // Each pair is shown as "first - second"; for example ("A", "123") displays as "A - 123".
        holder.dataBinding.setVariable(BR.text, "${items[position].first} - ${items[position].second}")
        // Forces the binding to apply now rather than on the next frame, so a recycled row never
        // shows the previous item's text.
        holder.dataBinding.executePendingBindings()
        // The listener is replaced on every bind, so the position passed on is the one from the
        // latest bind. If the layout has no remove icon, no listener is set.
        holder.dataBinding.root.findViewById<ImageView>(R.id.clubcard_item_remove)?.setOnClickListener { onItemRemoveClicked(position, it) }
    }

    private fun onItemRemoveClicked(position: Int, view: View) {
        Log.d("recyc", "RECYCLER CLICKED")
        onClick(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClubcardItemViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val binding: ClubcardListItemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.clubcard_list_item, parent, false)
        Log.d("recyc", "VIEW CREATED")
        return ClubcardItemViewHolder(binding)
    }

    /**
     * Nothing in this class listens to the observable list, so changes to items appear only once
     * the adapter is notified of them.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    class ClubcardItemViewHolder(val dataBinding: ViewDataBinding) : RecyclerView.ViewHolder(dataBinding.root)
}
