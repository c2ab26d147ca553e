/*
 * A callable that removes the whole count of the given item from the activity's session, then
 * clears the view model's selection.
 */
package org.rennodor.scanshop.shopping

import org.rennodor.scanshop.events.TItemViewModel

internal class RemoveItemAction(private val activity: ShoppingBaseActivity,
                                 private val item: TItemViewModel) : () -> Unit {
    override fun invoke() {
        activity.session?.removeAllItems(item.itemId, item.count.get())
        activity.viewModel?.selectedItem?.set(null)
    }
}
