/*
 * Callback contract through which an element adapter reports additions, removals, clicks and
 * checkbox changes, and reaches the Activity whose UI thread applies list changes.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.app.Activity;

public interface IOptimizableElement {

    void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked);
    void onElementAdded(OptimizableElement element);
    void onElementRemoved(OptimizableElement element);
    void onElementClicked(OptimizableElement element);
    Activity getActivity();
}
