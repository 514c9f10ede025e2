/*
 * Scans the running apps and the device temperature, shows them, and on demand records a lower
 * target temperature with a timestamp, then opens a completion screen. startScan runs a background
 * task that reads getCurrentTemperature into the temperature field, fills the adapter from
 * CleanerUtils.getRunningApps, and then posts label updates to the UI thread. onImmediateStart
 * derives the target from that field and saves it with the time in a private preferences file. For
 * five minutes after that, getCurrentTemperature returns the stored target instead of the battery
 * reading. The static createReminder and getCoolingInfo use the same reading and the 50-degree
 * mark, and produce nothing when no apps are running or the temperature is below that mark.
 */
package com.ralrilin.cleaner.cpucooler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.CleanRequest;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.list.MiniElementAdapter;
import com.ralrilin.cleaner.main.reminder.ReminderActionType;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.main.reminder.ReminderItemFactory;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.viewmodel.ActivityResult;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;
import com.yandex.metrica.YandexMetrica;

import java.util.Locale;

public class CpuCoolerFragment extends BaseCleanFragment<MiniElementAdapter> implements ItemListener {

    /**
     * Window after a cooling during which the stored target is reported instead of the battery
     * reading; 5 * 60000 = 300000 ms.
     */
    private static final long LAST_COOLING_TIME = 5 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * Degrees Celsius at and above which reminder labels and cooling info are produced, and at
     * which the description switches from normal to high.
     */
    private static final int HIGH_TEMPERATURE_MARK = 50;
    private LinearLayout mainContent;
    private LottieAnimationView secondAnimation;
    private TextView temperatureLabel;
    /**
     * Whole degrees from the last scan; it stays 0 until the scan task sets it, and
     * onImmediateStart turns that 0 into its 37 fallback.
     */
    private int temperature = 0;
    private TextView descriptionLabel;
    private TextView elementsSizeLabel;

    /**
     * Returns the epoch-millis stamp written by saveCoolingTime, or 0 if none is stored, which
     * puts any current time outside the five-minute window.
     */
    private static long getLastCoolingTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("procleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE);
        return prefs.getLong("lastCoolingTime", 0);
    }

    private static int getCurrentTemperature(Context context) {
        long lastCoolingTime = getLastCoolingTime(context);
        // Inside the window the stored target is returned, e.g. cooled at time t and asked at t +
        // 4 min, so the reading stays at the cooled value until the window ends.
        if (lastCoolingTime + LAST_COOLING_TIME > System.currentTimeMillis()) {
            return getLastCooledTemperature(context);
        } else {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just
            // returns its last intent; EXTRA_TEMPERATURE is in tenths of a degree, so 352 becomes
            // 35 by integer division, a missing extra gives 0 and a missing intent gives 20.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10 : 20;
        }
    }

    /**
     * Target stored by saveCoolingTime, 0 if absent; it is read only inside the window that a
     * saved stamp opens, and both values are written together.
     */
    private static int getLastCooledTemperature(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("procleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE);
        return prefs.getInt("lastCooledCPUTemperature", 0);
    }

    /**
     * The factory's ReminderItem recomputes its label on every getLabel call from the current
     * temperature and the number of running apps.
     */
    public static ReminderItemFactory createReminder() {
        return context -> new ReminderItem(
                ReminderActionType.CPU_COOLER,
                context.getResources().getDrawable(R.drawable.thermo_icon),
                context.getString(R.string.cpuCoolerNotificationTitle),
                "", context.getString(R.string.cpuCoolerNotificationButton)) {
            @Override
            public String getLabel() {
                long temperature = getCurrentTemperature(context);
                long itemCount = 0;
                for (ListItem item : CleanerUtils.getRunningApps(context)) {
                    itemCount++;
                }
                // A null label is returned when nothing is running or the reading is under 50;
                // otherwise, e.g. 12 apps at 52 degrees, both numbers are formatted into the
                // ticker string.
                if (itemCount == 0 || temperature < HIGH_TEMPERATURE_MARK) {
                    return null;
                }
                return context.getString(R.string.cpuCoolerNotificationTicker, itemCount, temperature);
            }
        };
    }

    /**
     * Unlike the reminder label, apps are counted only when all-files access is held on Android R
     * and later, or WRITE_EXTERNAL_STORAGE is granted on M and later; below M the count stays 0,
     * so the result is null.
     */
    public static CoolingInfo getCoolingInfo(Context context) {
        long temperature = getCurrentTemperature(context);
        long itemCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && CleanerUtils.hasAllFilesAccess()) {
            for (ListItem item : CleanerUtils.getRunningApps(context)) {
                itemCount++;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            for (ListItem item : CleanerUtils.getRunningApps(context)) {
                itemCount++;
            }
        }

        // A non-null result therefore has at least 1 app and a temperature of at least 50.
        if (itemCount == 0 || temperature < HIGH_TEMPERATURE_MARK) {
            return null;
        }

        return new CoolingInfo(itemCount, temperature);
    }

    @Override
    protected ReminderItemFactory getReminder() {
        return createReminder();
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.CPU_COOLER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.CPU_COOLER;
    }

    @Override
    public void onItemClicked(ListItem item) {

    }

    @Override
    public void onItemCheckChanged(ListItem item, boolean checked) {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cpu_cooler_fragment, container, false);
        // Cleared so that leaving before a cleaning finishes or is cancelled shows the exit dialog
        // in popFragment.
        setCancelRequested(false);

        titleView = view.findViewById(R.id.cleanText);

        animationView = view.findViewById(R.id.animIcon);

        View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClicked);

        secondAnimation = view.findViewById(R.id.animIcon2);
        mainContent = view.findViewById(R.id.llMainContent);

        temperatureLabel = view.findViewById(R.id.temperatureLabel);
        // Labels start at 0 and are replaced by updateLabels when the scan finishes.
        temperatureLabel.setText(String.format(Locale.US, "%d", 0));

        descriptionLabel = view.findViewById(R.id.descriptionLabel);
        descriptionLabel.setText(describeTemperature(0));

        adapter = new MiniElementAdapter(this);

        recyclerView = view.findViewById(R.id.elementsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        resultsView = view.findViewById(R.id.elementsView);

        elementsSizeLabel = view.findViewById(R.id.elementsSizeLabel);
        elementsSizeLabel.setText("0");

        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);

        actionButton = view.findViewById(R.id.cleanButton);

        titleView.setOnClickListener(this::onCleanClicked);

        // The view model is scoped to the activity, so its result code is shared with anything
        // else using that activity's ProgressViewModel; observing with the view lifecycle owner
        // stops delivery once this view is destroyed.
        ProgressViewModel viewModel = ViewModelProviders.of(getActivity()).get(ProgressViewModel.class);
        viewModel.getResultCode().observe(getViewLifecycleOwner(), this::onCleaningResult);

        startScan();

        handleRuntimeMode();
        return view;
    }


    private void onBackClicked(View view) {
        popFragment();
    }

    /**
     * Bands: below 50 is normal, 50 to 59 is high, and 60 and above is extreme; e.g. 35 reads
     * normal and 62 reads extreme.
     */
    private String describeTemperature(int temperature) {
        if (temperature < HIGH_TEMPERATURE_MARK) {
            return getString(R.string.temperatureNormal);
        } else if (temperature < 60) {
            return getString(R.string.temperatureHigh);
        } else {
            return getString(R.string.temperatureExtremal);
        }
    }

    private void onCleanClicked(View view) {
        onImmediateStart();
    }

    /**
     * RESULT_OK starts cleaning only while the action button is enabled; RESULT_CANCELED sets the
     * cancel flag first, so the popFragment that follows closes the screen instead of showing the
     * exit dialog; null and other codes are ignored.
     */
    private void onCleaningResult(Integer res) {
        if (res != null) {
            if (res == ActivityResult.RESULT_OK.ordinal()) {
                if (actionButton.isEnabled()) {
                    onImmediateStart();
                }
            } else if (res == ActivityResult.RESULT_CANCELED.ordinal()) {
                setCancelRequested(true);

                popFragment();
            }
        }
    }

    @Override
    protected void onImmediateStart() {
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.CPU_COOLER);
        YandexMetrica.reportEvent("Clean_Group", "{\"CPU_Cooler_Clean\":\"Clicked\"}");
        // The target is 70% of the scanned temperature rounded up, e.g. 50 gives ceil(35.0) = 35.
        // A result under 25 keeps the current temperature if that is above 25 (30 gives 21, so 30
        // is kept); otherwise it becomes 37, which also covers the 0 left by an unfinished scan.
        int targetTemp = (int) Math.ceil(temperature - temperature * 0.3);
        if (targetTemp < 25) {
            if (temperature > 25) {
                targetTemp = temperature;
            } else {
                targetTemp = 37;
            }
        }

        // Copied to an effectively final local so the anonymous task can capture it.
        final int finalTargetTemp = targetTemp;
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // The stamp is taken inside execute, so the five-minute window starts when the
                // save runs, not when the button was pressed.
                saveCoolingTime(getContext(), System.currentTimeMillis(), finalTargetTemp);
            }

            @Override
            public void onPostExecute() {
                // The cancel flag is set before the completion screen is shown, so a later
                // popFragment pops directly without the exit dialog.
                setCancelRequested(true);
                showCompletionFragment(new CleanRequest(getString(R.string.intermediate_cooling_desc),
                        getString(R.string.intermediate_cooled_desc),
                        2,
                        "cpu_cooler.json",
                        finalTargetTemp,
                        false,
                        getInterstitialPlacement(),
                        getNativePlacement(),
                        R.drawable.cpu_cooler_complete_icon,
                        new CompletionData(R.drawable.cpu_cooler_complete_icon,
                                getString(R.string.cpuCoolerTitle),
                                String.format(Locale.US, "%d", finalTargetTemp),
                                getString(R.string.cpuCoolerMeasureLabel),
                                getString(R.string.cpuCoolerCompleteTitle, describeTemperature(finalTargetTemp)),
                                false)));
            }
        };

        startCleaning();
    }

    private static void saveCoolingTime(Context context, long stamp, int currentTemp) {
        // Remember when cooling happened and the temperature it reached
        SharedPreferences sp = context.getSharedPreferences("procleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.remove("lastCoolingTime");
        editor.remove("lastCooledCPUTemperature");
        editor.putLong("lastCoolingTime", stamp);
        editor.putInt("lastCooledCPUTemperature", currentTemp);
        editor.apply();
    }

    @Override
    public void popFragment() {
        // Back navigation is ignored while cleaning runs; otherwise the exit dialog is shown until
        // a cancel or a completed cleaning has set the cancel flag, after which the base class
        // pops normally.
        if (!getCleaningRunning()) {
            if (!getCancelRequested()) {
                showDialogFragment(new OopsExitModalData(getString(R.string.oopsCPUCoolerMsg),
                        getString(R.string.oopsCPUCoolerButtonOk), getString(R.string.oopsExitModalButtonCancel), 3));
            } else {
                super.popFragment();
            }
        }
    }

    @Override
    protected boolean canShowInterstitial() {
        return false;
    }

    @Override
    protected void runMode(String mode) {
        //do nothing here
    }

    @Override
    public void onItemRemoved(ListItem item) {
        // Both add and remove callbacks reset the label to the adapter's current item count rather
        // than adjusting it by one.
        elementsSizeLabel.setText(String.format(Locale.US, "%s", adapter.getItemCount()));
    }

    @Override
    public void onItemAdded(ListItem item) {
        elementsSizeLabel.setText(String.format(Locale.US, "%s", adapter.getItemCount()));
    }

    /**
     * The adapter is cleared in onPreExecute before execute fills it; the temperature field is
     * written inside execute and read later by updateLabels and onImmediateStart.
     */
    protected void startScan() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                temperature = getCurrentTemperature(getContext());
                for (ListItem item : CleanerUtils.getRunningApps(getContext())) {
                    adapter.addItem(item);
                    // The interrupt check comes after addItem, so the item in hand when
                    // interruption happens is still added before the loop stops.
                    if (isInterrupted()) {
                        break;
                    }
                }
                // Label views are touched only through runOnUi, after all items are added or the
                // loop has been interrupted.
                CpuCoolerFragment.this.runOnUi(CpuCoolerFragment.this::updateLabels);
            }

            @Override
            public void onPreExecute() {
                adapter.clear();
            }
        };
        startScanning();
    }

    private void updateLabels() {
        temperatureLabel.setText(String.format(Locale.US, "%d", temperature));
        descriptionLabel.setText(describeTemperature(temperature));
    }

    /**
     * Result of getCoolingInfo, built only with a positive app count and a temperature of at least
     * 50.
     */
    public static class CoolingInfo {

        public long itemCount;

        public long temperature;

        public CoolingInfo(long itemCount, long temperature) {
            this.itemCount = itemCount;
            this.temperature = temperature;
        }
    }
}
