/*
 * Lists running apps the user can stop, lets them check which to kill, kills the checked ones in
 * the background and then opens a completion screen. onCreateView binds the views and the adapter
 * and starts the scan in initRefreshTask, which fills the adapter from
 * CleanerUtils.getRunningApps. The scan skips apps cleared in the last five minutes. Check changes
 * reported by the adapter move the shared clearedBytes total shown in the header. onImmediateStart
 * is reached from a click on the clean text or an OK result in ProgressViewModel; it kills each
 * checked app and stores per-app clear times in SharedPreferences, which the next scan reads back.
 */
package com.ralrilin.cleaner.speedbooster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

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
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.viewmodel.ActivityResult;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;
import com.yandex.metrica.YandexMetrica;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedBoosterFragment
    extends BaseCleanFragment<LinearElementAdapter>
    implements ItemListener {

  // UI elements
  private TextView         titleLabel;  // top label in animation block
  private TextView         measureLabel;  // unit label for the cleared size
  private TextView         sizeLabel;  // label for items count
  // Logical part
  private AtomicLong clearedBytes = new AtomicLong(0);

  /**
   * Formats the reclaimable memory with one decimal and its unit, e.g. a FormattedSize of 1.25
   * with unit GB gives "1.3 GB". Locale.US keeps the decimal separator a dot on every device
   * locale.
   */
  public static String formatClearableSize(Context context) {
    long bytes = CleanerUtils.getReclaimableMemory(context);
    FormattedSize size = CleanerUtils.formatBytes(bytes);
    return String.format(Locale.US, "%.1f %s", size.size, size.unit);
  }

  private void updateCountLabel() {
    sizeLabel.setText(String.format(Locale.US, "%d", adapter.getCheckedCount()));
  }

  /**
   * Adds or subtracts the item's bytes, then reformats the whole total with two decimals and the
   * matching unit, e.g. checking a 300-byte item and then unchecking it returns the total to 0.
   * The total is set back to zero at the start of each scan.
   */
  private void updateClearedSize(boolean add, ListItem item) {
    clearedBytes.set(clearedBytes.get() + (add ? item.sizeBytes : -item.sizeBytes));
    FormattedSize size = CleanerUtils.formatBytes(clearedBytes.get());
    titleLabel.setText(String.format(Locale.US, "%.2f", size.size));
    measureLabel.setText(size.unit);
  }

  /**
   * Same text as updateCountLabel; after a removal it shows the adapter's current checked count.
   */
  private void resetCountLabel() {
    sizeLabel.setText(String.format(Locale.US, "%d", adapter.getCheckedCount()));
  }

  private void onBackClicked(View button) {
    popFragment();
  }

  private void onCleanClicked(View button) {
    onImmediateStart();
  }

  /**
   * OK starts a clean only while the action button is enabled, which showResults turns off when
   * the scan finds nothing. CANCELED sets the cancel flag first, so popFragment leaves without the
   * exit dialog. Null and other codes are ignored.
   */
  private void onResultChanged(Integer resultCode) {
    if (resultCode != null) {
      if (resultCode == ActivityResult.RESULT_OK.ordinal()) {
        if (actionButton.isEnabled()) {
          onImmediateStart();
        }
      } else if (resultCode == ActivityResult.RESULT_CANCELED.ordinal()) {
        setCancelRequested(true);
        popFragment();
      }
    }
  }

  @Override
  public void popFragment() {
    // do not exit while cleaning
    if (!getCleaningRunning()) {
      if (!getCancelRequested()) {
        if (emptyView != null && emptyView.getVisibility() == View.GONE) {
          showDialogFragment(new OopsExitModalData(getString(R.string.oopsSpeedBoosterMsg),
                                               getString(R.string.oopsSpeedBoosterButtonOk),
                                               getString(R.string.oopsExitModalButtonCancel),
                                               2));
          return;
        }
      }

      super.popFragment();
    }
  }

  @Override
  protected boolean canShowInterstitial() {
    // disable
    return false;
  }

  @Override
  protected void showResults() {
    super.showResults();

    // With no running apps both the action button and the clean text are disabled, so neither a
    // click nor an OK result can start a clean on an empty list.
    if (adapter.getItemCount() == 0) {
      // disable clicking on items in empty view
      actionButton.setEnabled(false);
      titleView.setEnabled(false);
      animationView.pauseAnimation();
    }
  }

  @Override
  protected void runMode(String mode) {
  }

  @Override
  public void onItemClicked(ListItem i) {
  }

  @Override
  public void onItemCheckChanged(ListItem i, boolean isChecked) {
    // Posted with runOnUi because it changes views; isChecked decides whether the item's bytes are
    // added or subtracted.
    runOnUi(() -> updateClearedSize(isChecked, i));
  }

  @Override
  public void onItemRemoved(ListItem item) {
    runOnUi(this::resetCountLabel);
  }

  @Override
  public void onItemAdded(ListItem item) {
    runOnUi(this::updateCountLabel);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.speed_booster_fragment_view, container, false);

    // Cleared on each view creation so the exit dialog appears again after an earlier cancel or a
    // finished clean, both of which set the flag.
    setCancelRequested(false);

    View backButton = view.findViewById(R.id.backButton);
    backButton.setOnClickListener(this::onBackClicked);

    titleLabel = view.findViewById(R.id.speedBoosterTitleLabel);
    measureLabel = view.findViewById(R.id.speedMeasureTitleLabel);
    // Set top description text
    TextView headerDescription = view.findViewById(R.id.headerDescription);
    headerDescription.setText(String.format(Locale.US,
                                            getString(R.string.speedBoostFragmentHeaderDesc),
                                            CleanerUtils.formatBytes(CleanerUtils.getTotalMemory(container.getContext().getApplicationContext()))));

    sizeLabel = view.findViewById(R.id.elementsSizeLabel);
    // Set initial label for zero bytes
    sizeLabel.setText(CleanerUtils.formatBytes(0).toString());

    // initialize adapter
    adapter = new LinearElementAdapter(this, 0);

    // initialize recycler view
    recyclerView = view.findViewById(R.id.runningAppsList);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);

    resultsView = view.findViewById(R.id.runningAppsView);
    emptyView = view.findViewById(R.id.elementsEmptyView);
    progressView = view.findViewById(R.id.loadingView);

    titleView = view.findViewById(R.id.cleanText);
    animationView = view.findViewById(R.id.animIcon);
    actionButton = view.findViewById(R.id.cleanButton);

    titleView.setOnClickListener(this::onCleanClicked);

    // Scoped to the activity so results posted elsewhere in it reach this fragment; the view
    // lifecycle owner stops delivery once this view is destroyed.
    ProgressViewModel pvm = ViewModelProviders.of(getActivity())
                              .get(ProgressViewModel.class);
    pvm.getResultCode().observe(getViewLifecycleOwner(), this::onResultChanged);

    // Each view creation rescans, which resets clearedBytes and empties the adapter before
    // refilling it.
    initRefreshTask();
    handleRuntimeMode();

    return view;
  }

  @Override
  protected AdPlacement getNativePlacement() {
    return AdPlacement.SPEED_BOOSTER_NATIVE;
  }

  @Override
  protected AdPlacement getInterstitialPlacement() {
    return AdPlacement.SPEED_BOOSTER;
  }

  /**
   * Returns 0 for an app never cleared, so the five-minute check in the scan always lets it
   * through.
   */
  private long getLastClearedTime(Context context, String element) {
    return context.getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_PRIVATE)
                  .getLong(element, 0);
  }

  /**
   * Keyed by the item's sizeLabel, the same key the scan reads; apply writes to disk
   * asynchronously, so the clean loop is not held up.
   */
  private void saveClearedTime(Context context, String element, long timestap) {
    SharedPreferences prefs = context.getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(element);
    editor.putLong(element, timestap);
    editor.apply();
  }

  @Override
  protected void onImmediateStart() {
    // Records the clean time for the reminder and reports the click before building the task; the
    // checked items are read only inside execute.
    CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.SPEED_BOOSTER);
    YandexMetrica.reportEvent("Clean_Group", "{\"Speed_Boost_Clean\":\"Clicked\"}");

    cleanExecutor = new BackgroundTask() {
      @Override
      public void execute() {
        // One timestamp per run, so every app cleared together stores the same time.
        long timestamp = System.currentTimeMillis();
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ListItem> items = adapter.getCheckedItems();

        for (ListItem item : items) {
          // kill with android api
          am.killBackgroundProcesses(item.sizeLabel);
          // kill with signal
          if (item.tag instanceof Integer && (int)item.tag != 0) {
            // A non-zero Integer tag is used as a process id: it gets SIGKILL, then killProcess,
            // then another killBackgroundProcesses call. Only apps without such a pid get a clear
            // time saved, so only those are hidden from scans for the next five minutes.
            Process.sendSignal((int)item.tag, Process.SIGNAL_KILL);
            Process.killProcess((int)item.tag);
            am.killBackgroundProcesses(item.sizeLabel);
          } else {
            // remember when the element was cleared
            saveClearedTime(getContext().getApplicationContext(), item.sizeLabel, timestamp);
          }
        }
      }

      @Override
      public void onPostExecute() {
        // Setting the cancel flag lets the fragment be popped without the exit dialog once the
        // completion screen takes over; clearedBytes, the total of the checked items, goes into
        // the CleanRequest.
        setCancelRequested(true);
        showCompletionFragment(new CleanRequest("", "",
                                                1, "speed_booster.json", clearedBytes.get(), true,
                                                getInterstitialPlacement(), getNativePlacement(), R.drawable.speed_booster_complete_icon,
                                                new CompletionData(R.drawable.speed_booster_complete_icon,
                                                                   getString(R.string.speedBoosterTitle),
                                                                   getString(R.string.speedBoosterCompleteTitle))));
      }
    };
    startCleaning();
  }

  protected void initRefreshTask() {
    scanExecutor = new BackgroundTask() {
      @Override
      public void execute() {
        long timestamp = System.currentTimeMillis();

        List<ListItem> items = CleanerUtils.getRunningApps(getContext());
        // Both the total and the list are reset, since every scan adds its items anew.
        clearedBytes.set(0);
        adapter.clear();

        for (ListItem item : items) {
          long clearedTime = getLastClearedTime(getContext().getApplicationContext(), item.sizeLabel);
          // skip elements cleared within the last five minutes
          if (clearedTime + 300000L < timestamp) {
            adapter.addItem(item);
          }
          // Checked after each app, so an interrupted scan stops early and leaves the list partly
          // filled.
          if (isInterrupted()) {
            break;
          }
        }
      }
    };

    startScanning();
  }
}
