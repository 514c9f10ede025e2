/*
 * Shows a modal with a required title, the freed amount with its unit, and an optional native ad,
 * all read from the arguments under the keys below. The size is printed with two decimals in US
 * format, so 3.456 becomes 3.46, and a missing size reads as 0.00. A missing unit shows as empty
 * text.
 */
package com.ralrilin.cleaner.fragmentWrapper;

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

public class CompletionModal extends FragmentWrapperCompletion {

    static final String TITLE = "ViewTitleExtra";
    static final String SIZE = "ViewSizeExtra";
    static final String MEASURE = "ViewMeasureExtra";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.completion_modal_view, container, false);

        // Back navigation and the close button both pop one step.
        setBackAction(BackAction.POP_BACK);
        rootView.findViewById(R.id.closeButton).setOnClickListener(v -> popBack());

        // Set title
        Bundle arguments = getArguments();

        String title = arguments.getString(TITLE);
        if (title == null)  {
            throw new RuntimeException("Can't create completion activity. Title is not set");
        }
        ((TextView) rootView.findViewById(R.id.completionTitle)).setText(title);

        // Set size
        double size = arguments.getDouble(SIZE);
        ((TextView) rootView.findViewById(R.id.completionSize)).setText(String.format(Locale.US, "%.2f", size));
        // Set size measure
        String measure = arguments.getString(MEASURE);
        ((TextView) rootView.findViewById(R.id.completionMeasure)).setText((measure != null ? measure : ""));

        // Set ad
        FrameLayout adView = rootView.findViewById(R.id.adView);
        // The ad is bound as on the completion screen, but into a plain frame, which stays hidden
        // when adBanner is null.
        if (adBanner != null) {
            NativeAdView nativeAdView = (NativeAdView) inflater.inflate(R.layout.completion_modal_ad_view, null);

            ((TextView) nativeAdView.findViewById(R.id.adTitle)).setText(adBanner.getHeadline());
            ((TextView) nativeAdView.findViewById(R.id.adDescription)).setText(adBanner.getBody());
            Button ctaButton = nativeAdView.findViewById(R.id.adButton);
            ctaButton.setText(adBanner.getCallToAction());

            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.bannerContent));
            nativeAdView.setCallToActionView(ctaButton);
            nativeAdView.setNativeAd(adBanner);

            adView.removeAllViews();
            adView.addView(nativeAdView);

            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }

        return rootView;
    }
}
