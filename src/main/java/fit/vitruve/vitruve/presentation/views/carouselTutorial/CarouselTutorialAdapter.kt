/*
 * Feeds a ViewPager2 from a fixed list: the page count is the list size, and each position gets
 * the fragment already built for it.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages of a [CarouselTutorialActivity]: one [CarouselTutorialFragment] each, in list order.
 */
class CarouselTutorialAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val fragments: List<CarouselTutorialFragment>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = fragments.size

    /**
     * Hands back the same prebuilt instance rather than a new fragment; the position must lie
     * inside the list.
     */
    override fun createFragment(position: Int): Fragment = fragments[position]
}
