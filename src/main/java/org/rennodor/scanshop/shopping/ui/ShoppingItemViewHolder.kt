/*
 * Holds a row's data binding so the adapter can rebind it on reuse.
 */
package org.rennodor.scanshop.shopping.ui

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class ShoppingItemViewHolder(dataBinding: ViewDataBinding) : RecyclerView.ViewHolder(dataBinding.root) {

    val binding = dataBinding
}
