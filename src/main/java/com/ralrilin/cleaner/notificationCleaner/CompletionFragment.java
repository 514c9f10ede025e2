/*
 * Completion screen of the notification cleaner, where the close button pops the fragment. When
 * the NativeAdFragment base already holds a native ad, a 500 ms delayed task passes bindAd to
 * runOnUi. bindAd fills the description, inflates a NativeAdView with the headline and call to
 * action, registers its media view and button, and swaps it into the banner container. Without an
 * ad, the ad section is hidden at once.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.NativeAdFragment;

public class CompletionFragment extends NativeAdFragment {

    private void onCloseClicked(View v) {
        popFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_cleaner_completion_fragment_view, container, false);

        view.findViewById(R.id.closeButton).setOnClickListener(v -> onCloseClicked(v));


        LinearLayout adLayout = view.findViewById(R.id.adView);
        if (nativeAd != null) {
            new Handler().postDelayed(() -> {
                postBindAd(view, inflater, adLayout);
            }, 500);
        }
        else {
            adLayout.setVisibility(View.GONE);
        }


        return view;
    }


    /**
     * Works on the view captured when the delay was posted, not on a fresh lookup.
     */
    private void bindAd(View view, LayoutInflater inflater, LinearLayout adLayout) {
        ((TextView)view.findViewById(R.id.adDescription)).setText(nativeAd.getBody());
        FrameLayout adContainer = view.findViewById(R.id.adBanner);

        // Inflated without a parent because it is added to adContainer by hand below.
        @SuppressLint("InflateParams")
        NativeAdView nativeAdView = (NativeAdView)inflater.inflate(R.layout.completion_ad_banner_view, null);

        TextView title = nativeAdView.findViewById(R.id.bannerTitle);
        LinearLayout.LayoutParams lpTitle = (LinearLayout.LayoutParams)title.getLayoutParams();
        title.setText(nativeAd.getHeadline());

        TextView description = nativeAdView.findViewById(R.id.bannerDescription);
        LinearLayout.LayoutParams lpDescription = (LinearLayout.LayoutParams)description.getLayoutParams();
        // The title takes the description's bottom margin so the spacing below it matches the now
        // hidden description.
        lpTitle.setMargins(lpTitle.leftMargin, lpTitle.topMargin, lpTitle.rightMargin, lpDescription.bottomMargin);
        description.setVisibility(View.GONE);

        Button button = nativeAdView.findViewById(R.id.bannerButton);
        button.setText(nativeAd.getCallToAction());

        MediaView banner = nativeAdView.findViewById(R.id.bannerContent);

        nativeAdView.setMediaView(banner);
        nativeAdView.setCallToActionView(button);
        nativeAdView.setNativeAd(nativeAd);

        // Earlier ad views are removed first, so binding again does not stack banners.
        adContainer.removeAllViews();
        adContainer.addView(nativeAdView);

        adLayout.setVisibility(View.VISIBLE);
    }

    private void postBindAd(View view, LayoutInflater inflater, LinearLayout adLayout) {
        runOnUi(() -> bindAd(view, inflater, adLayout));
    }

}
