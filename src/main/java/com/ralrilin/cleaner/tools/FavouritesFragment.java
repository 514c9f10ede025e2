/*
 * Shows the favourite tools list together with a native ad banner. onCreateView fills the adapter
 * with tools bound to the child fragment manager, so a tapped tool's screen opens inside this
 * fragment. It then requests a native ad whose listener calls onAdLoaded, which fills in the
 * banner and makes it visible. Activity results are passed down to the first child fragment.
 */
package com.ralrilin.cleaner.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdManager;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.main.IFragmentActionListener;
import com.ralrilin.cleaner.main.StartupAction;

import java.lang.ref.WeakReference;
import java.util.List;

public class FavouritesFragment extends Fragment implements IFragmentActionListener {

    private NativeAdView nativeAdView;
    private CardView adBanner;
    private NativeAd.OnNativeAdLoadedListener adListener = new FavouritesAdListener(this);

    private void showNativeAd(NativeAd nativeAd) {
        // A missing ad, or an ad view that has not been inflated, hides the banner instead of
        // leaving it blank.
        if (nativeAd == null || nativeAdView == null) {
            adBanner.setVisibility(View.GONE);
            return;
        }

        ((TextView)nativeAdView.findViewById(R.id.bannerTitle)).setText(nativeAd.getHeadline());
        ((TextView)nativeAdView.findViewById(R.id.bannerDescription)).setText(nativeAd.getBody());

        Button callToAction = nativeAdView.findViewById(R.id.bannerButton);
        callToAction.setText(nativeAd.getCallToAction());
        // The media view and the call-to-action view are registered before setNativeAd, which is
        // the order the ads library needs to track those assets.
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.bannerContent));

        nativeAdView.setCallToActionView(callToAction);
        nativeAdView.setNativeAd(nativeAd);

        // Clearing the banner first lets a later ad replace the earlier one, since the ad view can
        // only have one parent.
        adBanner.removeAllViews();
        adBanner.addView(nativeAdView);
        adBanner.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(!fragments.isEmpty()) {
            // Only the first child receives the result, so any other child fragment never sees it.
            fragments.get(0).onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_tools_fragment_view, container, false);

        FavouriteToolsAdapter toolsAdapter = new FavouriteToolsAdapter();
        // Passing true skips the last-used sort, so the tools keep the order in which they are
        // declared.
        toolsAdapter.addTools(FavouriteToolsProvider.createFavouriteTools(getContext(),
                getChildFragmentManager(), true));

        RecyclerView recyclerView = view.findViewById(R.id.favouritesView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(toolsAdapter);

        AdManager adManager = new AdManager(new WeakReference<>(getActivity()), AdPlacement.JUNK_CLEANER);
        adManager.loadNativeAdWithListener(AdPlacement.FAVORITE_TOOLS_NATIVE, adListener);

        adBanner = view.findViewById(R.id.adBanner);
        // Inflated with a null parent, so the ad view stays detached until showNativeAd adds it to
        // the banner.
        nativeAdView = (NativeAdView)inflater.inflate(R.layout.completion_ad_banner_view, null);

        return view;
    }

    @Override
    public void setStartupAction(StartupAction screen) {
    }

    public void onAdLoaded(NativeAd nativeAd) {
        // Ad loaded
        showNativeAd(nativeAd);
    }
}
