/*
 * Callback through which a fragment passes a StartupAction to its listener.
 */
package com.ralrilin.cleaner.main;

public interface IFragmentActionListener {
    void setStartupAction(StartupAction action);
}
