/*
 * Shows the details of one selected item through data binding and lets the user change its count
 * with minus and plus buttons or a 1 to 50 number picker dialog. Count changes are never written
 * to the item; they go to the view model's session as add or remove amounts. The open dialog and
 * its picker are shared fields, and the dialog is cancelled when a different item is assigned,
 * when the fragment pauses and when its view is rebuilt. onCreate must run before any click,
 * because it fetches the view model from the host activity.
 */
package org.rennodor.scanshop.shopping.ui

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logDebug
import form.ncore.runtime.logVerbose

import org.rennodor.scanshop.databinding.FragmentShoppingItemDetailsBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.shopping.ShoppingBaseActivity
import org.rennodor.scanshop.shopping.ShoppingViewModel

class ShoppingItemDetailsFragment : Fragment() {

    companion object {
        /**
         * Key of the string argument that onCreateView reads to look up the store region; the
         * fragment must always be created with it.
         */
        val BRANCH_ID_ARG = "ncBranchId"
    }

    private val tag = "DetailsFragment"

    private var viewModel: ShoppingViewModel? = null
    private var binding: FragmentShoppingItemDetailsBinding? = null
    var dialog: AlertDialog? = null
    var picker: NumberPicker? = null

    var item: TItemViewModel = TItemViewModel(
            TArticle("", 0, 0.0, 0, "", false, 0, "", false, 0L, 0, "", ArticleType.BASIC), 1)
        set(value) {
            logVerbose("an item was selected, details should be shown")
            // Reassigning an equal item keeps an open picker dialog, while a different item
            // cancels it, so the dialog cannot change the wrong item's count.
            if(value != field) {
                dismissDialog()
            }
            field = value
            // The binding is null until onCreateView runs, and onCreateView then binds whatever
            // item is current.
            binding?.itemViewModel = value
        }

    private fun dismissDialog() {
        this.dialog?.cancel()
        // Clearing the reference makes showNumberPicker build a new dialog on the next count
        // click.
        this.dialog = null
    }

    private val handler = Handler()

    private fun onMinusClick(view: View?) {
        // At count 1 the minus click does nothing, so this button never takes the count below 1.
        if (item.count.get() > 1) {
            viewModel?.session?.remCount(item.itemId, 1)
        }
    }

    private fun onPlusClick(view: View?) {
        viewModel?.session?.addCount(item.itemId, 1)
    }

    private fun onBackClick(view: View?) {
        // Only clears the shared selection in the view model; the fragment does not navigate by
        // itself.
        viewModel?.selectedItem?.set(null)
    }

    private fun onCountClick(view: View?) {
        showNumberPicker()
    }

    private fun showNumberPicker() {
        logDebug(tag, "multipack scanned, showing numberpicker, hiding old dialog? " + (dialog != null))
        // If a dialog is already on screen, its picker is set to the current count instead of
        // opening a second dialog.
        if (dialog?.isShowing == true) {
            picker?.value = item.count.get()
        } else {
            context?.let { context ->
                picker = NumberPicker(context)
                picker?.minValue = 1
                picker?.maxValue = 50
                // Without wrapping, scrolling past 50 does not roll over to 1.
                picker?.wrapSelectorWheel = false
                picker?.value = item.count.get()

                val layout = FrameLayout(context)
                layout.addView(picker!!, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
                // Blocking descendant focus keeps the picker's text field from taking focus, so
                // the value is chosen by scrolling.
                picker?.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                dialog = AlertDialog.Builder(context)
                        .setView(layout)
                        .setTitle(R.string.spinner_text)
                        .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface, _ -> onNumberPicked(dialogInterface)}
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
        }
    }

    private fun onNumberPicked(dialogInterface: DialogInterface) {
        logVerbose(picker?.value.toString() + " SELECTED")
        // The session gets a difference, not a total: count 3 and pick 7 gives +4 and addCount(4),
        // pick 2 gives -1 and remCount(1), and an equal pick does nothing.
        val diff = (picker?.value ?: 1) - item.count.get()
        when {
            diff > 0 -> viewModel?.session?.addCount(item.itemId, diff)
            diff < 0 -> viewModel?.session?.remCount(item.itemId, -diff)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A dialog left from an earlier view is cancelled before the new binding is inflated.
        this.dialog?.cancel()
        this.dialog = null
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_shopping_item_details, container, false)
        // The !! throws if the fragment was created without the branch id argument.
        val branchId = arguments?.getString(BRANCH_ID_ARG)!!
        this.binding?.storeRegion = findByBranchId(branchId)
        this.binding?.itemViewModel = item
        binding?.root?.findViewById<View>(R.id.product_detail_minus_clickbox)
                ?.setOnClickListener(this::onMinusClick)
        binding?.root?.findViewById<View>(R.id.product_detail_plus_clickbox)
                ?.setOnClickListener(this::onPlusClick)
        binding?.root?.findViewById<View>(R.id.product_detail_back)
                ?.setOnClickListener(this::onBackClick)
        binding?.root?.findViewById<View>(R.id.product_detail_count)
                ?.setOnClickListener(this::onCountClick)
        return binding?.root
    }

    override fun onPause() {
        super.onPause()
        logVerbose("fragment paused")
        dismissDialog()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is a ShoppingBaseActivity, whose view model this
        // fragment shares.
        viewModel = (activity as ShoppingBaseActivity).viewModel
        arguments
    }
}
