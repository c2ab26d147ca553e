/*
 * Shows an observable list of items in a RecyclerView, inflating each row from the layout in
 * layoutConfig as a ShoppingListItemBinding. Each bind sets the row's model variable, attaches a
 * click handler that passes the item to the optional listener, and lets the optional hook change
 * the binding before the bindings are applied.
 */
package org.rennodor.scanshop.shopping.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import org.rennodor.scanshop.StaticConfiguration
import org.rennodor.scanshop.databinding.ShoppingListItemBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.my.BR

class ShoppingItemRecyclerAdapter(
        private val arrayList: ObservableArrayList<TItemViewModel>,
        private val layoutConfig: StaticConfiguration.DatabindingLayoutConfig<out ViewDataBinding>,
        private val listener: ItemSelectedListener? = null,
        private val setupHook: ItemSetupHook? = null
) : RecyclerView.Adapter<ShoppingItemViewHolder>() {
    override fun onBindViewHolder(holder: ShoppingItemViewHolder, position: Int) {
        holder.binding.let {
            // data binding variable id of the item
            it.setVariable(BR.model, arrayList[position])
            // The handler keeps the position from this bind and looks the item up in the list when
            // clicked.
            it.root.setOnClickListener { view: View -> onItemClick(position, view) }
            setupHook?.setup(it, arrayList[position])
            // Applies the variables at once, so the row shows the right item before it is laid
            // out.
            it.executePendingBindings()
        }
    }

    private fun onItemClick(position: Int, view: View) {
        listener?.onItemSelected(arrayList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        inflater.inflate(layoutConfig.layoutId, parent, false)
        val binding = DataBindingUtil.inflate<ShoppingListItemBinding>(inflater, layoutConfig.layoutId, parent, false)
        return ShoppingItemViewHolder(binding)
    }

    override fun getItemCount() = arrayList.size

    /**
     * Called on every bind after the model variable is set and before pending bindings run.
     */
    interface ItemSetupHook {
        fun setup(binding: ViewDataBinding, model: TItemViewModel)
    }
}
