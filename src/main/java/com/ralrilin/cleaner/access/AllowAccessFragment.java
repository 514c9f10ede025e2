/*
 * Shows a screen asking the user for storage access, built from fragment arguments, with a native
 * ad banner when one is loaded and a list of the items the access is for. Tapping the clean text
 * opens the all-files access settings page on Android 11 and later, or asks for the write-storage
 * permission on older versions. Each time the fragment resumes it checks permission again. Once
 * permission is granted it records a count of 1 in the activity-scoped ProgressViewModel and
 * closes itself, so coming back with access granted leaves this screen.
 */
package com.ralrilin.cleaner.access;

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

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.NativeAdFragment;
import com.ralrilin.cleaner.completion.PopMode;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;

public class AllowAccessFragment extends NativeAdFragment {

    private ProgressViewModel viewModel;

    private void requestFileAccess() {
        // On API 30 and later the user grants broad file access on a system settings page; the
        // method returns here even when access is already held, asking for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!CleanerUtils.hasAllFilesAccess()) {
                // System File Access Panel (API level 30+)
                Uri uri = Uri.parse("package:com.ralrilin.cleaner");
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
            }
            return;
        }

        // Below API 30 the runtime permission dialog is shown instead.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private void onBackClick(View view) {
        popFragment();
    }

    private void onCleanClick(View view) {
        requestFileAccess();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // viewModel is assigned only when getActivity() returns non-null.
        if (getActivity() != null)
            viewModel = ViewModelProviders.of(getActivity()).get(ProgressViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.allow_access_fragment_view, container, false);

        // A missing bundle, title or positive icon id stops creation with an exception, while the
        // large title, panel message and button title fall back to empty text.
        if (getArguments() == null)
            throw new RuntimeException("Can't create completion activity. Arguments are not set");

        root.findViewById(R.id.backButton)
                .setOnClickListener(v -> onBackClick(v));

        String title = getArguments().getString("ViewTitleExtra");
        if (title == null)
            throw new RuntimeException("Can't create completion activity. Title is not set");

        ((TextView)root.findViewById(R.id.backTitle)).setText(title);

        int icon = getArguments().getInt("ViewIconExtra");
        // getInt returns 0 when the key is absent, so a missing icon fails this check just like an
        // invalid one.
        if (icon <= 0)
            throw new RuntimeException("Can't create completion activity. Icon is not set");

        ((ImageView)root.findViewById(R.id.headerLargeIcon)).setImageResource(icon);

        String largeTitle = getArguments().getString("ViewLargeTitleExtra");
        ((TextView)root.findViewById(R.id.headerComment))
                .setText(largeTitle != null ? largeTitle : "");

        // The title panel stays hidden unless ViewTitlePanel is true.
        boolean displayTitlePanel = getArguments().getBoolean("ViewTitlePanel", false);
        root.findViewById(R.id.contentTitlePanel)
                .setVisibility(displayTitlePanel ? View.VISIBLE : View.GONE);

        String titlePanelMessage = getArguments().getString("TitlePanelMsgExtra");
        ((TextView)root.findViewById(R.id.contentTitleMessage))
                .setText(titlePanelMessage != null ? titlePanelMessage : "");

        String buttonTitle = getArguments().getString("ButtonTitleExtra");

        TextView cleanText = root.findViewById(R.id.cleanText);
        cleanText.setText(buttonTitle != null ? buttonTitle : "");
        cleanText.setOnClickListener(v -> onCleanClick(v));


        FrameLayout banner = root.findViewById(R.id.adBanner);

        // nativeAd is held by NativeAdFragment. The media and call-to-action views are registered
        // before setNativeAd, so the ad is attached to views that are already assigned.
        if (nativeAd != null) {
            NativeAdView adView = (NativeAdView)inflater.inflate(R.layout.completion_ad_banner_view, null);
            ((TextView)adView.findViewById(R.id.bannerTitle)).setText(nativeAd.getHeadline());
            ((TextView)adView.findViewById(R.id.bannerDescription)).setText(nativeAd.getBody());
            Button actionButton = adView.findViewById(R.id.bannerButton);
            actionButton.setText(nativeAd.getCallToAction());
            adView.setMediaView(adView.findViewById(R.id.bannerContent));
            adView.setCallToActionView(actionButton);
            adView.setNativeAd(nativeAd);

            // removeAllViews keeps a recreated view from holding more than one ad.
            banner.removeAllViews();
            banner.addView(adView);
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }

        AccessItemAdapter adapter = new AccessItemAdapter();
        adapter.addItems(AccessItems.getItems(getContext()));

        RecyclerView itemView = root.findViewById(R.id.contentItemsView);
        itemView.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after the user returns from the settings page or the permission dialog, so a
        // grant made there closes this screen at once; without permission the screen stays.
        // POP_BACK is set before popFragment so the pop uses that mode.
        if (CleanerUtils.hasStoragePermission(getContext())) {
            setPopMode(PopMode.POP_BACK);
            viewModel.setCount(1);
            popFragment();
        }
    }
}
