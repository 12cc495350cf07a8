/*
 * Hosts two tabs, bills ("Tagihan") and orders ("Pesanan"), in a swipeable pager. When the
 * activity is created, the fragment fills a ViewPagerAdapter and attaches it to the
 * CustomViewPager. It then links the TabLayout to that pager, so the tabs take their labels from
 * the adapter's page titles.
 */
package melvilia.id.android.fragments.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import melvilia.id.android.R
import melvilia.id.android.core.CustomViewPager

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

class MySubscription : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_subscription, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter is attached before the TabLayout is linked, so the tabs can be built at once
        // from the adapter's pages.
        setupViewPager(requireView().findViewById<CustomViewPager>(R.id.viewpager))
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<CustomViewPager>(R.id.viewpager))
    }

    fun setupViewPager(viewPager: ViewPager)
    {
        // childFragmentManager is used because the pages are nested inside this fragment, which
        // ties them to its lifecycle.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFrag(MyBillsFragment(), "Tagihan")
        adapter.addFrag(OrdersFragment(), "Pesanan")
        viewPager.adapter = adapter
    }

    /**
     * Keeps the page fragments and their titles in two parallel lists, so the same index gives
     * both a page and its title.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        val mFragmentList = ArrayList<Fragment>()
        val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Appends to both lists together so the lists stay the same length; the order of calls
         * sets the tab order, here bills at 0 and orders at 1.
         */
        fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }
}
