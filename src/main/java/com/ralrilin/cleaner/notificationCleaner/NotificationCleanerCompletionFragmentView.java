/*
 * Builds the completion screen shown after a clean, where the close control calls popBack. When
 * the inherited adBanner native ad is present, the ad area is filled half a second later with a
 * native ad view showing the ad's headline, call to action and media. When there is no ad, the
 * area is hidden at once.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapperCompletion;

public class NotificationCleanerCompletionFragmentView extends FragmentWrapperCompletion {

    /**
     * Delay in milliseconds handed to postDelayed before the ad is built and shown.
     */
    private static final long BANNER_PRESENTATION_TIMEOUT = 500;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_cleaner_completion_fragment_view, container, false);

        view.findViewById(R.id.closeButton).setOnClickListener(v -> popBack());
        LinearLayout adLayout = view.findViewById(R.id.adView);
        if(adBanner != null) {
            // The Handler uses the looper of the thread running onCreateView. The delayed body
            // captures this call's view and inflater, so it fills the layout returned below.
            new Handler().postDelayed( () -> runOnUiThread( () ->  {

                TextView adDescrition = view.findViewById(R.id.adDescription);
                adDescrition.setText(adBanner.getBody());
                FrameLayout adBannerView = view.findViewById(R.id.adBanner);
                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

                TextView bannerTitle = adView.findViewById(R.id.bannerTitle);
                LinearLayout.LayoutParams bannerTitleParams = (LinearLayout.LayoutParams) bannerTitle.getLayoutParams();
                bannerTitle.setText(adBanner.getHeadline());

                TextView bannerDescription = adView.findViewById(R.id.bannerDescription);
                LinearLayout.LayoutParams bannerDescriptionParams = (LinearLayout.LayoutParams) bannerDescription.getLayoutParams();
                // Because the description is hidden just after this, the title takes the
                // description's bottom margin, so the gap under the title matches the gap that
                // followed the description.
                bannerTitleParams.setMargins(bannerTitleParams.leftMargin, bannerTitleParams.topMargin, bannerTitleParams.rightMargin, bannerDescriptionParams.bottomMargin);
                bannerDescription.setVisibility(View.GONE);
                Button bannerButton = adView.findViewById(R.id.bannerButton);
                bannerButton.setText(adBanner.getCallToAction());

                adView.setMediaView(adView.findViewById(R.id.bannerContent));
                adView.setCallToActionView(bannerButton);
                // The media and call-to-action views are registered before setNativeAd, so the ads
                // SDK can bind the ad's media and clicks to them when the ad is set.
                adView.setNativeAd(adBanner);

                // Clearing the container first leaves exactly one ad view in it.
                adBannerView.removeAllViews();
                adBannerView.addView(adView);

                adLayout.setVisibility(View.VISIBLE);
            }), BANNER_PRESENTATION_TIMEOUT);
        }

        else {
            // With no ad loaded, the whole ad section collapses and takes up no space.
            adLayout.setVisibility(View.GONE);
        }

        return view;
    }
}
