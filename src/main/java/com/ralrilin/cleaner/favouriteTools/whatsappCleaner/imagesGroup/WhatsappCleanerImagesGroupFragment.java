/*
 * Shows the image files passed in the fragment arguments as groups by day, each with a checkbox,
 * and deletes the checked ones. scan builds an executor that turns each argument element into an
 * ImagesElement, keys it by midnight of its file's last-modified day and gives the groups to the
 * adapter. One shared listener handles every checkbox change: it keeps a running count and byte
 * total in atomics and refreshes the counter, the size label and the clean button. clean deletes
 * the adapter's selected files, removes each deleted row and shows the freed bytes in a completion
 * modal.
 */
package com.ralrilin.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.groups.WhatsAppGroups;
import com.ralrilin.cleaner.fragmentWrapper.BackAction;
import com.ralrilin.cleaner.fragmentWrapper.CompletionModalData;
import com.ralrilin.cleaner.fragmentWrapper.FragmentExecutor;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WhatsappCleanerImagesGroupFragment extends FragmentWrapper<ImagesAdapter> {
    private TextView selectedCounterView;
    private TextView selectedSizeView;

    /**
     * Running totals of checked elements. They are atomics because the listener runs from scan's
     * executor body as well as from element check changes.
     */
    private AtomicInteger selectedCounter = new AtomicInteger(0);
    private AtomicLong selectedSize = new AtomicLong(0);

    /**
     * Adds or removes one element and its size. For example, checking a 2,048-byte image while 3
     * images totalling 10,000 bytes are checked gives 4 and 12,048. The posted update reads the
     * atomics when it runs, not when it was posted, so several quick changes all show the latest
     * totals.
     */
    private ImagesElement.CheckedStateListener elementCheckedStateListener = (element, isChecked) -> {
        selectedCounter.addAndGet(isChecked ? 1 : -1);
        selectedSize.addAndGet(isChecked ? element.size : -element.size);

        runOnUiThread(() -> {
            selectedCounterView.setText(String.format(Locale.US, "%d", selectedCounter.get()));
            selectedSizeView.setText(Utils.convertHumanReadableBytes(selectedSize.get()).toString());
            cleanButton.setText(getString(R.string.whatsAppCleanerImagesGroupButtonText, selectedCounter.get()));
        });
    };

    public WhatsappCleanerImagesGroupFragment() {
    }

    @Override
    protected AdPlacement adMobUnitID() {
        return AdPlacement.WHATSAPP_CLEANER;
    }

    @Override
    protected AdPlacement adMobNativeUnitID() {
        return AdPlacement.WHATSAPP_CLEANER_NATIVE;
    }

    @Override
    protected void onRuntimeModeSet(String mode) {
    }

    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_cleaner_images_group_fragment_view, container, false);

        setBackAction(BackAction.POP_BACK);
        view.findViewById(R.id.backButton).setOnClickListener(v -> popBack());

        selectedCounterView = view.findViewById(R.id.selectedElementsCounter);
        // The labels start at zero, and the scan raises them as it reports each element that is
        // already checked.
        selectedCounterView.setText(String.format(Locale.US, "%d", 0));
        selectedSizeView = view.findViewById(R.id.selectedSize);
        selectedSizeView.setText(Utils.convertHumanReadableBytes(0L).toString());

        // Create adapter
        elementsAdapter = new ImagesAdapter(getActivity());

        // Create collection view
        elementsList = view.findViewById(R.id.elementsCollection);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Set adapters
        elementsList.setAdapter(elementsAdapter);

        elementsView = view.findViewById(R.id.elementsView);
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);

        TextView checkingSwitcherDescription = view.findViewById(R.id.checkingSwitcherDescription);
        SwitchCompat checkingSwitcher = view.findViewById(R.id.checkingSwitcher);
        // Changes the selection of every item through the adapter and swaps the caption between
        // the check and uncheck texts.
        checkingSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            elementsAdapter.changeSelectionForItems(isChecked);
            checkingSwitcherDescription.setText(getString(isChecked ? R.string.whatsAppCleanerUncheckTitle_1 : R.string.whatsAppCleanerCheckTitle));
        });

        cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(v -> clean());
        // The button text is a format string filled with the selected count: 0 here, then whatever
        // the listener computes.
        cleanButton.setText(getString(R.string.whatsAppCleanerImagesGroupButtonText, 0));

        // Load elements passed in the arguments
        scan();

        onLoaded();

        return view;
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                Bundle bundle = getArguments();
                // Missing arguments are an error, but a bundle without the element list just
                // leaves the adapter empty.
                if (bundle == null) {
                    throw new RuntimeException("Elements bundle is not set");
                }

                Map<Date, ImagesAdapter.ImagesGroup> imagesGroupsByDate = new HashMap<>();
                List<OptimizableElement> groupFileElements = bundle.getParcelableArrayList(WhatsAppGroups.elementsKey);
                if (groupFileElements == null) {
                    return;
                }

                for (OptimizableElement groupFileElement : groupFileElements) {
                    // The element's packageName field holds the file path here. For a path that no
                    // longer exists, File reports length 0 and last-modified 0, so the element
                    // counts zero bytes and falls in the group for the epoch's day.
                    File file = new File(groupFileElement.packageName);

                    // The timestamp is cut down to midnight in the default time zone. For example,
                    // 14:35:20.123 becomes 00:00:00.000 of the same day, so all files from one day
                    // map to equal Date keys.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(file.lastModified());
                    // Truncate time to the start of the day
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    ImagesElement element = new ImagesElement(file.getAbsolutePath(), file.length(), file.lastModified(), true);
                    element.setOnCheckedChangeListener(elementCheckedStateListener);

                    // Date equality compares milliseconds, so the truncated time finds the
                    // existing group. A new day starts a group with a one-element list.
                    if (imagesGroupsByDate.containsKey(calendar.getTime())) {
                        imagesGroupsByDate.get(calendar.getTime()).elements.add(element);
                    } else {
                        List<ImagesElement> imagesElements = new ArrayList<>();
                        imagesElements.add(element);

                        imagesGroupsByDate.put(calendar.getTime(),
                                new ImagesAdapter.ImagesGroup(calendar.getTime(), imagesElements));
                    }

                    // Elements that are already checked when built are counted here by hand, so
                    // the totals and button text match the starting selection before any checkbox
                    // is touched.
                    if (element.isChecked()) {
                        elementCheckedStateListener.onChanged(element, true);
                    }

                    // An interruption stops after the current element, and the groups built so far
                    // are still given to the adapter. They arrive in HashMap order, which is not
                    // defined.
                    if (isInterrupted()) {
                        break;
                    }
                }

                // Send elements to adapter
                elementsAdapter.addAll(imagesGroupsByDate.values());
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {
        // Bytes freed by successful deletes, read back in onPostExecute. For example, deleting
        // files of 1,500 and 2,500 bytes leaves 4,000 for the modal.
        AtomicLong cleanedFilesSize = new AtomicLong(0);

        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (ImagesElement selectedElement : elementsAdapter.getSelectedElements()) {
                    File file = new File(selectedElement.path);
                    // A failed delete leaves the file, its size and its row as they were.
                    if (file.delete()) {
                        cleanedFilesSize.set(cleanedFilesSize.get() + selectedElement.size);
                        // The list changes on the UI thread, where the rows read it.
                        runOnUiThread(() -> elementsAdapter.remove(selectedElement));
                    }

                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // The number and the unit of the formatted size go to the modal as separate
                // values, under the large-files completion title.
                FormattedSize size = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.largeFilesCompleteTitle),
                        size.size, size.unit));
            }

            @Override
            public void onExecutionFinished() {
                setWorkingLayout();
            }
        };

        startCleaning();
    }
}
