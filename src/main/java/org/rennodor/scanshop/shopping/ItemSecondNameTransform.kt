package org.rennodor.scanshop.shopping

internal class ItemSecondNameTransform(
    private val viewModel: ShoppingViewModel
) : (String) -> CharSequence {
    /**
     * Looks the id up in the view model's item storage.
     */
    override fun invoke(itemId: String): CharSequence {
        val item = viewModel.itemStorage.get(itemId)
        // Falls back to the item id when there is no article or no second name
        return item?.secondName ?: itemId
    }
}
