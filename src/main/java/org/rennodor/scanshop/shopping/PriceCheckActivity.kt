/*
 * Shows one article's price and lets the user choose a quantity before handing it back to the
 * caller. onCreate reads the currency, branch id and article from the launching intent and cancels
 * if any is missing. It then wraps the article in a one-element item list and binds that item to
 * the layout. The minus, plus and picker controls change the item's count, and each change reruns
 * the pricing calculator over the list. The add-to-cart button returns the article key and count
 * to the caller.
 */
package org.rennodor.scanshop.shopping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import form.ncore.runtime.findByBranchId
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.databinding.ActivityPriceCheckBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.pricing.TIPricingCalculator
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.resetSystemBars

class PriceCheckActivity : NCBaseActivity() {
    /**
     * Assigned only after the intent extras pass the check in onCreate, so no click handler or
     * dialog can use it before then.
     */
    lateinit private var selectedItem: TItemViewModel
    /**
     * Holds only selectedItem; the calculator takes a list, so this one-element list is what gets
     * repriced.
     */
    private val items: ArrayList<TItemViewModel>
    private var binding: ActivityPriceCheckBinding? = null
    lateinit private var settings: TSettingsClient
    lateinit private var calculator: TIPricingCalculator
    private var networkBlocker: NetworkBlocker? = null
    lateinit private var networkClient: TNetworkClient
    lateinit private var itemStorage: TItemStorage
    /**
     * Kept together with picker so that a second tap updates the open dialog instead of stacking
     * another one.
     */
    private var dialog: AlertDialog? = null
    var picker: NumberPicker? = null
        private set
    var article: TArticle? = null
        private set
    private var currency: String
    private var branchId: String

    init {
        items = ArrayList()
        currency = ""
        branchId = ""
    }

    companion object

    /**
     * Clearing the reference makes the next showCountPicker build a new dialog rather than touch a
     * cancelled one.
     */
    private fun dismissDialog() {
        dialog?.cancel()
        dialog = null
    }

    private fun showCountPicker() {
        // If the dialog is already up, it only resyncs the picker to the current count and
        // returns.
        if (dialog?.isShowing == true) {
            picker?.value = selectedItem.count.get()
            return
        } else {
            picker = NumberPicker(this).also {
                it.minValue = 1
            }
            // The picker's range is 1 to 50, and it does not wrap from 50 back to 1 when scrolled.
            picker?.maxValue = 50
            picker?.wrapSelectorWheel = false
            picker?.value = selectedItem.count.get()

            val layout = FrameLayout(this).also {
                it.addView(picker, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ))
            }
            // Stops the picker's child views from taking focus.
            picker?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            dialog = AlertDialog.Builder(this).apply {
                setView(layout)
                setTitle(R.string.spinner_text)
                // OK writes the picked value back, using 1 if the picker is gone, and reprices;
                // Cancel leaves the count as it was.
                setPositiveButton(android.R.string.ok) { _, _ ->
                    selectedItem.count.set(picker?.value ?: 1)
                    calculator.calculateTotal(items, true)
                }
                setNegativeButton(android.R.string.cancel, null)
            }.show()
        }
    }

    override fun onCreate(savedInstanceData: Bundle?) {
        super.onCreate(savedInstanceData)

        // Registers the blocker only if this instance has none yet; TNetworkClient below needs it.
        if (networkBlocker == null) {
            networkBlocker = registerNetworkBlocker()
        }

        networkClient = TNetworkClient(this, networkBlocker!!)
        itemStorage = TItemStorage(networkClient)
        settings = TSettingsClient.instance

        resetSystemBars(settings)

        currency = intent.getStringExtra("currency") ?: ""
        branchId = intent.getStringExtra("branchId") ?: ""
        // A wrong type becomes null through as?, so the check below treats it the same as a
        // missing article.
        article = intent.getSerializableExtra("article") as? TArticle?

        if (currency.isEmpty() || branchId.isEmpty() || article == null) {
            // An empty currency or branch id, or no article, ends the screen before the item,
            // calculator and layout are set up.
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        selectedItem = TItemViewModel(article!!, 1)

        // The calculator is tied to this currency and branch, so totals reflect the caller's
        // store.
        calculator = TStaticConfiguration.createPricingCalculator(settings, currency, branchId)

        binding = DataBindingUtil.inflate<ActivityPriceCheckBinding>(
            LayoutInflater.from(this),
            R.layout.activity_price_check,
            null,
            false
        )

        setContentView(binding!!.root)

        // Added before the first calculateTotal so that the initial total is for a count of 1.
        items.add(selectedItem)
        calculator.calculateTotal(items, true)
        binding?.storeRegion = findByBranchId(branchId)
        binding?.itemViewModel = selectedItem

        findViewById<View?>(R.id.product_detail_back)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<View?>(R.id.price_check_close)?.setOnClickListener {
            onBackPressed()
        }

        // RESULT_FIRST_USER carries the article key and count; the back and close buttons leave
        // the result unset.
        findViewById<View?>(R.id.price_check_add_to_cart)?.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("itemPath", article?.articleKey)
            resultIntent.putExtra("count", selectedItem.count.get())
            setResult(Activity.RESULT_FIRST_USER, resultIntent)
            finish()
        }

        binding?.root?.findViewById<View?>(R.id.product_detail_minus_clickbox)?.setOnClickListener {
            // The count never drops below 1; at 1, minus leaves it at 1 but still recalculates.
            if (selectedItem.count.get() > 1) {
                val newCount = selectedItem.count.get() - 1
                selectedItem.count.set(newCount)
            }
            calculator.calculateTotal(items, true)
        }

        // Plus has no upper bound, unlike the picker's limit of 50.
        binding?.root?.findViewById<View?>(R.id.product_detail_plus_clickbox)?.setOnClickListener {
            val newCount = selectedItem.count.get() + 1
            selectedItem.count.set(newCount)
            calculator.calculateTotal(items, true)
        }

        binding?.root?.findViewById<View?>(R.id.product_detail_count)?.setOnClickListener {
            showCountPicker()
        }
    }

    /**
     * Dismisses the dialog when the screen pauses, so it is rebuilt on the next tap.
     */
    override fun onPause() {
        super.onPause()
        dismissDialog()
    }
}
