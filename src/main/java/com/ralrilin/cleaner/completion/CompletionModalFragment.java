/*
 * Shows a modal summary of a finished action: a required title, a size number with its unit, and
 * an ad frame when the inherited nativeAd is set. The pop mode is set to POP_BACK at the start of
 * onCreateView, and the close button calls the inherited popFragment.
 */
package com.ralrilin.cleaner.completion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;

import java.util.Locale;

public class CompletionModalFragment extends NativeAdFragment {

    private void onCloseClicked(View v) {
        popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.completion_modal_view, container, false);
        setPopMode(PopMode.POP_BACK);
        rootView.findViewById(R.id.closeButton).setOnClickListener((View v) -> { onCloseClicked(v); });
        String title = getArguments().getString("ViewTitleExtra");
        if ( title == null ) {
            throw new RuntimeException("Can't create completion activity. Title is not set");
        }
        TextView tvTitle = rootView.findViewById(R.id.completionTitle);
        tvTitle.setText(title);

        // getDouble yields 0.0 for a missing key, so an absent size prints as 0.00. Locale.US
        // keeps a dot as the separator, so 3.14159 prints as 3.14.
        double size = getArguments().getDouble("ViewSizeExtra");
        TextView tvSize = rootView.findViewById(R.id.completionSize);
        tvSize.setText(String.format(Locale.US, "%.2f", size));

        String measure = getArguments().getString("ViewMeasureExtra");
        // The unit is optional and falls back to an empty string.
        measure = (measure == null ? "" : measure);
        TextView tvMeasure = rootView.findViewById(R.id.completionMeasure);
        tvMeasure.setText(measure);

        FrameLayout adViewFrame = rootView.findViewById(R.id.adView);
        // Without an ad the frame is set to GONE, so it takes no space in the layout.
        if (nativeAd != null) {
            NativeAdView bannerAdView = (NativeAdView) inflater.inflate(R.layout.completion_modal_ad_view, null);

            TextView titleTextView = bannerAdView.findViewById(R.id.adTitle);
            titleTextView.setText(nativeAd.getHeadline());

            TextView descriptionTextView = bannerAdView.findViewById(R.id.adDescription);
            descriptionTextView.setText(nativeAd.getBody());

            Button button = bannerAdView.findViewById(R.id.adButton);
            button.setText(nativeAd.getCallToAction());

            bannerAdView.setMediaView(bannerAdView.findViewById(R.id.bannerContent));
            bannerAdView.setCallToActionView(button);
            bannerAdView.setNativeAd(nativeAd);
            // Cleared before adding, so the frame holds just this ad view.
            adViewFrame.removeAllViews();
            adViewFrame.addView(bannerAdView);
            adViewFrame.setVisibility(View.VISIBLE);
        } else {
            adViewFrame.setVisibility(View.GONE);
        }

        return rootView;
    }
}
