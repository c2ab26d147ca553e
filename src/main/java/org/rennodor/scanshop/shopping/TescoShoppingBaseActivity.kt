/*
 * Runs the shopping screen by swapping one container between a list fragment and a details
 * fragment. createBinding must run first: it stores the activity, inflates the layout and gives
 * the details fragment the session's branch id. It also wires the trolley and trash buttons and
 * shows the list. showItem switches to details and brightens the trolley, while showListFragment
 * switches back and dims it. The trolley button and the delete dialog both clear the view model's
 * selected item.
 */
package org.rennodor.scanshop.shopping

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import form.ncore.runtime.logWarning
import org.rennodor.scanshop.databinding.ActivityShoppingTescoBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.shopping.ui.ShoppingItemDetailsFragment
import org.rennodor.scanshop.shopping.ui.ShoppingListFragment
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.showFinishShoppingDialog

class TescoShoppingBaseActivity : NCShoppingUI {
    private val detailsFragment = ShoppingItemDetailsFragment()
    /**
     * Becomes 64 dp converted to pixels in createBinding and stays -1 until then.
     */
    private var trolleyIconSize = -1.0f
    /**
     * Set only in createBinding, so every other member needs that call to happen first.
     */
    private lateinit var activity: ShoppingBaseActivity
    // The details view is shown while its back button is present in the layout
    private val isDetailShown get() = activity.findViewById<View>(R.id.product_detail_back) != null

    private var trolleyImage: View? = null
    private var trolleyLabel: View? = null

    private val listFragment = ShoppingListFragment()

    /**
     * A trolley dimmed to 0.3 alpha marks the list as current, and showItem restores it to 1.
     */
    private fun showListFragment() {
        val tx = activity.supportFragmentManager.beginTransaction()
        tx.replace(R.id.fragment_container, listFragment)
        tx.commit()
        trolleyImage?.alpha = 0.3f
        trolleyLabel?.alpha = 0.3f
    }

    /**
     * Confirming calls back with true and cancelling with false, while the dialog's third action
     * does nothing.
     */
    override fun setConfirmCallback(callback: (Boolean) -> Unit) {
        activity.showFinishShoppingDialog(
            activity.getString(R.string.confirm_all_items_dialog),
            activity.getString(R.string.finish_dialog_subtext),
            { callback(true) },
            { callback(false) },
            {}) }

    private fun onTrolleyClick(activity: ShoppingBaseActivity, model: ShoppingViewModel, view: View) {
        // Without a network blocker the device counts as connected, so the selection is cleared.
        if (activity.networkBlocker?.connected ?: true) {
            model.selectedItem.set(null)
        }
    }

    private fun onTrashClick(activity: ShoppingBaseActivity, model: ShoppingViewModel, view: View) {
        val dialogText = activity.getString(R.string.do_you_want_to_delete_this_item)
        activity.showMessageDialog(
            dialogText,
            positiveClick = {
                val itemCount = model.selectedItem.get()?.count?.get()
                if (itemCount != null) {
                    // Removes the whole count of the selected item, and the selection is cleared
                    // even when no count was found.
                    model.session?.removeAllItems(
                        model.selectedItem.get()!!.itemId,
                        itemCount
                    )
                }
                model.selectedItem.set(null)
            },
            negativeClick = {}, positiveButtonText = R.string.yes,
            negativeButtonText = R.string.no)
    }

    override fun clearItems() {
        if (isDetailShown) {
            logWarning("closing details")
            showListFragment()
        }
    }

    override fun createBinding(activity: ShoppingBaseActivity, model: ShoppingViewModel): ViewDataBinding {
        this.activity = activity
        val binding = DataBindingUtil.setContentView<ActivityShoppingTescoBinding>(activity, R.layout.activity_shopping_tesco)
        val args = Bundle()
        // Throws if the session is null, so a session must exist before binding.
        args.putString(ShoppingItemDetailsFragment.BRANCH_ID_ARG, model?.session!!.branchId)
        detailsFragment.arguments = args
        trolleyIconSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            64.0f,
            activity.resources.displayMetrics)

        trolleyImage = activity.findViewById(R.id.shopping_trolley_image)
        trolleyLabel = activity.findViewById(R.id.trolley_text)
        activity.findViewById<View>(R.id.trolley_button)?.setOnClickListener { onTrolleyClick(activity, model, it) }
        activity.findViewById<LinearLayout>(R.id.shopping_activity_trash).setOnClickListener { onTrashClick(activity, model, it) }
        showListFragment()
        return binding
    }

    override fun showItem(item: TItemViewModel) {
        detailsFragment.item = item
        // While details are already shown, only the item is replaced and no new transaction is
        // made.
        if (!detailsFragment.isAdded) {
            val tx = activity.supportFragmentManager.beginTransaction()
            tx.replace(R.id.fragment_container, detailsFragment)
            tx.commit()
            trolleyImage?.alpha = 1.0f
            trolleyLabel?.alpha = 1.0f
        }
    }
}
