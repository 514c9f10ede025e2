/*
 * Rebuilds the dots when the adapter's page count no longer matches the number of dots, keeping
 * the current page selected unless the old selected index lies beyond the new count.
 */
package com.ralrilin.cleaner.utils.customUI

import android.database.DataSetObserver

class DotsIndicatorObserver(private val indicator: DotsIndicator) : DataSetObserver() {
    override fun onChanged() {
        super.onChanged()
        val adapter = indicator.mViewpager.adapter
        val dotsCount = if (adapter == null) 0 else adapter.count
        if (dotsCount == indicator.childCount) return
        indicator.selectedPosition =
            if (indicator.selectedPosition < dotsCount) indicator.mViewpager.currentItem else -1
        indicator.refreshDots()
    }
}
