/*
 * Builds a completion screen from its fragment arguments. A title and a positive icon resource are
 * required, and three optional texts default to empty. It also shows a native ad when the
 * inherited adBanner is set, a list of favourite tools and, when Utils.GoToSettings says so, a
 * battery optimization dialog. Once shown, the ad belongs to this fragment: onDestroyView destroys
 * it and clears the field, so a view rebuilt later shows no ad.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.favouriteTools.FavouriteTools;
import com.ralrilin.cleaner.favouriteTools.FavouriteToolsAdapter;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.utils.BatteryOptimizationUtil;
import com.ralrilin.cleaner.utils.Utils;

public class CompletionFragment extends FragmentWrapperCompletion {

    /**
     * Argument keys that callers use to fill the bundle. TITLE has the same string as
     * CompletionModal.TITLE.
     */
    static final String TITLE = "ViewTitleExtra";
    static final String ICON = "ViewIconExtra";
    static final String LARGE_TITLE = "ViewLargeTitleExtra";
    static final String MESSAGE = "ViewMessageExtra";
    static final String COMMENT = "ViewCommentExtra";

    private View rootView;

    public CompletionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.completion_fragment_view, container, false);

        rootView.findViewById(R.id.backButton).setOnClickListener(v -> popBack());

        // Set title
        Bundle arguments = getArguments();

        String title = arguments.getString(TITLE);
        if (title == null)  {
            throw new RuntimeException("Can't create completion activity. Title is not set");
        }

        ((TextView) rootView.findViewById(R.id.backTitle)).setText(title);

        // Settings opens through this fragment's child fragment manager.
        rootView.findViewById(R.id.settingsButton).setOnClickListener(v -> FragmentWrapper.openFragment(getChildFragmentManager(), new SettingsFragment()));

        // Set icon
        int icon = arguments.getInt(ICON);
        // getInt returns 0 for a missing key, so an absent icon fails here just like a
        // non-positive one.
        if (icon <= 0)  {
            throw new RuntimeException("Can't create completion activity. Icon is not set");
        }

        ((ImageView) rootView.findViewById(R.id.completionIcon)).setImageResource(icon);

        // Set large title
        String largeTitle = arguments.getString(LARGE_TITLE);
        // The large title, message and comment are optional and show as empty text when absent.
        if (largeTitle == null) {
            largeTitle = "";
        }

        ((TextView) rootView.findViewById(R.id.completionLargeTitle)).setText(largeTitle);

        // Set message
        String message = arguments.getString(MESSAGE);
        if (message == null) {
            message = "";
        }

        ((TextView) rootView.findViewById(R.id.completionMessage)).setText(message);

        // Set comment
        String comment = arguments.getString(COMMENT);
        if (comment == null) {
            comment = "";
        }

        ((TextView) rootView.findViewById(R.id.completionComment)).setText(comment);

        // Set ad
        CardView adBannerContainer = rootView.findViewById(R.id.adBanner);
        // Without an ad the container is hidden, so no empty card is left on screen.
        if (adBanner != null) {
            // Inflated without a parent because it is added to the card by hand below. The
            // headline, body and call to action are copied into its own text views.
            NativeAdView nativeAdView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

            ((TextView) nativeAdView.findViewById(R.id.bannerTitle)).setText(adBanner.getHeadline());
            ((TextView) nativeAdView.findViewById(R.id.bannerDescription)).setText(adBanner.getBody());
            Button ctaButton = nativeAdView.findViewById(R.id.bannerButton);
            ctaButton.setText(adBanner.getCallToAction());

            // The media and call-to-action views are registered before setNativeAd, so the ad
            // binds to views that already exist.
            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.bannerContent));
            nativeAdView.setCallToActionView(ctaButton);
            nativeAdView.setNativeAd(adBanner);

            // Clearing the card first keeps only one ad view in it.
            adBannerContainer.removeAllViews();
            adBannerContainer.addView(nativeAdView);

            adBannerContainer.setVisibility(View.VISIBLE);
        } else {
            adBannerContainer.setVisibility(View.GONE);
        }

        // Set favourite tools
        FavouriteToolsAdapter favouriteToolsAdapter = new FavouriteToolsAdapter();
        favouriteToolsAdapter.setItems(FavouriteTools.get(getContext(), getChildFragmentManager(), true));
        RecyclerView favouriteToolsRecyclerView = rootView.findViewById(R.id.favouriteToolsView);
        favouriteToolsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        favouriteToolsRecyclerView.setAdapter(favouriteToolsAdapter);

        // Open battery optimization dialog if needed
        if (Utils.GoToSettings(getContext())) {
            // The dialog's first callback records that settings were opened, and the second
            // records the count and message frequency. Both check getContext because the fragment
            // may be detached by the time the user answers.
            AlertDialog dialog = BatteryOptimizationUtil.getBatteryOptimizationDialog(getContext(),
                    (dialog1, which) -> {
                        if (getContext() != null) {
                            Utils.setIsGoToSettings(getContext());
                        }
                    },
                    () -> {
                        if (getContext() != null) {
                            Utils.setGoToSettingsCount(getContext());
                            Utils.setMessageFrequency(getContext());
                        }
                    });

            // The helper may return no dialog, and then nothing is shown.
            if (dialog != null) {
                dialog.show();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view and destroying the ad means a later onCreateView sees adBanner as null
        // and hides the ad card.
        rootView = null;

        if (adBanner != null) {
            adBanner.destroy();
            adBanner = null;
        }

        super.onDestroyView();
    }
}
