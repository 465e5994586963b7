/*
 * Feeds a ViewPager2 two pages, with position 0 a PointsFragment and 1 a TracksFragment. Each page
 * gets a 1-based section number, the current location and the sort order. getItem looks up an
 * already created page by its "f" plus position tag and returns null when none is found.
 */
package su.selralia.forestplaces.ui

import android.location.Location

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * A [FragmentStateAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class PlacesPagerAdapter(private val fragmentManager: FragmentManager, lifecycle: Lifecycle, private val currentLocation: Location?, private val sortOrderId: Int) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> PointsFragment.newInstance(position + 1, currentLocation, sortOrderId)!!
            1 -> TracksFragment.newInstance(position + 1, currentLocation, sortOrderId)
            else -> PointsFragment.newInstance(position + 1, currentLocation, sortOrderId)!!
        }
    }

    fun getItem(position: Int): Fragment? {
        return fragmentManager.findFragmentByTag("f$position")
    }

    override fun getItemCount(): Int  = 2
}
