/*
 * Builds a full-screen result page from its arguments: a back bar with the caller's title, a large
 * icon, optional headline, message and comment texts, an optional native ad card, and a list of
 * favourite tools. The ad comes from the inherited nativeAd field, which must be set before the
 * view is created for the card to appear. onDestroyView releases that ad once the view goes away.
 * Back pops the fragment through the inherited popFragment, and the settings icon stacks a
 * SettingsFragment on this fragment's child manager.
 */
package com.ralrilin.cleaner.completion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.tools.FavouriteToolsAdapter;
import com.ralrilin.cleaner.tools.FavouriteToolsProvider;

public class CompletionFragment extends NativeAdFragment {

    /**
     * Held only between onCreateView and onDestroyView, which clears it so the view tree is not
     * kept after the view is gone.
     */
    private View rootView;

    private void onBackClicked(View v) {
        popFragment();
    }

    private void onSettingsClicked(View v) {
        BaseCleanFragment.addFragment(getChildFragmentManager(), new SettingsFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.completion_fragment_view, container, false);
        View backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener((View v) -> { onBackClicked(v); });
        // Arguments are required: a missing bundle fails here, and a missing title aborts view
        // creation rather than showing a blank bar.
        String title = getArguments().getString("ViewTitleExtra");
        if ( title == null ) {
            throw new RuntimeException("Can't create completion activity. Title is not set");
        }
        TextView tvBackTitle = rootView.findViewById(R.id.backTitle);
        tvBackTitle.setText(title);
        ImageView settingsButton = rootView.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener((View v) -> onSettingsClicked(v));

        // getInt returns 0 when the key is absent, so the check below rejects both a missing icon
        // and any non-positive id.
        int iconId = getArguments().getInt("ViewIconExtra");
        if ( iconId <= 0 ) {
            throw new RuntimeException("Can't create completion activity. Icon is not set");
        }
        ImageView ivCompletionIcon = rootView.findViewById(R.id.completionIcon);
        ivCompletionIcon.setImageResource(iconId);

        // The next three texts are optional; an absent key becomes an empty string, so the view
        // shows nothing instead of failing.
        title = getArguments().getString("ViewLargeTitleExtra");
        title = (title == null ? "" : title);
        TextView tvCompletionTitle = rootView.findViewById(R.id.completionLargeTitle);
        tvCompletionTitle.setText(title);

        String message = getArguments().getString("ViewMessageExtra");
        message = (message == null ? "" : message);
        TextView tvCompletionMsg = rootView.findViewById(R.id.completionMessage);
        tvCompletionMsg.setText(message);

        String comment = getArguments().getString("ViewCommentExtra");
        comment = (comment == null ? "" : comment);
        TextView tvCompletionComment = rootView.findViewById(R.id.completionComment);
        tvCompletionComment.setText(comment);

        CardView bannerContainer = rootView.findViewById(R.id.adBanner);
        if (nativeAd != null) {
            // Inflated without a parent, filled by hand, then added to the card, which is cleared
            // first so only this banner sits in it.
            NativeAdView bannerAdView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

            TextView titleTextView = bannerAdView.findViewById(R.id.bannerTitle);
            titleTextView.setText(nativeAd.getHeadline());

            TextView descriptionTextView = bannerAdView.findViewById(R.id.bannerDescription);
            descriptionTextView.setText(nativeAd.getBody());

            Button button = bannerAdView.findViewById(R.id.bannerButton);
            button.setText(nativeAd.getCallToAction());

            bannerAdView.setMediaView(bannerAdView.findViewById(R.id.bannerContent));
            bannerAdView.setCallToActionView(button);
            bannerAdView.setNativeAd(nativeAd);
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerAdView);
            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

        FavouriteToolsAdapter tools = new FavouriteToolsAdapter();
        tools.addTools(FavouriteToolsProvider.createFavouriteTools(getContext(), getChildFragmentManager(), true));

        RecyclerView toolsView = rootView.findViewById(R.id.favouriteToolsView);
        toolsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        toolsView.setAdapter(tools);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        // The ad is destroyed and cleared before super, so a later onCreateView finds no ad and
        // hides the card instead of binding a destroyed one.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroyView();
    }
}
