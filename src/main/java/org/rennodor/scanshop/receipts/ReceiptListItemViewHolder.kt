/*
 * Keeps a row's data binding so the adapter can set its variables each time the row is rebound.
 */
package org.rennodor.scanshop.receipts

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class ReceiptListItemViewHolder(dataBinding: ViewDataBinding)
    : RecyclerView.ViewHolder(dataBinding.root) {
    val binding = dataBinding
}
