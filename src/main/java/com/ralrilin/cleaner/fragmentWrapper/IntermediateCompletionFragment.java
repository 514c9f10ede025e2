/*
 * Shows an animated cleaning result: a Lottie animation plays while a counter climbs toward the
 * cleaned amount. When it ends, an interstitial ad is shown and a MotionLayout transition reveals
 * the final figure. onCreateView reads the fragment arguments into fields, and onActivityCreated
 * then uses the ad placements read there to preload the interstitial and load a native banner. The
 * close button stays disabled until the interstitial callback or the finished transition enables
 * it. Closing then adds a CompletionFragment built from the CompletionData argument and handed the
 * loaded banner.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.utils.Utils;

import java.util.Locale;

public class IntermediateCompletionFragment extends FragmentWrapperCompletion {

    private static final String TAG = "IntermediateCompletionFragment";

    /**
     * Values for the TYPE_OF_COUNTER argument; they choose how enumeratedValue is formatted, both
     * while counting and as the final figure.
     */
    public static final int TYPE_ENUMERATED = 0;
    public static final int TYPE_SIZE = 1;
    public static final int TYPE_TEMPERATURE = 2;

    /**
     * Argument keys read in onCreateView; each one is optional, and the defaults are applied
     * there.
     */
    public static final String TYPE_OF_COUNTER = "type_of_counter";
    public static final String ENUMERATED_VALUE = "enumerated_value";
    public static final String CAN_SHOW_ENUMERATED = "can_show_enumerated";
    public static final String CLEAN_DESCRIPTION = "clean_description";
    public static final String ANIMATION_ASSET_NAME = "animation_asset_name";
    public static final String ICON_AFTER_ANIM = "end_anim_icon";
    public static final String NATIVE_ID = "native_id";
    public static final String INTERSTITIAL_ID = "interstitioal_id";
    public static final String COMPLETION_DATA_EXTRAS = "completion_data_extras";

    private static final String DEFAULT_ANIMATION_JSON = "trash_bin.json";

    private View rootView;
    private MotionLayout motionLayout;
    private CompletionData completionFragmentData;
    /**
     * Loads the native banner that showCompletionFragment hands to the next CompletionFragment.
     */
    private ADLoader newCompletionAD;
    /**
     * Built from the INTERSTITIAL_ID placement; the animation end listener shows its interstitial.
     */
    private ADLoader completionAD;

    private LottieAnimationView lottieAnimationView;

    /**
     * Filled from arguments; without arguments these keep Java defaults, so canShowEnumerated is
     * false and the running counter is hidden.
     */
    private int typeOfCounter;
    private long enumeratedValue;
    private boolean canShowEnumerated;

    private AdPlacement adMobInterstitialID;
    private AdPlacement adMobNativeUnitID;

    private ImageView closeButton;

    @Override
    public void popBack() {
        // Does nothing until the close button is enabled, so back presses during the animation and
        // the interstitial are ignored.
        if (closeButton != null && closeButton.isEnabled())
            showCompletionFragment(completionFragmentData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.intermediate_completion_fragment, container, false);

        if (rootView instanceof MotionLayout) {
            motionLayout = (MotionLayout) rootView;

            motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
                @Override
                public void onTransitionStarted(MotionLayout motionLayout, int i, int i1) {

                }

                @Override
                public void onTransitionChange(MotionLayout motionLayout, int i, int i1, float v) {

                }

                @Override
                public void onTransitionCompleted(MotionLayout motionLayout, int i) {
                    // Reaching the end state of the transition also unlocks closing.
                    closeButton.setEnabled(true);
                }

                @Override
                public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v) {

                }
            });
        }

        setBackAction(BackAction.POP_BACK);

        closeButton = rootView.findViewById(R.id.closeButton);
        // popBack checks this enabled state, so closing stays blocked until the animation,
        // interstitial or transition finishes.
        closeButton.setEnabled(false);

        closeButton.setOnClickListener(view -> popBack());

        // Kept when there are no arguments or ANIMATION_ASSET_NAME is absent.
        String clenAimationFile = DEFAULT_ANIMATION_JSON;

        if (getArguments() != null) {

            typeOfCounter = getArguments().getInt(TYPE_OF_COUNTER, TYPE_ENUMERATED);
            enumeratedValue = getArguments().getLong(ENUMERATED_VALUE, 0);
            canShowEnumerated = getArguments().getBoolean(CAN_SHOW_ENUMERATED, true);

            String cleanDescription = getArguments().getString(CLEAN_DESCRIPTION, "");
            ((TextView)rootView.findViewById(R.id.tvCleanDescription)).setText(cleanDescription);
            ((TextView)rootView.findViewById(R.id.tvFinishCleanDescription)).setText(cleanDescription);

            clenAimationFile = getArguments().getString(ANIMATION_ASSET_NAME, DEFAULT_ANIMATION_JSON);

            // -1 means no icon was given, so the layout's own ivFinishIcon image stays.
            int endAnimIcon = getArguments().getInt(ICON_AFTER_ANIM, -1);
            if (endAnimIcon != -1) {
                ((ImageView)rootView.findViewById(R.id.ivFinishIcon)).setImageDrawable(AppCompatResources.getDrawable(Application.getAppContext(), endAnimIcon));
            }

            // Missing placements fall back to the junk cleaner placements.
            adMobInterstitialID = (AdPlacement) getArguments().getSerializable(INTERSTITIAL_ID);
            if (adMobInterstitialID == null)
                adMobInterstitialID = AdPlacement.JUNK_CLEANER;

            adMobNativeUnitID = (AdPlacement) getArguments().getSerializable(NATIVE_ID);
            if (adMobNativeUnitID == null)
                adMobNativeUnitID = AdPlacement.JUNK_CLEANER_NATIVE;

            // Kept for the CompletionFragment that is shown when this screen is closed.
            completionFragmentData = getArguments().getParcelable(COMPLETION_DATA_EXTRAS);

        }

        TextView cleanSizeTextView = rootView.findViewById(R.id.tvCleanSize);

        // Sets the final figure revealed by the transition; TYPE_TEMPERATURE appends the unit
        // label, e.g. 42 becomes "42 " followed by that label.
        switch (typeOfCounter) {
            case TYPE_SIZE:
                ((TextView)rootView.findViewById(R.id.tvFinishCleanSize)).
                        setText(Utils.convertHumanReadableBytes(enumeratedValue).toString());
                break;
            case TYPE_TEMPERATURE:
                ((TextView)rootView.findViewById(R.id.tvFinishCleanSize)).
                        setText(String.format(Locale.US, "%d %s",
                                enumeratedValue, getString(R.string.cpuCoolerMeasureLabel)));
                break;

            case TYPE_ENUMERATED:
                // -1 marks a count that should not be shown and leaves the final text empty; the
                // default of 0 is still shown as "0".
                if (enumeratedValue != -1) {
                    ((TextView) rootView.findViewById(R.id.tvFinishCleanSize)).
                            setText(String.format(Locale.US, "%d", enumeratedValue));
                } else {
                    ((TextView) rootView.findViewById(R.id.tvFinishCleanSize)).
                            setText("");
                }
        }

        lottieAnimationView = rootView.findViewById(R.id.animIcon);

        lottieAnimationView.setAnimation(clenAimationFile);
        lottieAnimationView.setRenderMode(RenderMode.AUTOMATIC);
        lottieAnimationView.enableMergePathsForKitKatAndAbove(true);

        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The callback runs whether or not the ad appeared, as its argument reports. Its
                // view work is posted to the UI thread because it touches views.
                completionAD.showInterstitial( adNotShown -> {
                    runOnUiThread( ()-> {
                        closeButton.setEnabled(true);

                        if (motionLayout != null) {
                            // Progress is set to 0 first so the transition always plays from its
                            // start state to its end.
                            motionLayout.setInterpolatedProgress(0.0f);
                            motionLayout.transitionToEnd();
                        }
                    });
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // The counter follows the animation: the animated fraction becomes a 0 to 100 percentage
        // of enumeratedValue. For example, fraction 0.5 with enumeratedValue 250 gives 50, and the
        // text shows round(250 * 50 / 100.0) = 125.
        if (canShowEnumerated) {
            lottieAnimationView.addAnimatorUpdateListener((ValueAnimator animation) -> {
                float progress = animation.getAnimatedFraction() * 100.0f;
                int cleanSize = Math.round(progress);

                // TYPE_TEMPERATURE has no case here, so during the animation tvCleanSize keeps
                // whatever the layout put there.
                switch (typeOfCounter) {
                    case TYPE_ENUMERATED:
                        cleanSizeTextView.setText(String.format(Locale.US, "%d",
                                Math.round(enumeratedValue * cleanSize / 100.0)));
                        break;
                    case TYPE_SIZE:
                        cleanSizeTextView.setText(Utils.convertHumanReadableBytes(
                                Math.round(enumeratedValue * cleanSize / 100.0)).toString());
                        break;

                }
            });
        } else {
            // Without the running counter, the text view takes no space in the layout.
            cleanSizeTextView.setVisibility(View.GONE);
        }

        // Started only after every listener is attached, so the end callback and each progress
        // update are received.
        lottieAnimationView.playAnimation();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fills the layout's ad area from adBanner when both the area and the ad exist; otherwise
        // the area keeps its layout visibility.
        LinearLayout adView = view.findViewById(R.id.adView);

        if ((adView != null) && (adBanner != null)) {
            // The ad body goes to this fragment's own adDescription view, not to the inflated
            // banner.
            TextView adMessage = view.findViewById(R.id.adDescription);
            adMessage.setText(adBanner.getBody());

            CardView adBannerView = view.findViewById(R.id.adBanner);

            NativeAdView adView1 = (NativeAdView) LayoutInflater.
                    from(adView.getContext()).
                    inflate(R.layout.completion_ad_banner_view, null);

            TextView title = adView1.findViewById(R.id.bannerTitle);
            LinearLayout.LayoutParams lp_title = ((LinearLayout.LayoutParams) title.getLayoutParams());
            title.setText(adBanner.getHeadline());

            TextView description = adView1.findViewById(R.id.bannerDescription);
            LinearLayout.LayoutParams lp_description = ((LinearLayout.LayoutParams) description.getLayoutParams());
            // The description view is hidden, so the title takes its bottom margin to keep the
            // banner's bottom spacing.
            lp_title.setMargins(lp_title.leftMargin, lp_title.topMargin, lp_title.rightMargin, lp_description.bottomMargin);
            description.setVisibility(View.GONE);

            Button button = adView1.findViewById(R.id.bannerButton);
            button.setText(adBanner.getCallToAction());

            MediaView bannerMedia = adView1.findViewById(R.id.bannerContent);
            // The media and call-to-action views are registered before setNativeAd, so the native
            // ad view binds the ad to them.
            adView1.setMediaView(bannerMedia);

            adView1.setCallToActionView(button);
            adView1.setNativeAd(adBanner);

            // Clears any earlier content, so the card holds exactly one ad view.
            adBannerView.removeAllViews();
            adBannerView.addView(adView1);

            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so adMobInterstitialID has already been read from the
        // arguments. Preloading starts fetching the interstitial before the animation end listener
        // asks to show it.
        completionAD = new ADLoader(getActivity(), adMobInterstitialID);
        completionAD.checkAndSetAdEnable();
        completionAD.preloadInterstitial();

        // The banner loaded here is the one handed to the CompletionFragment in
        // showCompletionFragment.
        newCompletionAD = new ADLoader(getActivity(), AdPlacement.INTERMEDIATE_COMPLETION);
        newCompletionAD.checkAndSetAdEnable();
        newCompletionAD.loadBanner(adMobNativeUnitID);
    }

    @Override
    public void onDestroyView() {
        // completionAD is still null if the view is destroyed before onActivityCreated has run.
        if (completionAD != null) {
            completionAD.cleanBanner();
        }

        motionLayout = null;
        // Stops the animation so its listeners no longer update views of a destroyed layout.
        lottieAnimationView.cancelAnimation();
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Copies the CompletionData fields into the argument keys given to a new CompletionFragment
     * and passes it newCompletionAD's banner.
     */
    private void showCompletionFragment(CompletionData fragmentData) {
        Bundle arguments = new Bundle();
        arguments.putInt("ViewIconExtra", fragmentData.icon);
        arguments.putString("ViewTitleExtra", fragmentData.title);
        arguments.putString("ViewLargeTitleExtra", fragmentData.largeTitle);
        arguments.putString("ViewMessageExtra", fragmentData.message);
        arguments.putString("ViewCommentExtra", fragmentData.comment);

        CompletionFragment completionFragment = new CompletionFragment();
        completionFragment.setArguments(arguments);
        completionFragment.setADBanner(newCompletionAD.getBanner());

        showCompletionFragment((FragmentWrapperCompletion) completionFragment);
    }

    private void showCompletionFragment(FragmentWrapperCompletion completionFragment) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // add, not replace, so this fragment stays beneath the completion screen, and
            // addToBackStack lets back return to it. commitAllowingStateLoss avoids an exception
            // when state has already been saved, but the transaction is then lost on restore.
            transaction.add(R.id.menuFrame, completionFragment);
            transaction.addToBackStack("ASD_ZXC_QWE");
            transaction.commitAllowingStateLoss();
        } else {
            // Without a fragment manager nothing is shown; the failure is only logged.
            Logger.get().writeLog(this, LogLevel.ERROR,
                    "Can't show completion fragment. Fragment manager is undefined");
        }
    }
}
