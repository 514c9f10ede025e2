/*
 * Lists running apps that have not been stamped as cleaned recently and lets the user mark the
 * checked ones as cleaned. onCreateView wires the views and calls startCheckTask, whose background
 * task fills the LinearElementAdapter; adapter callbacks then refresh the count and button text on
 * the UI thread. Tapping the title runs onImmediateStart, which writes each checked app's time
 * into the preferences file that getLastCleanTime reads, then opens the completion screen.
 * popFragment and the activity-result observer share the base class's cancel flag to decide
 * whether leaving needs a confirmation dialog.
 */
package com.ralrilin.cleaner.batterysaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.CleanRequest;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.LinearElementAdapter;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.viewmodel.ActivityResult;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;
import java.util.Locale;

public class BatterySaverFragment extends BaseCleanFragment<LinearElementAdapter> implements ItemListener {

    /**
     * Shows how many apps are listed; onCreateView sets it to "0" before the scan adds any.
     */
    private TextView countView;

    /**
     * Reads the time saveCleanTime stored for an app, from the same preferences file. A package
     * that was never stamped reads 0, so the check in startCheckTask lists it once the clock is
     * past 300000 ms.
     */
    private long getLastCleanTime(Context context, String packageName) {
        SharedPreferences sp = context.getSharedPreferences("procleaner.battery_saver.cleared_elements", Context.MODE_PRIVATE);
        return sp.getLong(packageName, 0);
    }

    private void onBackClicked(View view) {
        popFragment();
    }

    private void onCleanClicked(View view) {
        onImmediateStart();
    }

    /**
     * The result is an Integer compared with enum ordinals, so the null check keeps those
     * comparisons from unboxing null. RESULT_OK restarts cleaning only while the action button is
     * enabled, and showResults turns the button off for an empty list. RESULT_CANCELED sets the
     * cancel flag first, so popFragment leaves without the exit dialog.
     */
    private void onResultReceived(Integer activityResult) {
        if (activityResult == null) {
            return;
        }
        if (activityResult == ActivityResult.RESULT_OK.ordinal()) {
            if (actionButton.isEnabled()) {
                onImmediateStart();
            }
        } else if (activityResult == ActivityResult.RESULT_CANCELED.ordinal()) {
            setCancelRequested(true);
            popFragment();
        }
    }

    /**
     * Writes the adapter's item count as a plain number; Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    private void updateCountText() {
        countView.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    private void updateCleanButtonText() {
        // Fills the checked count into the button string; onCreateView starts it at 0 before any
        // item is checked.
        titleView.setText(String.format(Locale.US, getString(R.string.batterySaverButtonText_1), adapter.getCheckedCount()));
    }

    private void updateItemCount() {
        countView.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    @Override
    public void onItemClicked(ListItem item) {
    }

    @Override
    public void popFragment() {
        // While cleaning runs, back does nothing. Otherwise, leaving with checked items and no
        // cancel flag shows the exit dialog and stays put. The flag, set by a cancelled result or
        // after cleaning, lets the fragment leave directly.
        if (!getCleaningRunning()) {
            if (!getCancelRequested() && (adapter != null) && (adapter.getCheckedCount() > 0)) {
                showDialogFragment(new OopsExitModalData(getString(R.string.oopsBattarySaverMsg),
                        getString(R.string.oopsBattarySaverButtonOk),
                        getString(R.string.oopsExitModalButtonCancel), 4));
                return;
            }
            super.popFragment();
        }
    }

    @Override
    protected void showResults() {
        // After the base class shows results, an empty list disables both the button and the
        // title, which carries the clean click, and pauses the animation.
        super.showResults();
        if (adapter.getItemCount() == 0) {
            actionButton.setEnabled(false);
            titleView.setEnabled(false);
            animationView.pauseAnimation();
        }
    }

    @Override
    public void onItemCheckChanged(ListItem item, boolean isChecked) {
        // Callbacks can arrive from the scan's background task, so view updates are posted to the
        // UI thread.
        runOnUi(() -> updateCleanButtonText());
    }

    @Override
    public void onItemRemoved(ListItem item) {
        runOnUi(() -> updateItemCount());
    }

    @Override
    public void onItemAdded(ListItem item) {
        runOnUi(() -> updateCountText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.battery_saver_fragment_view, container, false);
        // Clears the cancel flag, so a new view asks for confirmation again before leaving with
        // checked items.
        setCancelRequested(false);
        titleView = view.findViewById(R.id.cleanText);
        animationView = view.findViewById(R.id.animIcon);
        view.findViewById(R.id.backButton).setOnClickListener(view1 -> onBackClicked(view1));

        countView = view.findViewById(R.id.batterySaverSize);
        countView.setText("0");

        // The adapter reports checks, additions and removals back to this fragment through
        // ItemListener.
        adapter = new LinearElementAdapter(this, Arrays.asList(0, 1));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView = view.findViewById(R.id.elementsCollection);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each row gets a 4-pixel gap above it.
                outRect.top = 4;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        resultsView = recyclerView;
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);
        actionButton = view.findViewById(R.id.cleanButton);
        // The title text, not the action button, carries the click that starts cleaning.
        titleView.setOnClickListener(view12 -> onCleanClicked(view12));
        titleView.setText(getString(R.string.batterySaverButtonText_1, 0));

        // The view model is scoped to the activity, so it receives result codes the activity
        // posts. Observing with the view's lifecycle drops the observer when the view is
        // destroyed.
        ViewModelProviders.of(getActivity()).get(ProgressViewModel.class).getResultCode().observe(getViewLifecycleOwner(), activityResult -> onResultReceived(activityResult));

        startCheckTask();
        handleRuntimeMode();
        return view;
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.BATTERY_SAVER_NATIVE;
    }

    protected void startCheckTask() {
        // The scan checks isInterrupted after each app, so a stop takes effect between apps; an
        // app already checked is still added.
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                long currentTime = System.currentTimeMillis();
                for (ListItem item : CleanerUtils.getRunningApps(getContext())) {
                    // only apps not cleaned within the last five minutes are listed
                    if (getLastCleanTime(getContext(), item.sizeLabel) + 300000L < currentTime) {
                        adapter.addItem(item);
                    }
                    if (isInterrupted())
                        break;
                }
            }
        };
        startScanning();
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.BATTERY_SAVER;
    }

    @Override
    protected boolean canShowInterstitial() {
        return false;
    }

    @Override
    protected void runMode(String mode) {

    }

    @Override
    protected void onImmediateStart() {
        // The reminder time and the event are recorded before the task starts, so both happen even
        // if cleaning is interrupted.
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.BATTERY_SAVER);
        YandexMetrica.reportEvent("Clean_Group", "{\"Battery_Saver\":\"Clicked\"}");
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // One timestamp is taken before the loop, so every checked app gets the same time,
                // and the next scan hides them until 300000 ms after it.
                long currentTime = System.currentTimeMillis();
                for (ListItem item : adapter.getCheckedItems()) {
                    saveCleanTime(getContext(), item.sizeLabel, currentTime);
                    if (isInterrupted()) {
                        // On interruption the cancel flag is cleared and the remaining apps keep
                        // their old times.
                        setCancelRequested(false);
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Setting the cancel flag here lets popFragment leave without the exit dialog once
                // cleaning is done.
                setCancelRequested(true);
                showCompletionFragment(new CleanRequest("", "",
                        0, "battery_saver.json", -1, false, getInterstitialPlacement(), getNativePlacement(),
                        R.drawable.battery_saver_complete_icon,
                        new CompletionData(R.drawable.battery_saver_complete_icon,
                                getString(R.string.batterySaverTitle),
                                getString(R.string.batterySaverCompleteTitle))));
            }
        };
        startCleaning();

    }

    private void saveCleanTime(Context context, String packageName, long cleanTime) {

        // Uses the same preferences file name as getLastCleanTime. apply() writes to disk
        // asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "procleaner.battery_saver.cleared_elements", Context.MODE_PRIVATE).edit();
        editor.remove(packageName);
        editor.putLong(packageName, cleanTime);
        editor.apply();
    }
}
