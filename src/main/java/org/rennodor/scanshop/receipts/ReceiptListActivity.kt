/*
 * Shows receipt lists in swipeable tabs, one page per stored non-empty clubcard. setupPager orders
 * the cards with the most recently used one first, creates a ReceiptListFragment for each with the
 * clubcard value and region in its arguments, and titles each page with the region. The tab strip
 * is bound to the pager and hidden when there are fewer than two cards. The adapter holds
 * index-aligned lists of fragments and titles, all filled before it is attached.
 */
package org.rennodor.scanshop.receipts

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient

class ReceiptListActivity : NCBaseActivity() {
    private var settings: TSettingsClient? = null

    /**
     * The on-screen back button goes through the same path as the system back key.
     */
    private fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        onBackPressed()
    }

    private fun setupPager(viewPager: ViewPager): Int {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val recent = settings!!.getRecentClubcard()
        // Splitting the map on the recent key and concatenating puts that card first and keeps the
        // others in stored order; with cards A, B, C and B recent, the pages are B, A, C.
        val currentCard = settings!!.nonEmptyClubcards.filterKeys { it == recent }
        val otherCards = settings!!.nonEmptyClubcards.filterKeys { it != recent }
        // Each pair holds the key, whose region becomes the page title, and the clubcard string
        // passed to the fragment.
        val allCards = (currentCard + otherCards).toList()

        allCards.forEach {
            val bundle = Bundle().apply {
                putString("clubcard", it.second)
                putString("region", it.first.region)
            }

            val fragment = ReceiptListFragment().apply { arguments = bundle }

            adapter.addFragment(fragment, it.first.region)
        }

        viewPager.adapter = adapter

        // The card count is returned so onCreate can decide whether the tab strip is worth
        // showing.
        return allCards.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance
        setContentView(R.layout.activity_receipt_list)

        findViewById<View>(R.id.receipt_list_back).setOnClickListener(::onBackClick)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val count = setupPager(viewPager)

        val tabs = findViewById<TabLayout>(R.id.tabs)

        tabs.setupWithViewPager(viewPager)

        // With zero cards or one card, the tab strip is hidden.
        if (count < 2) {
            tabs.visibility = View.GONE
        }
    }

    companion object {
        private const val TAG = "ReceiptListActivity"
    }

    /**
     * Position n in fragments and in titles describes the same page, so addFragment always appends
     * to both lists together.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments: ArrayList<Fragment> = ArrayList()
        private val titles: ArrayList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
