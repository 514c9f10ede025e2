/*
 * Plays a cleaning animation, then an interstitial ad, then lets the user open a details screen
 * that carries a native ad. onCreateView reads the arguments, fills in the finished-size text,
 * starts the Lottie animation and keeps the close button disabled. onActivityCreated, which the
 * fragment lifecycle runs after onCreateView, uses the placements read there to build two
 * AdManager loaders. When the animation ends the interstitial is requested, and its callback
 * enables close and runs the MotionLayout transition. Close, or any call to popFragment, then adds
 * a CompletionFragment on top and hands it the loaded native ad.
 */
package com.ralrilin.cleaner.completion;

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
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdManager;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class IntermediateCompletionFragment extends NativeAdFragment {

    private static final String TAG = IntermediateCompletionFragment.class.getSimpleName();

    private LottieAnimationView animationView;
    private ImageView closeButton;
    private CompletionData completionData;
    /**
     * Final count or byte total from the arguments; the running counter climbs from 0 to it, and
     * type 0 treats -1 as no value.
     */
    private long counterValue;
    /**
     * Stays false when there are no arguments, because its true default applies only inside the
     * arguments branch, and false hides the running counter.
     */
    private boolean canShowCounter;
    /**
     * 0 is a plain number, 1 a byte size, and 2 a number with the cooler label; any other value
     * leaves the size texts as laid out.
     */
    private int counterType;
    private AdPlacement interstitialId;
    private AdPlacement nativeId;
    /**
     * Both loaders are built in onActivityCreated and destroyed in onDestroyView; this one shows
     * the ad after the animation, and intermediateLoader supplies the native ad for the details
     * screen.
     */
    private AdManager interstitialLoader;
    private AdManager intermediateLoader;
    private MotionLayout motionLayout;
    private View contentView;
    /** Set once the native ad went to a details screen, which destroys it with its view. */
    private boolean nativeAdHandedOn;

    private void onCloseClicked(View v) {
        popFragment();
    }

    /**
     * Runs on every animation frame: the animated fraction becomes a whole percent and the counter
     * shows that share of counterValue, e.g. 2500 at fraction 0.4 gives progress 40 and round(2500
     * * 40 / 100.0) = 1000; type 2 and other types leave the text unchanged.
     */
    private void updateCounterText(TextView textView, ValueAnimator animation) {
        int progress = Math.round(animation.getAnimatedFraction() * 100);
        switch (counterType) {
            case 0:
                textView.setText(String.format(Locale.US, "%d",Math.round(counterValue * progress/ 100D)));
                break;
            case 1:
                textView.setText(CleanerUtils.formatBytes(Math.round(counterValue * progress/ 100D)).toString());
                break;
            default:
                break;
        }
    }

    /**
     * Copies the icon and texts of the completion data into the arguments of a new
     * CompletionFragment and stacks it above this screen.
     */
    private void showCompletionDetails(CompletionData completionData) {
        Bundle args = new Bundle();
        args.putInt("ViewIconExtra", completionData.icon);
        args.putString("ViewTitleExtra", completionData.title);
        args.putString("ViewLargeTitleExtra", completionData.largeTitle);
        args.putString("ViewMessageExtra", completionData.message);
        args.putString("ViewCommentExtra", completionData.comment);

        CompletionFragment completionFragment = new CompletionFragment();
        completionFragment.setArguments(args);
        // Takes whatever native ad the intermediate loader holds at the moment close is pressed,
        // once: the details screen destroys it with its view, so a later one shows none.
        if (!nativeAdHandedOn) {
            completionFragment.setNativeAd(intermediateLoader.getNativeAd());
            // Only a non-null ad counts as handed on, so if none had loaded by the first press a
            // later press can still pass one.
            nativeAdHandedOn = intermediateLoader.getNativeAd() != null;
        }

        showFragment(completionFragment);
    }

    /**
     * Adds the child into menuFrame on top of this fragment instead of replacing it, and records
     * the step on the back stack so that back removes it again.
     */
    private void showFragment(NativeAdFragment child) {
        FragmentManager fragmentManager = getFragmentManager();
        // With no fragment manager, as when the fragment is not attached, the error is logged and
        // nothing is shown.
        if (fragmentManager == null) {
            AppLogger.getInstance().logObject(this, LogLevel.ERROR, "Can't show completion fragment. Fragment manager is undefined");
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.menuFrame, child);
        fragmentTransaction.addToBackStack("ASD_ZXC_QWE");
        // commitAllowingStateLoss lets the add go through even after the activity saved its state,
        // in which case the step can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Overrides the base pop: while the close button is missing or still disabled, the request is
     * ignored; after that it opens the details screen instead of leaving.
     */
    @Override
    public void popFragment() {
        if (closeButton == null || !closeButton.isEnabled()) {
            return;
        }
        showCompletionDetails(completionData);
    }

    /**
     * Runs after onCreateView, so interstitialId and nativeId already hold their argument values
     * or defaults; the interstitial starts loading now, ahead of the animation's end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        interstitialLoader = new AdManager(new WeakReference<>(getActivity()), interstitialId);
        interstitialLoader.updateAdPersonalization();
        interstitialLoader.loadInterstitial();
        // The loader is keyed to the INTERMEDIATE_COMPLETION placement, while the ad itself is
        // requested for nativeId.
        intermediateLoader = new AdManager(new WeakReference<>(getActivity()), AdPlacement.INTERMEDIATE_COMPLETION);
        intermediateLoader.updateAdPersonalization();
        intermediateLoader.loadNativeAd(nativeId);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Default asset, kept when there are no arguments or no animation_asset_name entry.
        String animationPath = "trash_bin.json";
        contentView = inflater.inflate(R.layout.intermediate_completion_fragment, container, false);
        // The listener is attached only when the root is a MotionLayout; otherwise motionLayout
        // stays null and showCloseButton skips the transition.
        if (contentView instanceof MotionLayout) {
            motionLayout = (MotionLayout)contentView;
            motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
                @Override
                public void onTransitionStarted(MotionLayout motionLayout, int i, int i1) {}

                @Override
                public void onTransitionChange(MotionLayout motionLayout, int i, int i1, float v) {}

                @Override
                public void onTransitionCompleted(MotionLayout motionLayout, int i) {
                    // Enables close again once the transition settles, alongside the enable in
                    // showCloseButton.
                    closeButton.setEnabled(true);
                }

                @Override
                public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v) {}
            });
        }

        setPopMode(PopMode.POP_BACK);

        closeButton = contentView.findViewById(R.id.closeButton);
        // Stays disabled until the interstitial callback, so an early tap or popFragment call does
        // nothing.
        closeButton.setEnabled(false);
        closeButton.setOnClickListener(button -> IntermediateCompletionFragment.this.onCloseClicked(button));

        // Without arguments every setting keeps its field default: counter type 0, value 0, the
        // counter hidden, the default animation, and no placements or completion data.
        if (getArguments() != null) {
            counterType = getArguments().getInt("type_of_counter", 0);
            counterValue = getArguments().getLong("enumerated_value", 0);
            canShowCounter = getArguments().getBoolean("can_show_enumerated", true);
            String description = getArguments().getString("clean_description", "");
            TextView cleanDescription = contentView.findViewById(R.id.tvCleanDescription);
            cleanDescription.setText(description);
            description = getArguments().getString("clean_complete_description", "");
            TextView cleanCompleteDescription = contentView.findViewById(R.id.tvFinishCleanDescription);
            cleanCompleteDescription.setText(description);
            animationPath = getArguments().getString("animation_asset_name", "trash_bin.json");
            // -1 means no end icon was given, so the image from the layout stays.
            int iconId = getArguments().getInt("end_anim_icon", -1);
            if (iconId != -1) {
                ImageView finishIcon = contentView.findViewById(R.id.ivFinishIcon);
                finishIcon.setImageDrawable(AppCompatResources.getDrawable(Application.getAppContext(), iconId));
            }
            // Looked up under exactly this key; a missing entry falls back to JUNK_CLEANER.
            interstitialId = (AdPlacement) getArguments().getSerializable("interstitioal_id");
            if (interstitialId == null) {
                interstitialId = AdPlacement.JUNK_CLEANER;
            }

            nativeId = (AdPlacement) getArguments().getSerializable("native_id");
            if (nativeId == null) {
                nativeId = AdPlacement.JUNK_CLEANER_NATIVE;
            }

            completionData = getArguments().getParcelable("completion_data_extras");
        }
        TextView counter = contentView.findViewById(R.id.tvCleanSize);

        // Sets the figure shown after cleaning: for type 0, -1 blanks the text; type 1 formats
        // bytes through CleanerUtils; type 2 appends the cpuCoolerMeasureLabel string, so 45
        // becomes "45 " followed by that label.
        switch (counterType) {
            case 0:
                if (counterValue != -1) {
                    TextView textView = contentView.findViewById(R.id.tvFinishCleanSize);
                    textView.setText(String.format(Locale.US, "%d", counterValue));
                } else {
                    TextView textView = contentView.findViewById(R.id.tvFinishCleanSize);
                    textView.setText("");
                }
                break;
            case 1:
                TextView textView = contentView.findViewById(R.id.tvFinishCleanSize);
                textView.setText(CleanerUtils.formatBytes(counterValue).toString());
                break;
            case 2:
                textView = contentView.findViewById(R.id.tvFinishCleanSize);
                textView.setText(String.format(Locale.US, "%d %s", counterValue, getString(R.string.cpuCoolerMeasureLabel)));
                break;
            default:
                break;
        }

        animationView = contentView.findViewById(R.id.animIcon);
        animationView.setAnimation(animationPath);
        animationView.setRenderMode(RenderMode.AUTOMATIC);
        // Lets Lottie render merge paths in the asset on KitKat and newer.
        animationView.enableMergePathsForKitKatAndAbove(true);

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            // Enables close and restarts the MotionLayout transition from progress 0, so that the
            // end state animates in.
            private void showCloseButton() {
                closeButton.setEnabled(true);
                if (motionLayout != null) {
                    motionLayout.setInterpolatedProgress(0);
                    motionLayout.transitionToEnd();
                }
            }

            // The view work is posted through runOnUi, and isShown is not used, so close is
            // enabled whether or not an ad appeared.
            private void onInterstitialDone(boolean isShown) {
                runOnUi(() -> showCloseButton());
            }

          @Override
            public void onAnimationEnd(Animator animation) {
                // The interstitial is requested only once the animation ends, and the close button
                // waits for its callback.
                interstitialLoader.showInterstitial(isShown -> onInterstitialDone(isShown));
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // With the counter shown, each frame updates it through updateCounterText; otherwise the
        // view is removed from the layout.
        if (canShowCounter) {
            animationView.addAnimatorUpdateListener(animation -> {
                updateCounterText(counter, animation);
            });
        } else {
            counter.setVisibility(View.GONE);
        }
        animationView.playAnimation();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Releases both ad loaders, which onActivityCreated makes again for a new view, and stops
        // the animation before the view is torn down.
        if (interstitialLoader != null) {
            interstitialLoader.destroy();
        }
        if (intermediateLoader != null) {
            intermediateLoader.destroy();
        }
        motionLayout = null;
        // Cancelling stops the frame updates that write to the counter once the view is gone.
        animationView.cancelAnimation();
        contentView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fills the ad area from the inherited nativeAd; if the layout has no adView or there is
        // no ad, the area stays as inflated.
        LinearLayout adView = view.findViewById(R.id.adView);

        if (adView == null || nativeAd == null) {
            return;
        }

        TextView description = view.findViewById(R.id.adDescription);
        description.setText(nativeAd.getBody());

        CardView bannerContent = view.findViewById(R.id.adBanner);
        // The banner is inflated without a parent and is added to the card further down.
        NativeAdView nativeBannerView = (NativeAdView) LayoutInflater.from(adView.getContext())
                .inflate(R.layout.completion_ad_banner_view, null);

        TextView bannerTitle = nativeBannerView.findViewById(R.id.bannerTitle);
        LinearLayout.LayoutParams bannerTitleLayoutParams = (LinearLayout.LayoutParams) bannerTitle.getLayoutParams();
        bannerTitle.setText(nativeAd.getHeadline());

        TextView bannerDescription = nativeBannerView.findViewById(R.id.bannerDescription);
        LinearLayout.LayoutParams bannerDescriptionLayoutParams = (LinearLayout.LayoutParams) bannerDescription.getLayoutParams();
        // Gives the title the description's bottom margin before the description is hidden, so the
        // spacing under the banner text stays the same.
        bannerTitleLayoutParams.setMargins(bannerTitleLayoutParams.leftMargin, bannerTitleLayoutParams.topMargin, bannerTitleLayoutParams.rightMargin, bannerDescriptionLayoutParams.bottomMargin);
        bannerDescription.setVisibility(View.GONE);

        // Set the call-to-action button text.
        Button nativeBannerButton = nativeBannerView.findViewById(R.id.bannerButton);
        nativeBannerButton.setText(nativeAd.getCallToAction());

        // Set the media view.
        nativeBannerView.setMediaView(nativeBannerView.findViewById(R.id.bannerContent));

        nativeBannerView.setCallToActionView(nativeBannerButton);
        // The media and call-to-action views are set before setNativeAd binds the ad to them.
        nativeBannerView.setNativeAd(nativeAd);

        // Clearing the card first means a second call replaces the banner instead of adding
        // another.
        bannerContent.removeAllViews();
        bannerContent.addView(nativeBannerView);

        adView.setVisibility(View.VISIBLE);
    }
}
