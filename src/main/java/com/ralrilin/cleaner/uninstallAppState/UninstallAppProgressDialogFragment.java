/*
 * Shows a dialog that the user cannot cancel, playing a Lottie animation while an app is deleted.
 * When the animation ends, it flips to the next ViewFlipper child and swaps in a completion
 * message. During creation it also requests a native ad through ADLoader. The listener built in
 * the constructor fills an inflated NativeAdView and shows it inside the adBanner card, or hides
 * the card when no ad or ad view is available. The host activity must implement
 * UninstallAppProgressDialogListener, which onAttach captures and onDetach clears; the Close
 * button reports through it.
 */
package com.ralrilin.cleaner.uninstallAppState;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;

public class UninstallAppProgressDialogFragment extends DialogFragment
{
	public interface UninstallAppProgressDialogListener {
		void onCloseButtonClick(DialogFragment dialog);
	}

	/**
	 * Receives the native ad result. It reads adView and adBannerView, which onCreateDialog
	 * assigns.
	 */
	private NativeAd.OnNativeAdLoadedListener adLoadedListener;
	private NativeAdView adView;
	private CardView adBannerView;
	private UninstallAppProgressDialogListener listener;

	public UninstallAppProgressDialogFragment() {
		super();
		adLoadedListener = nativeAd -> {
			// Copies headline, body and call-to-action text into the banner views and registers
			// the media and button views before setNativeAd binds the ad.
			if (nativeAd != null && adView != null) {
				TextView tvTitle = adView.findViewById(R.id.bannerTitle);
				tvTitle.setText(nativeAd.getHeadline());
				TextView tvText = adView.findViewById(R.id.bannerDescription);
				tvText.setText(nativeAd.getBody());
				Button btn = adView.findViewById(R.id.bannerButton);
				btn.setText(nativeAd.getCallToAction());
				adView.setMediaView(adView.findViewById(R.id.bannerContent));
				adView.setCallToActionView(btn);
				adView.setNativeAd(nativeAd);
				// Clears the card first so that a later load replaces the ad view instead of
				// adding a second child.
				adBannerView.removeAllViews();
				adBannerView.addView(adView);
				adBannerView.setVisibility(View.VISIBLE);
			} else {
				adBannerView.setVisibility(View.GONE);
			}
		};
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.uninstall_progress_dialog_fragment, null);
		builder.setView(view);
		// Close is the only control that reaches the host, since the dialog is not cancelable.
		view.findViewById(R.id.btnClose).setOnClickListener(view1 -> {
			if (listener != null) {
				listener.onCloseButtonClick(UninstallAppProgressDialogFragment.this);
			}
		});
		TextView tvMessage = view.findViewById(R.id.progressDlgMessage);
		tvMessage.setText(getString(R.string.progress_dialog_delete_message));
		LottieAnimationView animIcon = view.findViewById(R.id.animIcon);
		animIcon.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				ViewFlipper viewFlipper = view.findViewById(R.id.viewFlipper);
				viewFlipper.showNext();
				TextView tvMessage = view.findViewById(R.id.progressDlgMessage);
				tvMessage.setText(getString(R.string.progress_dialog_complete_message));
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		animIcon.playAnimation();
		builder.setCancelable(false);

		// Starts the ad request for the JUNK_CLEANER_NATIVE placement; the result arrives in
		// adLoadedListener.
		new ADLoader(getActivity(), AdPlacement.JUNK_CLEANER).loadBanner(AdPlacement.JUNK_CLEANER_NATIVE, adLoadedListener);
		adBannerView = view.findViewById(R.id.adBanner);
		// Inflated without a parent; the ad listener later attaches it to the adBanner card.
		adView = (NativeAdView)inflater.inflate(R.layout.completion_ad_banner_view, null);

		AlertDialog result = builder.create();
		if (result.getWindow() != null) {
			// Makes the window transparent so that only the layout's own background shows.
			result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the callback interface fails at attach time, with a
			// message naming the required interface.
			listener = (UninstallAppProgressDialogListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement UninstallAppProgressDialogListener");
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}
}
