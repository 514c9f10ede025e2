/*
 * Base for screens added on top of a FragmentWrapper. It holds the native banner handed over
 * before it is shown, and pops back by backAction. It posts UI work only while attached.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.nativead.NativeAd;

public abstract class FragmentWrapperCompletion extends Fragment {

    protected BackAction backAction = BackAction.POP_MAIN;

    protected NativeAd adBanner;

    /**
     * POP_MAIN clears the whole back stack. POP_BACK removes only this top entry.
     */
    public void popBack() {
        switch (backAction) {
            case POP_MAIN: {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            }

            case POP_BACK: {
                getFragmentManager().popBackStack();
                break;
            }
        }
    }

    protected void setBackAction(BackAction action) {
        backAction = action;
    }

    public void setADBanner(NativeAd banner) {
        this.adBanner = banner;
    }

    /**
     * Drops the action when there is no activity or the fragment is not added.
     */
    public final void runOnUiThread(@NonNull Runnable action) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(action);
        }
    }
}
