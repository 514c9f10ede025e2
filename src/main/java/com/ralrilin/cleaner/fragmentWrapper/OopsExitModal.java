/*
 * Shows a modal exit dialog with a message, OK and Cancel buttons, a header icon chosen by message
 * type, and a native ad loaded for that type. onAttach gets a SharedExitViewModel scoped to the
 * activity. Each button reports RESULT_OK or RESULT_CANCELED through that view model and then
 * closes the modal through the inherited popBack. The back action is overridden to shake the
 * dialog instead, so only the buttons close it. Ad results arrive through two listeners that fill
 * or hide the ad area in views found in onCreateView.
 */
package com.ralrilin.cleaner.fragmentWrapper;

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
import com.ralrilin.cleaner.ViewModels.ResultCodes;
import com.ralrilin.cleaner.ViewModels.SharedExitViewModel;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;

import java.util.Locale;

public class OopsExitModal extends FragmentWrapperCompletion {
    /**
     * Argument keys. MESSAGE is required, and MESSAGE_TYPE must be one of the constants below, or
     * onCreateView throws.
     */
    public static final String MESSAGE_TYPE = "ViewMessageTypeExtra";
    public static final String MESSAGE = "ViewContentMsgExtra";
    public static final String BTN_OK_TITLE = "ViewBtnOkTitleExtra";
    public static final String BTN_CANCEL_TITLE = "ViewBtnCancelTitleExtra";

    /**
     * Message types; each one picks a header icon and an ad placement, and OOPS_NOT_FULLY_OPTIMIZE
     * reports its result through setAppExit instead of resultCode.
     */
    public static final int INFO_DEFAULT = 0;
    public static final int OOPS_JUNK_CLEAN = 1;
    public static final int OOPS_SPEED_BOOSTER = 2;
    public static final int OOPS_CPU_COOLER = 3;
    public static final int OOPS_BATTERY_SAVER = 4;
    public static final int OOPS_NOT_FULLY_OPTIMIZE = 5;

    private View dialogWindowView;
    private View rootView;
    private int messageType;

    private NestedScrollView scrollView;
    private FrameLayout adBannerView;
    private NativeAdView adView;
    private ProgressBar adLoading;
    private ADLoader completionAD;
    private SharedExitViewModel model;

    /**
     * Binds a loaded ad's headline, body, call to action and media into adView, hides the spinner
     * and makes adView the only child of adBannerView. A null ad, or no adView yet, hides the ad
     * frame and its scroll container instead.
     */
    private NativeAd.OnNativeAdLoadedListener adLoadedListener = (ad) -> {
        if (ad != null && adView != null) {
            TextView title = adView.findViewById(R.id.bannerTitle);
            title.setText(ad.getHeadline());

            TextView description = adView.findViewById(R.id.bannerDescription);
            description.setText(ad.getBody());

            Button button = adView.findViewById(R.id.bannerButton);
            button.setText(ad.getCallToAction());

            adView.setMediaView(adView.findViewById(R.id.bannerContent));
            adView.setCallToActionView(button);
            adView.setNativeAd(ad);

            if (adLoading != null)
                adLoading.setVisibility(View.GONE);

            adBannerView.removeAllViews();
            adBannerView.addView(adView);
            adBannerView.setVisibility(View.VISIBLE);
        } else {
            adBannerView.setVisibility(View.GONE);
            if (scrollView != null)
                scrollView.setVisibility(View.GONE);
        }
    };

    /**
     * Made in onCreateView and released in onDestroyView.
     */
    private AdListener bannerADLoadingListener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Scoped to the activity, so other users of that scope read the results set by the
        // buttons.
        model = ViewModelProviders.of(getActivity()).
                get(SharedExitViewModel.class);
    }

    @Override
    public void popBack() {
        // A back press only shakes the dialog sideways over 500 ms and closes nothing. The
        // keyframes shrink and end at 0, so the dialog settles where it started.
        ObjectAnimator.ofFloat(dialogWindowView, "translationX",
                new float[]{0, 25, -25, 25, -25, 15, -15, 6, -6, 0}).
                setDuration(500).
                start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       rootView = inflater.inflate(R.layout.oops_modal_view, container, false);

        dialogWindowView = rootView.findViewById(R.id.rlDialogWindow);

        setBackAction(BackAction.POP_BACK);

        // getArguments() must be non-null here; a missing button title falls back to a string
        // resource.
        String okBtnString = getArguments().getString(BTN_OK_TITLE);
        if (okBtnString == null)
            okBtnString = getContext().getString(R.string.oopsExitModalButtonOk);

        Button okButton = rootView.findViewById(R.id.btnOk);
        okButton.setText(okBtnString);
        okButton.setOnClickListener(btn -> onOkClick());

        String cancelBtnString = getArguments().getString(BTN_CANCEL_TITLE);
        if (cancelBtnString == null)
            cancelBtnString = getContext().getString(R.string.oopsExitModalButtonCancel);

        Button cancelButton = rootView.findViewById(R.id.btnCancel);
        cancelButton.setText(cancelBtnString);
        cancelButton.setOnClickListener(btn -> onCancelClick());

        String message = getArguments().getString(MESSAGE);
        if (message != null) {
            ((TextView)rootView.findViewById(R.id.tvMessage)).setText(message);
        } else {
            // The message has no default, so a modal created without MESSAGE fails at once.
            throw new RuntimeException("Can't create oop exit activity. Message is not set");
        }

        completionAD = new ADLoader(getActivity(), AdPlacement.JUNK_CLEANER);
        // adLoadedListener hides this spinner once an ad is bound.
        adLoading = rootView.findViewById(R.id.loadingView);

        bannerADLoadingListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Failures with code 10 are not logged, but every failure hides the ad's scroll
                // container.
                if (loadAdError.getCode() != 10) {
                    Logger.get().writeLog(this, LogLevel.ERROR, String.format(Locale.US, "Failed to load AD with code %d", loadAdError.getCode()));
                }

                if (scrollView != null)
                    scrollView.setVisibility(View.GONE);
            }
        };

        FrameLayout headerBackground = rootView.findViewById(R.id.flHeaderBgEffect);
        ImageView icon = rootView.findViewById(R.id.ivHeaderIcon);
        // Each type loads its own native placement with both listeners. Only INFO_DEFAULT also
        // replaces the header background, and an unknown type throws.
        messageType = getArguments().getInt(MESSAGE_TYPE, INFO_DEFAULT);
        switch (messageType) {
            case INFO_DEFAULT:
                icon.setImageResource(R.drawable.oops_info);
                headerBackground.setBackground(getResources().getDrawable(R.drawable.oops_header_bg_1));
                completionAD.loadBanner(AdPlacement.BACKBUTTON_NATIVE, adLoadedListener, bannerADLoadingListener);
                break;
            case OOPS_JUNK_CLEAN:
                icon.setImageResource(R.drawable.oops_trash);
                completionAD.loadBanner(AdPlacement.JUNK_CLEANER_NATIVE, adLoadedListener, bannerADLoadingListener);
                break;
            case OOPS_SPEED_BOOSTER:
                icon.setImageResource(R.drawable.oops_speedometer);
                completionAD.loadBanner(AdPlacement.SPEED_BOOSTER_NATIVE, adLoadedListener, bannerADLoadingListener);
                break;
            case OOPS_CPU_COOLER:
                icon.setImageResource(R.drawable.oops_cooler);
                completionAD.loadBanner(AdPlacement.CPU_COOLER_NATIVE, adLoadedListener, bannerADLoadingListener);
                break;
            case OOPS_BATTERY_SAVER:
                completionAD.loadBanner(AdPlacement.BATTERY_SAVER_NATIVE, adLoadedListener, bannerADLoadingListener);
                icon.setImageResource(R.drawable.oops_battery);
                break;
            case OOPS_NOT_FULLY_OPTIMIZE:
                icon.setImageResource(R.drawable.oops_warning);
                completionAD.loadBanner(AdPlacement.BACKBUTTON_NATIVE, adLoadedListener, bannerADLoadingListener);
                break;

            default:
                throw new RuntimeException("Can't create oop exit activity. Unknown type");
        }

        // These are assigned after loadBanner is called; adLoadedListener reads them when it runs.
        scrollView = rootView.findViewById(R.id.nsvAd);

        adBannerView = rootView.findViewById(R.id.adBanner);
        // Inflated without a parent; adLoadedListener later adds it to adBannerView.
        adView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // completionAD is assigned in onCreateView before any return, so it is set here.
        completionAD.cleanBanner();
        // The loading listener and views are released so a late ad callback does not hold this
        // view hierarchy. adLoadedListener stays: it is made once, and a view made again passes
        // it to loadBanner.
        bannerADLoadingListener = null;
        scrollView = null;
        dialogWindowView = null;
        rootView = null;
        super.onDestroyView();
    }

    private void onOkClick() {
        // OOPS_NOT_FULLY_OPTIMIZE passes the result to setAppExit as an ordinal int, while the
        // other types pass the ResultCodes value to resultCode. No other type reaches here,
        // because onCreateView rejects it.
        switch (messageType) {
            case INFO_DEFAULT:
            case OOPS_JUNK_CLEAN:
            case OOPS_SPEED_BOOSTER:
            case OOPS_CPU_COOLER:
            case OOPS_BATTERY_SAVER:
                model.resultCode(ResultCodes.RESULT_OK);
                break;
            case OOPS_NOT_FULLY_OPTIMIZE:
                model.setAppExit(ResultCodes.RESULT_OK.ordinal());
                break;
        }

        // This calls the inherited back action, not this class's shake.
        super.popBack();
    }

    private void onCancelClick() {
        // Same split as in onOkClick, with RESULT_CANCELED.
        switch (messageType) {
            case INFO_DEFAULT:
            case OOPS_JUNK_CLEAN:
            case OOPS_SPEED_BOOSTER:
            case OOPS_CPU_COOLER:
            case OOPS_BATTERY_SAVER:
                model.resultCode(ResultCodes.RESULT_CANCELED);
                break;
            case OOPS_NOT_FULLY_OPTIMIZE:
                model.setAppExit(ResultCodes.RESULT_CANCELED.ordinal());
                break;
        }
        super.popBack();
    }
}
