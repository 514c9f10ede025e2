/*
 * Receives a tagged screen's attach and detach, with its cleaning result.
 */
package com.ralrilin.cleaner.fragmentWrapper;

public interface IFragmentWrapperListener {

    void onFragmentAttached(String tag);

    void onFragmentDetached(String tag, boolean isCleaningComplete);
}
