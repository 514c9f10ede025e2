/*
 * Shows a modal confirmation dialog with a required message and OK and Cancel buttons whose labels
 * default to string resources. A message-type argument picks the header icon and the placement of
 * a native ad requested for that type. The ad is requested in onCreateView; AdLoadedListener then
 * calls showAd, which binds the ad into a banner, while the failure listener hides the ad area. OK
 * and Cancel record the choice in a ProgressViewModel shared at activity scope and then really
 * close the fragment, whereas the overridden popFragment only shakes the dialog. onDestroyView
 * tears down the ad requester and drops the references made in onCreateView.
 */
package com.ralrilin.cleaner.completion;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdManager;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.viewmodel.ActivityResult;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class OopsFragment extends NativeAdFragment {

    /**
     * Values of the ViewMessageTypeExtra argument. Any other value makes onCreateView throw, and a
     * missing one means TYPE_DEFAULT.
     */
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_JUNK_CLEANED = 1;
    private static final int TYPE_SPEED_BOOSTED = 2;
    private static final int TYPE_CPU_COOLED = 3;
    private static final int TYPE_BATTERY_USAGE = 4;
    private static final int TYPE_BACK_BUTTON = 5;

    /**
     * Read once in onCreateView and used again by the dismiss methods to decide how to report the
     * result.
     */
    private int messageType;

    private AdManager adRequester;
    private NestedScrollView adScroll;
    /**
     * Holds this fragment strongly and forwards each loaded ad to showAd. Made in onCreateView.
     */
    private NativeAd.OnNativeAdLoadedListener adLoadedListener = null;
    /**
     * Hides the ad scroll area when loading fails; it is created in onCreateView and cleared in
     * onDestroyView.
     */
    private AdListener adListener = null;

    private View rootView;
    private NativeAdView bannerAdView;
    private FrameLayout bannerContainer;
    private ProgressBar loadingBar;

    /**
     * Fills the pre-inflated banner with the ad's headline, body and call-to-action, hides the
     * loading spinner, and puts the banner into its container. If the ad is null or the banner
     * view has not been inflated yet, the container and the ad scroll area are hidden instead.
     */
    private void bindAd(NativeAd ad) {
        if (ad != null && bannerAdView != null) {
            TextView title = bannerAdView.findViewById(R.id.bannerTitle);
            title.setText(ad.getHeadline());

            TextView description = bannerAdView.findViewById(R.id.bannerDescription);
            description.setText(ad.getBody());

            Button button = bannerAdView.findViewById(R.id.bannerButton);
            button.setText(ad.getCallToAction());

            bannerAdView.setMediaView(bannerAdView.findViewById(R.id.bannerContent));
            bannerAdView.setCallToActionView(button);
            bannerAdView.setNativeAd(ad);
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerAdView);
            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
            if (adScroll != null) {
                adScroll.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Scoped to the activity, so a result written here is seen by any other component that
        // asks the same activity for ProgressViewModel.
        this.viewModel = ViewModelProviders.of(getActivity()).get(ProgressViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.oops_modal_view, container, false);
        // Kept as the target of the shake animation in popFragment.
        dialogWindow = rootView.findViewById(R.id.rlDialogWindow);
        setPopMode(PopMode.POP_BACK);
        String title = getArguments().getString("ViewBtnOkTitleExtra");
        // Button labels are optional and fall back to string resources; the message below is
        // required.
        title = title == null ? getContext().getString(R.string.oopsExitModalButtonOk) : title;
        Button btnOk = rootView.findViewById(R.id.btnOk);
        btnOk.setText(title);
        btnOk.setOnClickListener((View v) -> { onOkClicked(v); });

        title = getArguments().getString("ViewBtnCancelTitleExtra");
        title = title == null ? getContext().getString(R.string.oopsExitModalButtonCancel) : title;
        Button btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setText(title);
        btnCancel.setOnClickListener((View v) -> { onCancelClicked(v); });

        String message = getArguments().getString("ViewContentMsgExtra");
        if ( message == null ) {
            throw new RuntimeException("Can't create oop exit activity. Message is not set");
        }
        TextView msgView = rootView.findViewById(R.id.tvMessage);
        msgView.setText(message);

        adRequester = new AdManager(new WeakReference<>(getActivity()), AdPlacement.JUNK_CLEANER);
        loadingBar = rootView.findViewById(R.id.loadingView);
        adLoadedListener = new AdLoadedListener(this);
        adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Errors with code 10 are not logged, but every failure still hides the ad area.
                if (loadAdError.getCode() != 10) {
                    AppLogger.getInstance().logObject(this, LogLevel.ERROR, String.format(Locale.US, "Failed to load AD with code %d", loadAdError.getCode()));
                }
                if (adScroll != null) {
                    adScroll.setVisibility(View.GONE);
                }
            }
        };

        FrameLayout headerBgEffect = rootView.findViewById(R.id.flHeaderBgEffect);
        ImageView headerIcon = rootView.findViewById(R.id.ivHeaderIcon);
        // Each type picks a header icon and an ad placement. TYPE_DEFAULT also changes the header
        // background and uses the back-button placement.
        messageType = getArguments().getInt("ViewMessageTypeExtra", TYPE_DEFAULT);
        switch (messageType) {
            case TYPE_JUNK_CLEANED:
                headerIcon.setImageResource(R.drawable.oops_trash);
                adRequester.loadNativeAdWithListeners(AdPlacement.JUNK_CLEANER_NATIVE, adLoadedListener, adListener);
                break;
            case TYPE_SPEED_BOOSTED:
                headerIcon.setImageResource(R.drawable.oops_speedometer);
                adRequester.loadNativeAdWithListeners(AdPlacement.SPEED_BOOSTER_NATIVE, adLoadedListener, adListener);
                break;
            case TYPE_CPU_COOLED:
                headerIcon.setImageResource(R.drawable.oops_cooler);
                adRequester.loadNativeAdWithListeners(AdPlacement.CPU_COOLER_NATIVE, adLoadedListener, adListener);
                break;
            case TYPE_BATTERY_USAGE:
                adRequester.loadNativeAdWithListeners(AdPlacement.BATTERY_SAVER_NATIVE, adLoadedListener, adListener);
                headerIcon.setImageResource(R.drawable.oops_battery);
                break;
            case TYPE_BACK_BUTTON:
                headerIcon.setImageResource(R.drawable.oops_warning);
                adRequester.loadNativeAdWithListeners(AdPlacement.BACKBUTTON_NATIVE, adLoadedListener, adListener);
                break;
            case TYPE_DEFAULT:
                headerIcon.setImageResource(R.drawable.oops_info);
                headerBgEffect.setBackground(getResources().getDrawable(R.drawable.oops_header_bg_1));
                adRequester.loadNativeAdWithListeners(AdPlacement.BACKBUTTON_NATIVE, adLoadedListener, adListener);
                break;
            default:
                throw new RuntimeException("Can't create oop exit activity. Unknown type");
        }

        adScroll = rootView.findViewById(R.id.nsvAd);
        bannerContainer = rootView.findViewById(R.id.adBanner);

        // Inflated without a parent and kept until an ad arrives; bindAd then fills it and adds it
        // to bannerContainer.
        bannerAdView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the ad requester, then drops the listener and view references held since
        // onCreateView.
        adRequester.destroy();
        adLoadedListener = null;
        adListener = null;
        adScroll = null;
        dialogWindow = null;
        rootView = null;
        super.onDestroyView();
    }

    private void onOkClicked(View v) {
        dismissOk();
    }

    private void onCancelClicked(View v) {
        dismissCanceled();
    }

    /**
     * Records Cancel in the shared view model, then closes with super.popFragment, because this
     * class's own popFragment only shakes the dialog. The back-button type writes the result's
     * ordinal to total instead of setting the result code.
     */
    private void dismissCanceled() {
        switch (messageType) {
            case TYPE_DEFAULT:
            case TYPE_JUNK_CLEANED:
            case TYPE_SPEED_BOOSTED:
            case TYPE_CPU_COOLED:
            case TYPE_BATTERY_USAGE:
                viewModel.setResultCode(ActivityResult.RESULT_CANCELED);
                break;
            case TYPE_BACK_BUTTON:
                viewModel.setTotal(ActivityResult.RESULT_CANCELED.ordinal());
                break;
            // Unreachable in practice, since onCreateView throws for unknown types.
            default:
                break;
        }
        super.popFragment();
    }

    /**
     * Mirrors dismissCanceled with the OK result.
     */
    private void dismissOk() {
        switch (messageType) {
            case TYPE_DEFAULT:
            case TYPE_JUNK_CLEANED:
            case TYPE_SPEED_BOOSTED:
            case TYPE_CPU_COOLED:
            case TYPE_BATTERY_USAGE:
                viewModel.setResultCode(ActivityResult.RESULT_OK);
                break;
            case TYPE_BACK_BUTTON:
                viewModel.setTotal(ActivityResult.RESULT_OK.ordinal());
                break;
            default:
                break;
        }
        super.popFragment();
    }

    /**
     * The translationX keyframes swing 25 pixels each way, then 15, then 6, and settle at 0 over
     * 500 ms. The real close is left to OK and Cancel through super.popFragment.
     */
    @Override
    public void popFragment() {
        // shake the dialog instead of closing it
        ObjectAnimator.ofFloat(dialogWindow, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500).start();
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private View dialogWindow;
    /**
     * Obtained in onAttach, before any button can write a result to it.
     */
    private ProgressViewModel viewModel;

    /**
     * Entry point for AdLoadedListener; it delegates to bindAd.
     */
    public void showAd(NativeAd ad) {
        bindAd(ad);
    }
}
