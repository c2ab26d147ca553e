/*
 * Turns a chosen count into session changes by its difference from the item's current count, then
 * stores the new count on the item.
 */
package org.rennodor.scanshop.shopping

import org.rennodor.scanshop.events.TItemViewModel

internal class CountChosenCallback(private val item: TItemViewModel,
                                   private val viewModel: ShoppingViewModel
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        applyCount(count)
    }

    fun applyCount(count: Int) {
        // Choosing 3 when the count is 5 gives -2, so remCount removes 2.
        val diff = count - item.count.get()

        if (diff > 0) {
            viewModel.session?.addCount(item.itemId, diff)
        } else if (diff < 0) {
            viewModel.session?.remCount(item.itemId, -diff)
        }
        item.count.set(count)
    }
}
