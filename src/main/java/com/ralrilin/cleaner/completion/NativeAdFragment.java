package com.ralrilin.cleaner.completion;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Base for completion screens. nativeAd may be null; status screens pass none.
 */
public abstract class NativeAdFragment extends Fragment {
    protected NativeAd nativeAd;
    protected PopMode popMode = PopMode.POP_MAIN;

    public void popFragment() {
        switch (this.popMode) {
            case POP_BACK:
                getFragmentManager().d1();
                break;
            case POP_MAIN:
                getFragmentManager().f1(null, 1);
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    protected void setPopMode(PopMode popMode) {
        this.popMode = popMode;
    }

    /**
     * Drops the runnable when there is no activity or the fragment is not added.
     */
    public final void runOnUi(Runnable r) {
        Activity activity = e();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(r);
        }
    }
}
