/*
 * Lists the installed apps returned by Utils.getInstalledApps, each with its last update date,
 * lets the user sort them by name, size or update time, and uninstalls the checked ones. Scanning
 * and cleaning each run in a FragmentExecutor. The cleaning loop runs on that worker, handles one
 * app at a time, and posts the system uninstall request to the UI thread. It then blocks on a
 * semaphore until onActivityResult checks whether the package is gone and releases it.
 * deletingPackage, deletingResult and deletingSemaphore are the state shared by that loop and
 * onActivityResult. The completion modal shows the summed size of the apps that were actually
 * removed.
 */
package com.ralrilin.cleaner.favouriteTools.appManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.fragmentWrapper.CompletionModalData;
import com.ralrilin.cleaner.fragmentWrapper.FragmentExecutor;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.optimizableElements.IOptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AppManagerFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {

    public static final String APP_MANAGER_ACTION_TYPE = "procleaner.APP_MANAGER_ACTION_TYPE";

    private RadioGroup sortingSelector;

    /**
     * Starts with zero permits, so each acquire in the cleaning loop waits for exactly one release
     * from onActivityResult.
     */
    private final Semaphore deletingSemaphore = new Semaphore(0);
    /**
     * The package whose uninstall dialog is open. It is written on the cleaning thread and read in
     * onActivityResult, hence volatile.
     */
    private volatile String deletingPackage = "";
    /**
     * Set to true by onActivityResult when the package can no longer be found. The cleaning loop
     * reads it after acquire and resets it to false.
     */
    private final AtomicBoolean deletingResult = new AtomicBoolean(false);
    /**
     * Lets onActivityResult tell the uninstall result apart from other activity results.
     */
    private static final int APP_DELETING_REQUEST_CODE = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.app_manager_fragment_view, container, false);

        mainView.findViewById(R.id.backButton).setOnClickListener(view -> popBack());

        this.sortingSelector = mainView.findViewById(R.id.sortingSelectors);
        // Each change of the selected radio button re-sorts the current list right away.
        sortingSelector.setOnCheckedChangeListener((group, checkedId) -> sortElements(checkedId));

        this.elementsAdapter = new OptimizableLinearElementsAdapter(this);

        this.elementsList = mainView.findViewById(R.id.elementsList);
        DividerItemDecoration decorator = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        decorator.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(decorator);
        elementsList.setAdapter(elementsAdapter);

        this.elementsView = mainView.findViewById(R.id.elementsView);
        this.elementsEmptyView = mainView.findViewById(R.id.elementsEmptyView);
        this.loadingView = mainView.findViewById(R.id.loadingView);

        this.cleanButton = mainView.findViewById(R.id.deleteButton);
        cleanButton.setOnClickListener(v -> clean());
        // The label carries the checked-item count, starting at 0. onElementCheckedStateChanged
        // keeps it up to date.
        cleanButton.setText(getString(R.string.appManagerButtonText, 0));

        scan();
        onLoaded();

        return mainView;
    }

    @Override
    protected AdPlacement adMobUnitID() {
        return AdPlacement.APP_MANAGER;
    }

    @Override
    protected AdPlacement adMobNativeUnitID() {
        return AdPlacement.APP_MANAGER_NATIVE;
    }

    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    public void onElementAdded(OptimizableElement element) {

    }

    @Override
    public void onElementRemoved(OptimizableElement element) {

    }

    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean state) {
        // Reads the count back from the adapter instead of keeping a counter, so checking a third
        // app shows 3. The update is posted to the UI thread.
        runOnUiThread(() -> cleanButton.setText(
                getString(R.string.appManagerButtonText, elementsAdapter.getCheckedItemsCount())));
    }

    /**
     * Sorts the adapter's list in place. Name is ascending and ignores case; size and date are
     * descending, so sizes 5, 20, 12 become 20, 12, 5. Any other id, such as the id returned when
     * no button is checked, leaves the order as is but still refreshes the list.
     */
    private void sortElements(int sortID) {
        switch (sortID) {
            case R.id.sortByNameSelector:
                Collections.sort(elementsAdapter.getElements(), (first, second) ->
                        first.title.compareToIgnoreCase(second.title));
                break;
            case R.id.sortBySizeSelector:
                Collections.sort(elementsAdapter.getElements(), (first, second) ->
                        Long.compare(second.size, first.size));
                break;
            case R.id.sortByDateSelector:
                Collections.sort(elementsAdapter.getElements(), (first, second) ->
                        Long.compare(second.lastUpdateTime, first.lastUpdateTime));
                break;
        }

        elementsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onPreExecute() {
                // Clears earlier results so a rescan does not add duplicates.
                AppManagerFragment.this.elementsAdapter.clear();
            }

            @Override
            public void onExecute() {

                PackageManager packageManager = AppManagerFragment.this.getContext().getPackageManager();

                for (OptimizableElement app : Utils.getInstalledApps(AppManagerFragment.this.getContext(), true, null)) {

                    try {
                        // Uses Locale.US so the day.month.year digits do not depend on the device
                        // locale.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                        PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, 0);
                        app.description = dateFormat.format(packageInfo.lastUpdateTime);
                        // Every listed app starts unchecked, matching the initial button count of
                        // 0.
                        app.isChecked = false;

                        AppManagerFragment.this.elementsAdapter.addItem(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.get().writeLog(this, LogLevel.ERROR, e);
                    }

                    // Interruption is checked after each app, so a stopped scan keeps the apps it
                    // has already added.
                    if (this.isInterrupted())
                        break;
                }
            }

            @Override
            public void onPostExecute() {
                // Reapplies whichever sort button is checked so the new list matches the selector.
                sortElements(sortingSelector.getCheckedRadioButtonId());
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {
        // Accumulates the bytes of apps that were really uninstalled. It is a holder object
        // because the anonymous executor class cannot reassign a local.
        final AtomicLong cleanedFilesSize = new AtomicLong(0);

        YandexMetrica.reportEvent("Clean_Group", "{\"App_Manager_Clean\":\"Clicked\"}");

        cleaningExecutor = new FragmentExecutor() {

            @Override
            public void onExecute() {

                for (final OptimizableElement element : AppManagerFragment.this.elementsAdapter.getSelectedElements()) {
                    if (this.isInterrupted())
                        break;

                    try {
                        // Called before every uninstall attempt, whether or not the user then
                        // confirms it.
                        CleanReminderUtils.setAppRemoved(AppManagerFragment.this.getContext(), true);

                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        // Builds a URI like package:com.example.app, the form
                        // ACTION_UNINSTALL_PACKAGE expects.
                        intent.setData(Uri.parse(String.format(Locale.US, "package:%s", element.packageName)));

                        // Must be set before the dialog starts, so onActivityResult looks up the
                        // right package.
                        deletingPackage = element.packageName;

                        // The activity is started on the UI thread while this worker thread goes
                        // on to block on the semaphore.
                        AppManagerFragment.this.runOnUiThread(() -> startActivityForResult(intent, APP_DELETING_REQUEST_CODE));

                        // released in onActivityResult once the uninstall dialog returns
                        deletingSemaphore.acquire();

                        // onActivityResult sets the flag before releasing, so it is current here.
                        // Resetting it keeps one app's success from counting for the next. For
                        // example, with apps of 40 MB and 15 MB where only the second is
                        // confirmed, the total is 15 MB.
                        if (deletingResult.get()) {
                            cleanedFilesSize.set(cleanedFilesSize.get() + element.size);
                            deletingResult.set(false);
                        }

                        // The app leaves the list even if the user cancelled the uninstall.
                        AppManagerFragment.this.elementsAdapter.removeItem(element);
                    } catch (InterruptedException e) {
                        Logger.get().writeLog(this, LogLevel.ERROR, e);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Splits the byte total into a display number and a unit for the modal.
                FormattedSize readableSize = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.appManagerCompleteTitle),
                        readableSize.size,
                        readableSize.unit));
            }

            @Override
            public void onExecutionFinished() {
                AppManagerFragment.this.setWorkingLayout();
            }
        };

        startCleaning();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. Success is judged by whether the package still exists.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_DELETING_REQUEST_CODE) {
            try {
                // Throws NameNotFoundException once the package has been uninstalled, which counts
                // as success.
                getContext().getPackageManager().getApplicationInfo(deletingPackage, 0);
                deletingResult.set(false);
            } catch (PackageManager.NameNotFoundException e) {
                deletingResult.set(true);
            }

            // Runs for every uninstall result, success or not. Without it the cleaning thread
            // would stay blocked in acquire.
            deletingSemaphore.release();
        }
    }
}
