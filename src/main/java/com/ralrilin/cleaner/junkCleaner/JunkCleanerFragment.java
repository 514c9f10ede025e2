/*
 * Runs a junk-cleaning screen with five junk categories, scanning and cleaning them through
 * background executors inherited from FragmentWrapper. onCreateView builds the categories once,
 * attaches size callbacks to them, sets up the list and the deep-clean prompt, and then either
 * scans at once or first shows the storage access screen. A scan resets the counters, shows every
 * category disabled, fetches installed apps while echoing scanned paths, lets each category scan,
 * and finally enables only the non-empty categories. clean() cleans each category in order and
 * then opens the intermediate screen with the checked and cleaned byte totals. The three counters
 * are shared by the category callbacks, which can fire off the UI thread, so label updates are
 * posted to the UI thread.
 */
package com.ralrilin.cleaner.junkCleaner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ViewModels.ResultCodes;
import com.ralrilin.cleaner.ViewModels.SharedExitViewModel;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.allowAccess.AllowAccessFragmentData;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.fragmentWrapper.FragmentExecutor;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.fragmentWrapper.IntermediateFragmentData;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.main.reminder.INotificationData;
import com.ralrilin.cleaner.main.reminder.NotificationData;
import com.ralrilin.cleaner.main.reminder.NotificationType;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fills the inherited adapter, list, loading, empty and clean-button fields, and supplies the scan
 * and clean executors that the base class starts.
 */
public class JunkCleanerFragment extends FragmentWrapper<JunkAdapter> {

    private Button deepCleanButton;
    private View deepCleanView;

    private TextView junkSizeLabel;
    private TextView junkMeasuresLabel;

    /**
     * Sum of the total sizes of all categories, kept up to date by adding the change that each
     * category reports.
     */
    private volatile AtomicLong junkSize = new AtomicLong(0);
    /**
     * Sum of the checked sizes of all categories, which is the amount a clean is expected to free
     * and the amount passed to the intermediate screen.
     */
    private volatile AtomicLong cleanupJunkSize = new AtomicLong(0);
    /**
     * Bytes actually freed. Each cleaned callback adds its reported change to it.
     */
    private volatile AtomicLong cleanedSize = new AtomicLong(0);
    /**
     * Lives as long as the fragment, not the view, so the categories and their scan results
     * survive view recreation.
     */
    private List<Junk> junks = new ArrayList<>();

    /**
     * Stops onCreateView from adding the five categories a second time when the view is created
     * again for the same fragment instance.
     */
    private boolean isJunksAssigned = false;

    private TextView scanningProcessText;

    /**
     * Back presses are ignored while a clean runs. Before leaving is allowed, checked junk above
     * zero bytes opens the exit modal instead. A RESULT_CANCELED code on the shared model later
     * sets canLeave and calls popBack again, which then reaches super.popBack.
     */
    @Override
    public void popBack() {
        if (!isCleaningInProcess()) {
            if(!isCanLeave() && cleanupJunkSize.get() > 0){
                showOopsExitModal(new OopsExitModalData(getString(R.string.oopsJunkCleanerMsg),
                        getString(R.string.oopsJunkCleanerButtonOk),
                        getString(R.string.oopsExitModalButtonCancel),
                        1));
            }else{
                super.popBack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.junk_cleaner_fragment_view, container, false);

        // Routes back navigation through the exit-modal check until a clean finishes or the user
        // cancels.
        setCanLeave(false);
        view.findViewById(R.id.backButton).setOnClickListener((v) -> popBack());

        tvCleanButton = view.findViewById(R.id.cleanText);
        lavCleanButton = view.findViewById(R.id.animIcon);
        junkSizeLabel = view.findViewById(R.id.junkSizeTitleLabel);
        junkMeasuresLabel = view.findViewById(R.id.junkMeasureTitleLabel);

        // Shows a zero size in formatted units until the first size callback arrives.
        FormattedSize size = Utils.convertHumanReadableBytes(0);
        junkSizeLabel.setText(String.format(Locale.US, "%.2f", size.size));
        junkMeasuresLabel.setText(size.unit);

        if(!isJunksAssigned) {
            junks.add(new Junks.CacheJunk(getActivity(),
                                            R.drawable.clean_cache_icon,
                                            getString(R.string.cleanCacheBlockText)));
            junks.add(new Junks.MemoryJunk(getActivity(),
                                            R.drawable.clean_memory_icon,
                                            getString(R.string.cleanMemoryBlockText)));
            junks.add(new Junks.ADJunk(getActivity(),
                                            R.drawable.clean_ad_icon,
                                            getString(R.string.cleanADBlockText)));
            junks.add(new Junks.OldAPKJunk(   getActivity(),
                                            R.drawable.clean_old_apk_icon,
                                            getString(R.string.cleanOldAPKText)));
            junks.add(new Junks.MoreJunk(getActivity(),
                                        R.drawable.clean_more_icon,
                                        getString(R.string.cleanMoreText)));

            isJunksAssigned = true;
        }

        // Callbacks are attached on every view creation. They always write into the same
        // fragment-level counters.
        for (Junk junk : junks) {
            prepareJunk(junk);
        }
        // Setup adapter
        elementsAdapter = new JunkAdapter(getContext());
        // Setup views
        elementsList = view.findViewById(R.id.junksList);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;

        elementsEmptyView = view.findViewById(R.id.junksEmptyView);
        loadingView = view.findViewById(R.id.junksLoadingBar);

        // Both branches tint the indeterminate spinner lightAccent2. Older APIs need the
        // DrawableCompat wrap and unwrap, while newer ones take a color filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = ((ProgressBar) loadingView).getIndeterminateDrawable();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(),
                                                                    R.color.lightAccent2));
            ((ProgressBar) loadingView).setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            ((ProgressBar) loadingView).getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(getContext(), R.color.lightAccent2),
                                    PorterDuff.Mode.SRC_IN);
        }

        cleanButton = view.findViewById(R.id.cleanButton);
        // The click listener is on the text view, not on cleanButton.
        tvCleanButton.setOnClickListener((v) -> clean());
        tvCleanButton.setText(getString(R.string.junkCleanerBoostTitle));

        // Deep clean button
        deepCleanView = view.findViewById(R.id.allow_deep_clean_perm);

        TextView tvPermTitle = view.findViewById(R.id.tvPermTitle);
        tvPermTitle.setText(R.string.deepCleanTitle);
        TextView tvPermDesc = view.findViewById(R.id.tvPermDescription);
        tvPermDesc.setText(R.string.deepCleanDescription);
        ImageView ivIcon = view.findViewById(R.id.ivPermIcon);
        ivIcon.setImageResource(R.drawable.junk_cleaner_icon);
        ImageViewCompat.setImageTintList(ivIcon,
                ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        R.color.lightBackgroundColor1)));
        deepCleanButton = view.findViewById(R.id.allowPermButton);
        deepCleanButton.setText(R.string.deepCleanButton);
        deepCleanButton.setOnClickListener((v) -> requestStatPerm());
        deepCleanView.setClickable(true);
        deepCleanView.setOnClickListener((v) -> requestStatPerm());

        scanningProcessText = view.findViewById(R.id.scanningProcessText);

        // The model is scoped to the activity, so codes posted elsewhere in the activity reach
        // this fragment. Binding the observers to the view lifecycle drops them when the view is
        // destroyed.
        SharedExitViewModel model = ViewModelProviders.of(getActivity()).get(SharedExitViewModel.class);
        model.getResultCode().observe(getViewLifecycleOwner(), (Integer event) -> {
            if (event != null){
                // OK starts a clean only while cleanButton is enabled, so a code that arrives
                // while the button is disabled is ignored.
                if(event == ResultCodes.RESULT_OK.ordinal() && cleanButton.isEnabled()) {
                    clean();
                }else if (event == ResultCodes.RESULT_CANCELED.ordinal()){
                    setCanLeave(true);
                    popBack();
                }
            }
        });
        // Value 1 on the allow-access channel starts the scan that was held back for the missing
        // write permission.
        model.getAllowAccess().observe(getViewLifecycleOwner(), (Integer event) -> {
            if (event != null) {
                if (event == 1) {
                    scan();
                    onLoaded();
                }
            }
        });


        // The scan runs only with external storage write permission. Otherwise it waits for the
        // allow-access event above.
        if(!Utils.hasExtStorageWritePermission(getContext())) {
            showAllowAccessFragment(new AllowAccessFragmentData(getString(R.string.allowAccessHeaderBackTitle),
                    R.drawable.allow_access_icon,
                    getString(R.string.allowAccessHeaderComment),
                    true,
                    getString(R.string.allowAccessPanelTitle),
                    getString(R.string.allowAccessActionBtnTitle)));
        } else {
            scan();
            onLoaded();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The deep-clean prompt appears only on API 26+ when usage-stats permission is missing.
        // Rechecking on every resume hides it after the user grants the permission in settings.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Utils.hasStatsPermissions(getContext()))) {
            deepCleanView.setVisibility(View.VISIBLE);
        } else {
            deepCleanView.setVisibility(View.GONE);
        }
    }

    @Override
    protected AdPlacement adMobUnitID() { return AdPlacement.JUNK_CLEANER; }

    @Override
    protected AdPlacement adMobNativeUnitID() { return AdPlacement.JUNK_CLEANER_NATIVE; }

    @Override
    protected INotificationData getNotificationDataInterface() {
        return getStaticNotificationDataInterface();
    }

    /**
     * Static so notification data can be built without a fragment instance. The returned factory
     * creates a NotificationData whose check() always returns null.
     */
    public static INotificationData getStaticNotificationDataInterface() {
        return context -> {
            return new NotificationData(NotificationType.JUNK_CLEANER,
                                        context.getResources().getDrawable(R.drawable.junk_cleaner_icon),
                                        context.getString(R.string.junkCleanNotificationTicker),
                                        "",
                                        context.getString(R.string.junkCleanNotificationButton)) {
                @Override
                public String check() {
                    return null;
                }
            };
        };
    }

    @Override
    public String getBoostTitle(Context context) { return context.getString(R.string.junkCleanerBoostTitle); }

    @Override
    protected void onRuntimeModeSet(String mode) { }

    @Override
    public void onDestroy() {
        // Each category is destroyed before the base fragment tears down.
        for(Junk junk : junks) {
            junk.destroy();
        }
        super.onDestroy();
    }

    /**
     * Total and checked callbacks pass an old and a new value, and adding new minus old keeps each
     * counter equal to the sum over categories. Example: cache goes 0→3000 and memory goes 0→500,
     * giving junkSize 3500; cache then drops 3000→1000, giving 1500. The cleaned callback's second
     * argument is added as is.
     */
    private void prepareJunk(Junk junk) {
        junk.setOnTotalSizeChanged((oldValue, newValue) -> {
            junkSize.set(junkSize.get() + (newValue - oldValue));
            FormattedSize size = Utils.convertHumanReadableBytes(junkSize.get());
            // Size callbacks may arrive on the scanning thread, so label writes are posted to the
            // UI thread.
            runOnUiThread(() -> {
                junkSizeLabel.setText(String.format(Locale.US, "%.2f", size.size));
                junkMeasuresLabel.setText(size.unit);
            });
        });
        junk.setOnCheckedElementsSizeChanged((oldValue, newValue) -> {
            cleanupJunkSize.set(cleanupJunkSize.get() + (newValue - oldValue));
        });
        junk.setOnCleanedSizeChanged((oldValue, cleanedChangeValue) -> {
            cleanedSize.set(cleanedSize.get() + cleanedChangeValue);
        });
    }

    @Override
    protected void setLoadingLayout() {
        super.setLoadingLayout();
        elementsView.setVisibility(View.VISIBLE);
        // Disabling the deep-clean controls while loading stops the permission dialog from opening
        // mid-scan.
        deepCleanView.setEnabled(false);
        deepCleanButton.setEnabled(false);
    }

    @Override
    protected void setWorkingLayout() {
        super.setWorkingLayout();
        deepCleanView.setEnabled(true);
        deepCleanButton.setEnabled(true);
    }

    @Override
    protected void scan() {
        // Assigned to the inherited scanningExecutor, which startScanning() then runs.
        scanningExecutor = new FragmentExecutor(){
            @Override
            protected void onPreExecute() {
                // Counters start from zero on each scan, so totals come only from the sizes
                // reported during this scan.
                junkSize.set(0);
                cleanupJunkSize.set(0);
                cleanedSize.set(0);

                elementsAdapter.clear();
                elementsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onExecute() {
                List<OptimizableElement> installedApps = null;

                List<Junk> freeJunks = new ArrayList<Junk>();
                // Every category is shown disabled and non-expandable while it scans. The list
                // reaches the adapter on the UI thread unless the scan was interrupted.
                for(int i = 0; i < junks.size(); i++) {
                    junks.get(i).show();
                    junks.get(i).setEnabled(false);
                    junks.get(i).setExpandable(false);
                    freeJunks.add(junks.get(i));
                    if(isInterrupted()) break;
                }
                if(!isInterrupted()) {
                    runOnUiThread(() -> {
                            elementsAdapter.setItems(freeJunks);
                            elementsAdapter.notifyDataSetChanged();
                    });
                }
                runOnUiThread(()->{showScanninProcessTxt();});
                // The second argument to getInstalledApps is false only on API 26+ without
                // usage-stats permission, and true otherwise. Every path the lookup reports is
                // shown in the scanning text.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(Utils.hasStatsPermissions(getActivity().getBaseContext())) {
                        installedApps = Utils.getInstalledApps(getActivity().getBaseContext(),
                                true,
                                (path) -> changeScanningProcessTxt(path));
                    } else {
                        installedApps = Utils.getInstalledApps(getActivity().getBaseContext(),
                                false,
                                (path) -> changeScanningProcessTxt(path));
                    }
                } else {
                    installedApps = Utils.getInstalledApps(getActivity().getBaseContext(),
                            true,
                            (path) -> changeScanningProcessTxt(path));
                }
                runOnUiThread(()->{hideScanninProcessTxt();});
                // Each category scans against the same app list, and the loop stops at the first
                // interruption it sees.
                if(!isInterrupted()) {
                    for (Junk junkEntry : junks) {
                        if(isInterrupted()) break;
                        junkEntry.scan(installedApps);
                    }
                }
            }

            @Override
            public void onExecutionFinished() {
                List<Junk> realJunks = new ArrayList<Junk>();
                // Categories that found zero bytes are unchecked, so they add nothing to the
                // cleanup total. The rest become expandable and enabled before the working layout
                // returns.
                for(int i = 0; i < junks.size(); i++) {
                    if(junks.get(i).getSize() == 0) {
                        junks.get(i).setChecked(false);
                    }else{
                        junks.get(i).setExpandable(true);
                        junks.get(i).setEnabled(true);
                    }
                }

                elementsAdapter.notifyDataSetChanged();

                setWorkingLayout();
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {
        // The clean time is recorded for reminders and an analytics event is sent before the
        // cleaning executor starts.
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.JUNK_CLEANER);

        YandexMetrica.reportEvent("Clean_Group",  "{\"Junk_Cleaner_Clean\":\"Clicked\"}");

        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                // Categories are cleaned in list order. An interruption sets canLeave to false and
                // stops the remaining categories.
                for (Junk junkEntry : junks) {
                    junkEntry.clean();
                    if (isInterrupted()) {
                        setCanLeave(false);
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Sets canLeave to true, then passes cleanupJunkSize as the amount and builds the
                // completion text from cleanedSize in human-readable form.
                setCanLeave(true);
                showIntermediateFragment(new IntermediateFragmentData(
                                                getString(R.string.intermediate_cleaned),
                                                1,
                                                "junk_cleaner.json",
                                                cleanupJunkSize.get(),
                                                adMobUnitID(),
                                                adMobNativeUnitID(),
                                                R.drawable.trashcan,
                                                new CompletionData(
                                                        R.drawable.junk_cleaner_complete_icon,
                                                        getString(R.string.junkCleanerTitle),
                                                        getString(R.string.junkCleaningCompleteTitle,
                                                                Utils.convertHumanReadableBytes(
                                                                        cleanedSize.get()).toString()),
                                                        true)));
            }
        };

        startCleaning();
    }

    /**
     * Opens the permissions dialog only on API 26+ when usage-stats permission is missing.
     * Otherwise it does nothing.
     */
    private void requestStatPerm() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !Utils.hasStatsPermissions(getContext()))) {
            Utils.showPermissionsDialog(getContext());
        }
    }

    private void showScanninProcessTxt() {
        scanningProcessText.setVisibility(View.VISIBLE);
    }

    private void hideScanninProcessTxt(){
        scanningProcessText.setVisibility(View.GONE);
    }

    /**
     * Called from the worker thread through the getInstalledApps callback, so the text change is
     * posted to the UI thread.
     */
    private void changeScanningProcessTxt(String path){
        runOnUiThread(()->{scanningProcessText.setText(path);});
    }

    @Override
    protected boolean canShowInterstitial() {
        // This screen never shows an interstitial.
        return false;
    }
}
