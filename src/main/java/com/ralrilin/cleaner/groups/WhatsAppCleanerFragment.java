/*
 * Builds a cleaning screen out of seven CleanGroup instances, each with its own icon and title,
 * that are scanned in the background when the view is created and cleaned together after the user
 * confirms a warning dialog. The same groups list feeds the adapter, the scan task, the clean task
 * and the release loop in onDestroy, so its order is the order of scanning and cleaning. Groups
 * report scan progress through one shared listener that switches between the progress view and the
 * results list. Cleaning adds up each group's total size and shows the sum in a completion modal.
 */
package com.ralrilin.cleaner.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.appcompat.content.res.AppCompatResources;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.SizeInfo;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class WhatsAppCleanerFragment extends BaseCleanFragment<GroupAdapter> {
    /**
     * Cleared and refilled on every onCreateView, then iterated by the scan task, the clean task
     * and onDestroy, which releases each entry.
     */
    private List<CleanGroup> groups = new ArrayList<CleanGroup>();

    /**
     * Bound to the back button; pops the top fragment back-stack entry.
     */
    private void goBack(View view) {
        getFragmentManager().popBackStack();
    }

    /**
     * Only the positive button reaches onImmediateStart; the negative button, or cancelling the
     * dialog with back, leaves the files untouched.
     */
    private void showCleanWarning(View view) {
        AlertDialog alert = new AlertDialog.Builder(getContext())
                .setTitle(R.string.whatsAppCleanerWarningTitle)
                .setMessage(R.string.whatsAppCleanerWarningMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.whatsAppCleanerWarningButtonOK, (dialog, id) -> onWarningConfirmed(dialog, id))
                .setNegativeButton(R.string.whatsAppCleanerWarningButtonNO, (dialog, id) -> dialog.dismiss())
                .create();

        alert.show();
    }

    private void onWarningConfirmed(DialogInterface dialog, int id) {
        onImmediateStart();
    }

    /**
     * Wraps the per-group scan in a BackgroundTask held in the inherited scanExecutor, then hands
     * it to startScanning. The loop checks for interruption only after a group's scan returns, so
     * it stops before the next group rather than inside the current one.
     */
    protected void scanGroups() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                for (CleanGroup group : WhatsAppCleanerFragment.this.groups) {
                    group.scan();

                    if (this.isInterrupted()) {
                        break;
                    }
                }
            }
        };

        startScanning();
    }

    /**
     * Shared by every group built in onCreateView. Both callbacks send their view changes through
     * runOnUi; onStop also calls notifyDataSetChanged so the list redraws with the scanned
     * results.
     */
    private final ScanListener progressListener = new ScanListener() {
        private void showProgress() {
            WhatsAppCleanerFragment.this.resultsView.setVisibility(View.GONE);
            WhatsAppCleanerFragment.this.progressView.setVisibility(View.VISIBLE);
        }

        private void showResultsList() {
            WhatsAppCleanerFragment.this.progressView.setVisibility(View.GONE);
            WhatsAppCleanerFragment.this.resultsView.setVisibility(View.VISIBLE);

            WhatsAppCleanerFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        public void onStart() {
            runOnUi(this::showProgress);
        }

        @Override
        public void onStop() {
            runOnUi(this::showResultsList);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_cleaner_fragment_view, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(this::goBack);

        // The field outlives the view, so clearing first keeps a recreated view from doubling the
        // groups.
        groups.clear();
        groups.add(new WhatsAppGroups.ImageGroup(
                this, R.drawable.photo_icon,
                getString(R.string.whatsAppCleanerImagesGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.ProfilePhotoGroup(
                this, R.drawable.profile_icon,
                getString(R.string.whatsAppCleanerProfilePicturesGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.VideoGroup(
                this, R.drawable.video_icon,
                getString(R.string.whatsAppCleanerVideosGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.AudioGroup(
                this, R.drawable.audio_icon,
                getString(R.string.whatsAppCleanerAudioGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.VoiceNotesGroup(
                this, R.drawable.microphone_icon,
                getString(R.string.whatsAppCleanerVoiceNotesGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.WallpaperGroup(
                this, R.drawable.brush_icon,
                getString(R.string.whatsAppCleanerWallpapersGroup), progressListener
        ));
        groups.add(new WhatsAppGroups.BackupGroup(
                this, R.drawable.backup_icon,
                getString(R.string.whatsAppCleanerBackupsGroup), progressListener
        ));

        // The adapter gets the same group objects the tasks work on, so scan results show up once
        // onStop calls notifyDataSetChanged.
        adapter = new GroupAdapter(getContext());
        adapter.addGroups(groups);

        recyclerView = view.findViewById(R.id.groupsList);

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        // These inherited fields are set before scanGroups because progressListener reads
        // resultsView, progressView and adapter whenever a group reports.
        resultsView = recyclerView;
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);

        actionButton = view.findViewById(R.id.cleanButton);
        actionButton.setOnClickListener(this::showCleanWarning);

        scanGroups();
        handleRuntimeMode();

        return view;
    }

    /**
     * Every mode value is ignored here.
     */
    @Override
    protected void runMode(String mode) {

    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.WHATSAPP_CLEANER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.WHATSAPP_CLEANER;
    }

    /**
     * In this class only the warning dialog's positive button calls this; it builds the clean task
     * in the inherited cleanExecutor and starts it through startCleaning.
     */
    @Override
    protected void onImmediateStart() {
        // A mutable holder the anonymous task can add to and onPostExecute can read once the loop ends.
        AtomicLong cleanedBytes = new AtomicLong(0);
        // Reports the clean-all click as an analytics event before any work starts.
        YandexMetrica.reportEvent("Clean_Group","{\"Whatsapp_Clean_Group\":{\"Whatsapp_All_Clean\":\"Clicked\"}}");

        cleanExecutor = new BackgroundTask() {
            @Override
            public void onExecutionFinished() {
                showResults();
            }

            @Override
            public void execute() {
                for (CleanGroup group : WhatsAppCleanerFragment.this.groups) {
                    // The size is added before clean runs. Example: with groups of 10 MB and 4 MB
                    // and an interruption during the first clean, the loop breaks after that group
                    // and the total is 10 MB.
                    cleanedBytes.set(cleanedBytes.get() + group.getTotalSize());
                    group.clean();

                    if (this.isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Runs after execute and turns the running byte total into a size and unit for the
                // completion modal.
                FormattedSize size = CleanerUtils.formatBytes(cleanedBytes.get());
                WhatsAppCleanerFragment.this.showCompletionModal(
                        new SizeInfo(
                                getString(R.string.whatsAppCleanerCompleteTitle), size.size, size.unit
                        )
                );
            }
        };

        startCleaning();
    }

    @Override
    public void onDestroy() {
        // Releases each group before the base class tears down.
        for (CleanGroup group : groups) {
            group.release();
        }

        super.onDestroy();
    }
}
