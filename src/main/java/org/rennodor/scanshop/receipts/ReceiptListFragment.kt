/*
 * Hosts the receipt list screen. It registers a network blocker with the activity and builds a
 * network client around it. On view creation it wires one shared item list into the layout
 * binding, a RecyclerView adapter and a ReceiptListDataManager, which starts loading at once. The
 * clubcard and region come from the fragment arguments. Tapping a row opens ReceiptActivity with
 * that receipt's url and formatted date. The blocker is unregistered when the view is destroyed
 * and registered again on resume, each time with a freshly built network client.
 */
package org.rennodor.scanshop.receipts

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import form.ncore.runtime.findByRegionCode
import java.util.Locale
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.databinding.FragmentReceiptListBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.StringUtils

class ReceiptListFragment : Fragment() {

    /**
     * One list is shared by the binding, the adapter and the data manager; the manager mutates it
     * and the adapter reads it.
     */
    private val items = ObservableArrayList<ReceiptListItem>()
    private var binding: FragmentReceiptListBinding? = null
    /**
     * The handler is bound to the looper of the thread that creates the fragment; the data manager
     * posts its UI work through it.
     */
    private val handler = Handler()
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null
    private var dataManager: ReceiptListDataManager? = null

    private var settings: TSettingsClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient

        // Registers only when no blocker is held, so one is never registered twice.
        if (networkBlocker == null) {
            networkBlocker = (activity as AppCompatActivity).registerNetworkBlocker()
        }

        networkClient = TNetworkClient(activity as NCBaseActivity, networkBlocker!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<FragmentReceiptListBinding>(inflater, R.layout.fragment_receipt_list, container, false)

        // Prepare and populate
        binding!!.setReceiptItems(items)
        val issuesContainerView = binding!!.root

        val recyclerView = issuesContainerView.findViewById<RecyclerView>(R.id.receipt_list_recycler_view)
        // The callback formats the date the same way the adapter displays it, so ReceiptActivity
        // receives the string as shown in the list.
        val adapter = ReceiptListAdapter(items, settings!!) { item ->
            val showIntent = Intent(activity, ReceiptActivity::class.java)
            showIntent.putExtra("url", item.url)
            showIntent.putExtra("dateString", StringUtils.formatDateTime(item.calendar, Locale(settings!!.language)))
            startActivity(showIntent)
        }
        recyclerView.setAdapter(adapter)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Both arguments are required; if either is missing, the !! throws here.
        val clubcard = arguments?.getString("clubcard")!!
        val region = findByRegionCode(arguments?.getString("region")!!)

        val swipeRefreshLayout = issuesContainerView.findViewById<SwipeRefreshLayout>(R.id.receipt_list_refresh)

        // Constructing the manager immediately shows the waiting indicator and sends the first
        // request.
        dataManager = ReceiptListDataManager(
            region,
            clubcard,
            swipeRefreshLayout,
            recyclerView,
            items,
            adapter,
            activity as AppCompatActivity,
            handler,
            networkClient!!
        )
        // The data manager itself handles pull-to-refresh.
        swipeRefreshLayout.setOnRefreshListener(dataManager)

        return issuesContainerView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        (activity as AppCompatActivity).unregisterNetworkBlocker(networkBlocker)
        // Cleared so that onResume registers a new blocker.
        networkBlocker = null
    }

    override fun onResume() {
        super.onResume()

        if (networkBlocker == null) {
            networkBlocker = (activity as AppCompatActivity).registerNetworkBlocker()
        }

        // Rebuilds the client around the blocker currently held.
        networkClient = TNetworkClient(activity as NCBaseActivity, networkBlocker!!)
    }
}
