/*
 * Moves the selected drawable from the previously selected dot to the dot of the newly selected
 * page and records that index; scroll events are ignored.
 */
package com.ralrilin.cleaner.utils.customUI

import androidx.viewpager.widget.ViewPager

class DotsPageListener(private val indicator: DotsIndicator) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Does nothing while the pager has no adapter or no pages.
        if (indicator.mViewpager.adapter == null || (indicator.mViewpager.adapter?.count
                ?: 0) <= 0
        ) return

        if (indicator.selectedPosition >= 0) {
            val oldDot = indicator.getChildAt(indicator.selectedPosition)
            oldDot?.setBackgroundResource(indicator.unselectedResId)
        }

        // getChildAt returns null for an index out of range, so a position without a dot only
        // updates selectedPosition.
        val newDot = indicator.getChildAt(position)
        newDot?.setBackgroundResource(indicator.selectedResId)
        indicator.selectedPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
