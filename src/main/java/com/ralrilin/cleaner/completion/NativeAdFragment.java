/*
 * Holds the native ad set by setNativeAd before the screen is shown, and repeats the pop-mode and
 * UI-thread helpers of BaseCleanFragment with the same default.
 */
package com.ralrilin.cleaner.completion;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Base for completion screens. nativeAd may be null; the access screen passes none.
 */
public abstract class NativeAdFragment extends Fragment {
    protected NativeAd nativeAd;
    protected PopMode popMode = PopMode.POP_MAIN;

    /**
     * POP_MAIN, the default, pops every back-stack entry, not only this screen's own entry.
     */
    public void popFragment() {
        switch (this.popMode) {
            case POP_BACK:
                getFragmentManager().popBackStack();
                break;
            case POP_MAIN:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    protected void setPopMode(PopMode popMode) {
        this.popMode = popMode;
    }

    public final void runOnUi(Runnable r) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(r);
        }
    }
}
