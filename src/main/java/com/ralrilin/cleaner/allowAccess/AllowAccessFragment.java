/*
 * Shows a screen that explains why the cleaner needs storage access and asks the user to grant it.
 * onCreateView builds the screen from the argument bundle, keyed by the public constants below,
 * plus an optional native ad and a fixed list of access rows. Tapping the action text calls
 * checkPermission, which opens either the system all-files-access settings page or the runtime
 * write-storage request, depending on the platform version. When the fragment resumes and the
 * Utils check passes, it publishes the grant to the activity-scoped view model and pops itself.
 */
package com.ralrilin.cleaner.allowAccess;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ViewModels.SharedExitViewModel;
import com.ralrilin.cleaner.fragmentWrapper.BackAction;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapperCompletion;
import com.ralrilin.cleaner.utils.Utils;

public class AllowAccessFragment extends FragmentWrapperCompletion {

    /**
     * Bundle keys a caller must use when filling the arguments; title and icon are mandatory,
     * while the other keys fall back to empty text or a hidden panel.
     */
    public static final String ICON = "ViewIconExtra";
    public static final String TITLE_BACK_BUTTON = "ViewTitleExtra";
    public static final String HEADER_COMMENT = "ViewLargeTitleExtra";
    public static final String IS_TITLE_PANEL = "ViewTitlePanel";
    public static final String TITLE_PANEL_MESSAGE = "TitlePanelMsgExtra";
    public static final String ACTION_BUTTON_TITLE = "ButtonTitleExtra";
    /**
     * Request code for the runtime request below R; the result is delivered to the host activity's
     * callback, not handled in this class.
     */
    public static final int ALLOW_ACCESS_WRITE_EXT_STORAGE_REQUEST_CODE = 2;
    /**
     * Value published to the shared model once access is granted.
     */
    public static final int ALLOW_ACCESS_PERMIT    = 1;
    /**
     * Activity-scoped, so other fragments of the same activity see this instance and its
     * allow-access value; it stays null if no activity is attached in onAttach.
     */
    private SharedExitViewModel model;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null)
            model = ViewModelProviders.of(activity).get(SharedExitViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.allow_access_fragment_view, container, false);
        // The argument bundle is required, and the title and icon checks below also throw, so a
        // caller must set both of those keys.
        if (getArguments() == null)
            throw new RuntimeException("Can't create completion activity. Arguments are not set");

        view.findViewById(R.id.backButton).setOnClickListener(v -> popBack());
        String title = getArguments().getString(TITLE_BACK_BUTTON);
        if (title == null)
            throw new RuntimeException("Can't create completion activity. Title is not set");
        ((TextView)view.findViewById(R.id.backTitle)).setText(title);

        // getInt yields 0 for an absent key, so a missing icon fails this check.
        int icon = getArguments().getInt(ICON);
        if (icon <= 0)
            throw new RuntimeException("Can't create completion activity. Icon is not set");
        ((ImageView)view.findViewById(R.id.headerLargeIcon)).setImageResource(icon);

        String headerMessage = getArguments().getString(HEADER_COMMENT);
        ((TextView)view.findViewById(R.id.headerComment)).setText(headerMessage != null? headerMessage : "");

        // The panel defaults to hidden, and GONE also removes its space from the layout.
        boolean isPanel = getArguments().getBoolean(IS_TITLE_PANEL, false);
        view.findViewById(R.id.contentTitlePanel).setVisibility(isPanel? View.VISIBLE : View.GONE);

        String panelMessage = getArguments().getString(TITLE_PANEL_MESSAGE);
        ((TextView)view.findViewById(R.id.contentTitleMessage)).setText(panelMessage != null? panelMessage : "");

        String buttonTitle = getArguments().getString(ACTION_BUTTON_TITLE);
        TextView cleanButton = view.findViewById(R.id.cleanText);
        cleanButton.setText(buttonTitle != null? buttonTitle : "");
        // The tap only starts the request; the grant itself is detected later in onResume.
        cleanButton.setOnClickListener(view1 -> {
            checkPermission();
        });

        FrameLayout adBannerContainer  = view.findViewById(R.id.adBanner);
        // adBanner is the inherited native ad; without one the container is hidden rather than
        // left empty.
        if (adBanner != null) {
            // Inflated with no parent because it is added to the container by hand below.
            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

            ((TextView)adView.findViewById(R.id.bannerTitle)).setText(adBanner.getHeadline());
            ((TextView)adView.findViewById(R.id.bannerDescription)).setText(adBanner.getBody());
            Button button = adView.findViewById(R.id.bannerButton);
            button.setText(adBanner.getCallToAction());

            // The media and call-to-action views are registered before setNativeAd attaches the ad
            // to this view.
            adView.setMediaView(adView.findViewById(R.id.bannerContent));
            adView.setCallToActionView(button);
            adView.setNativeAd(adBanner);

            adBannerContainer.removeAllViews();
            adBannerContainer.addView(adView);
            adBannerContainer.setVisibility(View.VISIBLE);
        } else
            adBannerContainer.setVisibility(View.GONE);

        // The rows are static: the four entries from AllowAccessItems, shown top to bottom.
        AllowAccessItemsAdapter elementsAdapter = new AllowAccessItemsAdapter();
        elementsAdapter.setItems(AllowAccessItems.get(getContext()));
        RecyclerView recyclerView = view.findViewById(R.id.contentItemsView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(elementsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on first display and again after returning from the settings page or the permission
        // dialog; if access already exists, the screen closes at once.
        if (Utils.hasExtStorageWritePermission(this.getContext())) {
            setBackAction(BackAction.POP_BACK);
            model.setAllowAccess(ALLOW_ACCESS_PERMIT);
            this.popBack();
        }
    }

    private void checkPermission() {
        // From Android 11 (R) on, broad file access is the all-files permission, which is granted
        // only on its settings page; below R the WRITE_EXTERNAL_STORAGE runtime dialog is used
        // instead. If all-files access is already held, the tap does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Utils.hasAllFilesPermission()) {
                // The package URI makes the settings page open directly on this app's entry.
                Uri uri = Uri.parse("package:com.ralrilin.cleaner");
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ALLOW_ACCESS_WRITE_EXT_STORAGE_REQUEST_CODE);
        }
    }
}
