/*
 * Draws one dot per ViewPager page in a horizontal or vertical row, showing the current page's dot
 * with the selected drawable. Size, margin, drawables, orientation and gravity come from XML
 * attributes, and any unset value falls back to 5dp or a default drawable. setViewPager builds the
 * dots and attaches DotsPageListener, which swaps drawables as pages change.
 * DotsIndicatorObserver, exposed as dataSetObserver, rebuilds the dots when the page count
 * changes. selectedPosition is the state that all three share.
 */
package com.ralrilin.cleaner.utils.customUI

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager.widget.ViewPager
import com.ralrilin.cleaner.R

class DotsIndicator constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayoutCompat(context, attrs) {

    private val pageListener = DotsPageListener(this)

    /**
     * The view does not register this itself; it takes effect only after it is added to the
     * pager's adapter.
     */
    val dataSetObserver: DataSetObserver = DotsIndicatorObserver(this)

    /**
     * -1 marks these as unset until applyDefaults replaces them with 5dp.
     */
    private var margin: Int = -1
    private var dotWidth: Int = -1
    private var dotHeight: Int = -1

    /**
     * Must be set through setViewPager before any rebuild or listener callback, or reading it
     * throws.
     */
    lateinit var mViewpager: ViewPager
    internal var selectedResId = R.drawable.selected_indicator_1
    internal var unselectedResId = R.drawable.unselected_indicator
    /**
     * Index of the dot currently drawn as selected, or -1 when no dot is.
     */
    internal var selectedPosition = -1

    init {
        initView(context, attrs)
    }

    internal fun refreshDots() {
        rebuildDots()
    }

    private fun addDot(drawableResId: Int) {
        val dot = View(context)
        dot.setBackgroundResource(drawableResId)
        addView(dot, dotWidth, dotHeight)
        val lp = dot.layoutParams as LinearLayoutCompat.LayoutParams
        lp.leftMargin = margin
        lp.rightMargin = margin
        lp.topMargin = margin
        lp.bottomMargin = margin
        dot.layoutParams = lp
    }

    private fun applyDefaults() {
        // At density 2.0, 5dp gives 5*2+0.5 = 10.5, which truncates to 10 px.
        dotWidth = if (dotWidth < 0) dpToPx(5F) else dotWidth
        dotHeight = if (dotHeight < 0) dpToPx(5F) else dotHeight
        margin = if (margin < 0) dpToPx(5F) else margin
        // 0 is never a valid resource id, so it is treated as unset.
        selectedResId = if (selectedResId == 0) R.drawable.selected_indicator else selectedResId
        unselectedResId = if (unselectedResId == 0) selectedResId else unselectedResId
    }

    private fun rebuildDots() {
        removeAllViews()
        val dotsCount = if (mViewpager.adapter == null) 0 else mViewpager.adapter!!.count
        // With no adapter or no pages, the row is left empty.
        if (dotsCount <= 0) return
        val currentItem = mViewpager.currentItem
        for (i in 0 until dotsCount) {
            if (currentItem == i) {
                addDot(selectedResId)
            } else {
                addDot(unselectedResId)
            }
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        val a = context.obtainStyledAttributes(attrs, R.styleable.DotsIndicator)
        dotWidth = a.getDimensionPixelSize(R.styleable.DotsIndicator_dot_width, -1)
        dotHeight = a.getDimensionPixelSize(R.styleable.DotsIndicator_dot_height, -1)
        margin = a.getDimensionPixelSize(R.styleable.DotsIndicator_dot_margin, -1)
        selectedResId = a.getResourceId(R.styleable.DotsIndicator_dot_drawable, R.drawable.selected_indicator)
        unselectedResId = a.getResourceId(R.styleable.DotsIndicator_dot_drawable_unselected, selectedResId)
        // Any value other than VERTICAL, including a missing one (-1), gives a horizontal row.
        this.setOrientation(if (a.getInt(R.styleable.DotsIndicator_dots_orientation, -1) != VERTICAL) HORIZONTAL else VERTICAL)
        val gravityId = a.getInt(R.styleable.DotsIndicator_dots_gravity, -1)
        this.setGravity(if (gravityId < 0) Gravity.CENTER else gravityId)
        a.recycle()
    }

    private fun initView(context: Context, attrs: AttributeSet) {
        readAttributes(context, attrs)
        applyDefaults()
    }

    fun dpToPx(dp: Float): Int {
        val displayMetrics = resources.displayMetrics
        // Adding 0.5 before toInt truncates makes the result round half up for positive values.
        val px = dp * displayMetrics.density + 0.5f
        return px.toInt()
    }

    fun setViewPager(viewPager: ViewPager) {
        this.mViewpager = viewPager
        if (this.mViewpager.adapter != null) {
            // Reset so that onPageSelected does not repaint an index left over from an earlier
            // pager.
            this.selectedPosition = -1
            this.rebuildDots()
            // Removing the listener first keeps repeated calls from registering it twice.
            this.mViewpager.removeOnPageChangeListener(this.pageListener)
            this.mViewpager.addOnPageChangeListener(this.pageListener)
            // Marks the current page right away instead of waiting for the first page change.
            this.pageListener.onPageSelected(this.mViewpager.currentItem)
        }
    }
}
