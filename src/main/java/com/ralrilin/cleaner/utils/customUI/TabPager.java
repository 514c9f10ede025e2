/*
 * Adds no behavior to ViewPager; its two constructors allow creating it in code and inflating it
 * from XML with attributes.
 */
package com.ralrilin.cleaner.utils.customUI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the main screen's tabs, inflated from main_activity.
 */
public class TabPager extends ViewPager {

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
