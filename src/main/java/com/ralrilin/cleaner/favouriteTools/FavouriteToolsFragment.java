/*
 * Lists the favourite tools in declaration order, with a native ad in a card. onCreateView builds
 * the adapter from FavouriteTools, requests an ad, then finds the card and inflates the ad layout.
 * The load listener fills that layout with the ad's headline, body, button text and media and
 * places it inside the card. It hides the card when there is nothing to show.
 */
package com.ralrilin.cleaner.favouriteTools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.main.IFragmentActionListener;
import com.ralrilin.cleaner.main.StartupAction;

public class FavouriteToolsFragment extends Fragment implements IFragmentActionListener {
    private CardView adBannerView;
    private NativeAdView adView;

    private NativeAd.OnNativeAdLoadedListener adLoadedListener = ad -> {
        // The card is hidden when no ad arrives or when the ad layout has not been inflated yet.
        if (ad == null || adView == null) {
            adBannerView.setVisibility(View.GONE);
            return;
        }

        TextView title = adView.findViewById(R.id.bannerTitle);
        TextView description = adView.findViewById(R.id.bannerDescription);

        title.setText(ad.getHeadline());
        description.setText(ad.getBody());

        Button actionButton = adView.findViewById(R.id.bannerButton);
        actionButton.setText(ad.getCallToAction());

        MediaView mediaView = adView.findViewById(R.id.bannerContent);
        adView.setMediaView(mediaView);
        adView.setCallToActionView(actionButton);

        adView.setNativeAd(ad);
        // Removing the card's children first lets the same adView be added again when another ad
        // arrives, since a view can have only one parent.
        adBannerView.removeAllViews();
        adBannerView.addView(adView);
        adBannerView.setVisibility(View.VISIBLE);
    };

    @Override
    public void setStartupAction(StartupAction startupAction) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.favourite_tools_fragment_view, container, false);

        final FavouriteToolsAdapter adapter = new FavouriteToolsAdapter();
        // Passing true keeps declaration order, and the child fragment manager means the tools'
        // back stack clearing and fragment opening act on this fragment's child manager.
        adapter.setItems(FavouriteTools.get(getContext(), getChildFragmentManager(), true));

        final RecyclerView toolsList = rootView.findViewById(R.id.favouritesView);
        toolsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        toolsList.setAdapter(adapter);

        // The listener reads adBannerView and adView, which are assigned only after this request
        // is made.
        new ADLoader(getActivity(), AdPlacement.JUNK_CLEANER).loadBanner(AdPlacement.FAVORITE_TOOLS_NATIVE, adLoadedListener);

        adBannerView = rootView.findViewById(R.id.adBanner);
        // Inflated with no parent; it is attached to the card only when an ad is delivered.
        adView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

        return rootView;
    }
}
