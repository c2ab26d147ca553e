package org.rennodor.scanshop.shopping.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import form.ncore.runtime.logMessage
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.databinding.FragmentShoppingListBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.my.BuildConfig
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.receipts.ReceiptListActivity
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.ShoppingBaseActivity
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.toastFromResource

class ShoppingListFragment : Fragment() {
    /** scroll to end after a change in items */
    var scrollToEndPending:Boolean = false

    private var recyclerView: RecyclerView? = null
    var adapter: ShoppingItemRecyclerAdapter? = null
        private set

    /** determines if scrolling works - depending on number of items and screen height */
    private var scrolling = false
    private var scrollStateApplied = false  // whether a scrolling state has been applied yet

    private var binding: FragmentShoppingListBinding? = null
    private var settingsClient:TSettingsClient? = null

    private var items = ObservableArrayList<TItemViewModel>()
    private var listCallback: ObservableList.OnListChangedCallback<ObservableArrayList<TItemViewModel>>? = null

    /** Extra space in pixels, used as scroll limit and as fade distance of the buttons */
    private var extraSpacePx = -1f;
    private var layoutHeight = -1;

    private fun disableScrolling() {
        // The guard skips repeated work. scrollStateApplied forces the first call through even
        // though scrolling already starts as false.
        if (!scrolling && scrollStateApplied) return  // already done this work

        scrolling = false
        scrollStateApplied = true
        logMessage("turning scrolling off")
        val logo: View? = view?.findViewById(R.id.appbar_logo)
        val appBarId: View? = view?.findViewById(R.id.appbar)

        // first the parent container for logo:
        val paramsLogo = logo?.layoutParams as? AppBarLayout.LayoutParams
        paramsLogo?.scrollFlags = 0  // turn off scrolling
        if (logo != null)
            // The params are assigned back so the view requests a layout with the changed flags.
            logo.layoutParams = paramsLogo

        // second the outer container for the whole list
        val params = appBarId?.layoutParams as? CoordinatorLayout.LayoutParams
        // Without a behavior the app bar no longer reacts to the list's nested scrolling.
        params?.behavior = null  // turn off scrolling
        if (appBarId != null)
            appBarId.layoutParams = params
    }

    private fun enableScrolling() {
        // The first call always applies the flags, because scrollStateApplied starts false and is
        // reset in onCreate.
        if (scrolling && scrollStateApplied) return  // already done this work

        scrolling = true
        scrollStateApplied = true
        logMessage("turning scrolling on")
        val logo: View? = view?.findViewById(R.id.appbar_logo)
        val appBarId: View? = view?.findViewById(R.id.appbar)

        // re-enable scrolling
        // first the parent container for logo:
        val paramsLogo = logo?.layoutParams as? AppBarLayout.LayoutParams
        // 5 = SCROLL_FLAG_SCROLL (1) + SCROLL_FLAG_ENTER_ALWAYS (4).
        paramsLogo?.scrollFlags = 5  // scroll | enterAlways
        if (logo != null)
            logo.layoutParams = paramsLogo

        // second the outer container for the whole list to collapse when scrolling needed.
        val params = appBarId?.layoutParams as? CoordinatorLayout.LayoutParams
        params?.behavior = AppBarLayout.Behavior()
        if (appBarId != null)
            appBarId.layoutParams = params
    }

    private val handler = Handler()

    /** check if we can scroll after a change to the list size has been processed */
    private fun scheduleScrollCheck() {
        handler.post {
            // Posted rather than run inline, so the check sees the scroll range after the current
            // layout pass finishes. Example: layoutHeight 1600 px and extraSpacePx 128 px give a
            // limit of 1472 px. A range of 1400 px turns scrolling off, and 1500 px turns it on.
            // Until the first global layout, layoutHeight is -1, so the limit is negative and
            // scrolling is enabled.
            if ((recyclerView?.computeVerticalScrollRange() ?: 0) < layoutHeight - extraSpacePx) {
                // list does not need scrolling - disable it
                disableScrolling()
            } else {
                // list needs scrolling - enable it
                enableScrolling()
                if (scrollToEndPending) {
                    // list is now scrollable - scroll to bottom after a list change
                    scrollToEndPending = false
                    val appbar: AppBarLayout? = view?.findViewById(R.id.appbar)
                    // The bar is collapsed first so the last item is not hidden behind the
                    // expanded bar.
                    appbar?.setExpanded(false)
                    recyclerView?.layoutManager?.scrollToPosition(items.size - 1)
                }
            }
        }
    }

    fun scheduleRefresh() {
        // List callbacks may fire off the main thread, and the adapter may only be notified on it.
        // The pending flag makes the following scroll check jump to the last item if the list is
        // scrollable.
        activity?.runOnUiThread {
            scrollToEndPending = true
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_shopping_list, container, false)

        binding!!.setItems((activity as? ShoppingBaseActivity)?.viewModel?.materializedView?.shoppingList)

        val rootView: View = binding!!.root

        // The 64 dp are converted to pixels for the current density. At density 2.0 this is 128
        // px, which is the unit the offset and scroll range use.
        extraSpacePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 64f,
            resources.getDisplayMetrics()
        )

        recyclerView = rootView.findViewById(R.id.shopping_recycler_view)

        var itemAdapter = ShoppingItemRecyclerAdapter(
            items, TStaticConfiguration.createShoppingListItemLayout(), activity as ItemSelectedListener
        )
        adapter = itemAdapter
        recyclerView?.adapter = itemAdapter

        val coordinatorLayout: CoordinatorLayout = rootView.findViewById(R.id.coordinator)
        // coordinatorLayout is laid out when onGlobalLayout event is triggered
        val observer = coordinatorLayout.viewTreeObserver
        observer.addOnGlobalLayoutListener {
            // This runs on every layout pass, so layoutHeight follows size changes of the
            // coordinator.
            layoutHeight = coordinatorLayout.height
        }

        val moreFab = rootView.findViewById<FloatingActionButton>(R.id.more_fab)
        val checkFab = rootView.findViewById<FloatingActionButton>(R.id.price_check_fab)
        val payFab = rootView.findViewById<FloatingActionButton>(R.id.cancel_shopping_button_fab)

        val appBarLayout = rootView.findViewById<AppBarLayout>(R.id.appbar)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBar: AppBarLayout, verticalOffset: Int) {
                // Offset callbacks can arrive while the fragment is detached; the FABs must not be
                // touched then.
                if (!isAdded || activity == null) return

                // fade the buttons in as the app bar collapses
                val powerPx = -verticalOffset.toFloat()
                val power = powerPx   // already pixels, as extraSpacePx
                // Alpha grows linearly as the bar collapses. With extraSpacePx 128, an offset of
                // -64 gives alpha 0.5 and -128 gives 1.
                moreFab.alpha = power / extraSpacePx
                checkFab.alpha = power / extraSpacePx
                payFab.alpha = power / extraSpacePx
            }
        })

        // when items are added to recyclerView, if they stop there being enough to scroll, turn
        // scrolling off. If they add enough to scroll depending on list size turn on, and scroll
        // to latest addition.
        recyclerView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> scheduleScrollCheck() }

        val toolbar = rootView.findViewById<View>(R.id.shopping_list_toolbar) as Toolbar
        toolbar.inflateMenu(R.menu.shopping_menu)
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.menu_add_by_ean -> (activity as ShoppingBaseActivity).viewModel?.onShowPriceCheck()
                R.id.menu_receipts -> {
                    val cc = settingsClient?.nonEmptyClubcards
                    // Receipts open only when at least one non-empty clubcard exists. A null
                    // settings client counts as none.
                    if (cc != null && cc.isNotEmpty()) {
                        val intent = Intent(activity, ReceiptListActivity::class.java)
                        startActivity(intent)
                    } else {
                        (activity as? AppCompatActivity)?.toastFromResource(R.string.receipts_no_clubcard)
                    }
                }
                R.id.menu_settings -> (activity as? ShoppingBaseActivity)?.viewModel?.onCheckoutRequested()
            }
            // Returning true marks every menu click as handled, including unmatched ids.
            true
        }

        // checkout/pay button
        rootView.findViewById<View>(R.id.pay_button)?.setOnClickListener {
            (activity as? ShoppingBaseActivity)?.viewModel?.onCancelRequested()
        }

        rootView.findViewById<View>(R.id.cancel_shopping_button)?.setOnClickListener {
            context?.let {
                var cancel = getString(R.string.confirm_cancel_shopping)
                it.showMessageDialog(cancel, positiveClick = {
                    (activity as? ShoppingBaseActivity)?.viewModel?.onShoppingAction()
                })
            }
        }

        rootView.findViewById<View>(R.id.shopping_list_more).setOnClickListener {
            toolbar.showOverflowMenu()
        }

        rootView.findViewById<View>(R.id.price_check_button).setOnClickListener {
            (activity as? ShoppingBaseActivity)?.viewModel?.onHelpRequested()
        }

        if (BuildConfig.SCANNER.equals("zebra", ignoreCase = true)) {
            // Zebra: hide the more button and the menu button
            moreFab?.visibility = View.INVISIBLE
            val menu = rootView.findViewById<View>(R.id.shopping_list_more)
            menu?.visibility = View.INVISIBLE
        }

        // monitor list updates (until the view is destroyed: the list outlives it):
        listCallback = object : ObservableList.OnListChangedCallback<ObservableArrayList<TItemViewModel>>() {
            override fun onChanged(objects: ObservableArrayList<TItemViewModel>?) {
                scheduleRefresh()
            }

            override fun onItemRangeChanged(
                objects: ObservableArrayList<TItemViewModel>?,
                positionStart: Int,
                itemCount: Int
            ) {
                scheduleRefresh()
            }

            override fun onItemRangeInserted(
                objects: ObservableArrayList<TItemViewModel>?,
                positionStart: Int,
                itemCount: Int
            ) {
                scheduleRefresh()
            }

            override fun onItemRangeMoved(
                objects: ObservableArrayList<TItemViewModel>?, fromPosition: Int,
                toPosition: Int, itemCount: Int
            ) {
                scheduleRefresh()
            }

            override fun onItemRangeRemoved(
                objects: ObservableArrayList<TItemViewModel>?,
                positionStart: Int,
                itemCount: Int
            ) {
                scheduleRefresh()
            }
        }.also { items.addOnListChangedCallback(it) }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The list outlives the view, so the callback is removed here. Otherwise it would keep
        // refreshing a destroyed view's adapter.
        listCallback?.let { items.removeOnListChangedCallback(it) }
    }

    override fun onResume() {
        super.onResume()

        // show receipts and add-by-EAN menu items depending on settings
        val toolbar = view?.findViewById<View>(R.id.shopping_list_toolbar) as Toolbar
        // This is re-evaluated on every resume so that settings changed elsewhere take effect.
        toolbar.menu.findItem(R.id.menu_receipts).setVisible(settingsClient?.isAnyCCOnlinePay == true)
        toolbar.menu.findItem(R.id.menu_add_by_ean).setVisible(settingsClient?.isAnyCCOnlinePay == true && BuildConfig.SCANNER == "android")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scrollStateApplied = false
        requireActivity()

        // use the current shopping list of the view model if available
        var anitems = (activity as? ShoppingBaseActivity)?.viewModel?.materializedView?.shoppingList
        if (anitems != null) {
            // This must run before onCreateView, which builds the adapter from items and registers
            // the callback on it. Otherwise a fresh empty list is used.
            items = anitems
        }

        settingsClient = TSettingsClient.instance
    }

    companion object
}
