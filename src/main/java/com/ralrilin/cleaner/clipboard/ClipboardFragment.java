/*
 * Shows the stored clipboard history as a paged list and keeps one current entry in an edit field
 * and on the system clipboard. onCreateView builds a fragment-scoped PagedCacheViewModel on the
 * clipboard DAO, and its paged list feeds ClipboardAdapter; row taps come back through
 * itemListener. ToggleViewModel drives editing: its state stream switches the field between
 * read-only and editable, and its event stream saves or deletes the current entry. While
 * initialLoad is set, dataObserver makes the top entry current on insertion, which is how the
 * first load and each save pick the shown entry.
 */
package com.ralrilin.cleaner.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.PopMode;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.viewmodel.EventObserver;
import com.ralrilin.cleaner.viewmodel.PagedCacheViewModel;
import com.ralrilin.cleaner.viewmodel.ToggleViewModel;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClipboardFragment extends BaseCleanFragment<ClipboardAdapter> {

    private final static String TAG = ClipboardFragment.class.getSimpleName();

    private PagedCacheViewModel viewModel;

    /**
     * The entry whose text is in the edit field and on the system clipboard; null when none is
     * chosen.
     */
    private HistoryEntry currentItem;

    private View rootView;

    private ToggleViewModel editModeViewModel;

    private EditText editText;

    /**
     * Set while the next insertion should make the top entry current. It starts true and is set
     * again after each save.
     */
    private AtomicBoolean initialLoad = new AtomicBoolean(true);

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {


        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // A single insertion near the top scrolls to it, for example a new entry at position
            // 0; bulk loads of several items don't scroll.
            if (positionStart <= 15 && itemCount == 1) {
                recyclerView.scrollToPosition(positionStart);
            }
            // If the top entry is missing or empty, the flag stays set and the next insertion
            // tries again.
            if (initialLoad.get() && recyclerView.getAdapter() instanceof ClipboardAdapter) {
                HistoryEntry entry = ((ClipboardAdapter) recyclerView.getAdapter()).getItemAt(0);
                if (entry != null && !TextUtils.isEmpty(entry.getMessage())) {
                    currentItem = entry;
                    editText.setText(entry.getMessage());
                    copyToClipboard(entry.getMessage());
                    initialLoad.set(false);
                }
            }
        }
    };

    /**
     * From API 28 the clip is cleared directly, with errors ignored; earlier versions overwrite it
     * with an empty plain-text clip.
     */
    private void clearSystemClipboard() {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                manager.clearPrimaryClip();
            } catch (Exception e) {

            }
        } else {
            manager.setPrimaryClip(ClipData.newPlainText(null, null));
        }
    }

    private void onBackClicked(View view) {
        popFragment();

    }

    private void onSettingsClicked(View view) {
        SettingsFragment fragment = new SettingsFragment();
        // Settings open as a child fragment of this one.
        BaseCleanFragment.addFragment(getChildFragmentManager(), fragment);
    }

    private void onEditClicked(View view) {
        editModeViewModel.toggle();
    }

    private void onCleanAllClicked(View view) {
        onImmediateStart();
    }

    private void onItemsChanged(PagedList<HistoryEntry> pagedList) {
        try {
            // showResults runs as the commit callback, after the new list is applied, so the
            // clean-all button sees the new count. Failures are logged instead of thrown.
            adapter.submitList(pagedList, this::showResults);
        } catch (Exception e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR,  e);
        }
    }

    private ClipboardItemListener itemListener = new ClipboardItemListener() {
        @Override
        public void onItemCleaned(View view, HistoryEntry item) {
            // Removing the current entry also empties the field and the system clipboard. The list
            // itself updates once the async removal reaches the paged list.
            if (item.equals(currentItem)) {
                currentItem = null;
                editText.setText("");
                clearSystemClipboard();
            }
            YandexMetrica.reportEvent("Clean_Group", "{\"Clipboard_Msg_Clean_Group\":{\"Clipboard_Msg_One_Clean\":\"Clicked\"}}");
            viewModel.removeItemAsync(item, getContext().getApplicationContext());
        }

        @Override
        public void onItemSelected(HistoryEntry item) {
            if (editModeViewModel != null) {
                // Resets the edit toggle before loading the chosen entry into the field and the
                // clipboard.
                editModeViewModel.resetToggle();
            }
            currentItem = item;
            editText.setText(item.getMessage());
            copyToClipboard(item.getMessage());
        }
    };

    private void onEditModeChanged(Boolean isEditModeOn) {
        // Edit mode enables the field, moves the cursor to the end and asks for the soft keyboard.
        // Leaving edit mode only disables the field and keeps the text.
        if (isEditModeOn) {
            ((Button) rootView.findViewById(R.id.tvEditCurrentClipboard)).setText("Save");
            editText.setEnabled(true);
            editText.requestFocus();
            editText.setSelection(editText.length());
            final InputMethodManager inputMethodManager = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            ((Button) rootView.findViewById(R.id.tvEditCurrentClipboard)).setText("Edit");
            editText.setEnabled(false);
        }
    }

    private void onSaveClicked(Boolean value) {
        // Only a true toggle event acts; false is ignored.
        if (value) {
            if (currentItem != null) {
                // Text made only of spaces, such as "   ", counts as empty, so saving it deletes
                // the current entry rather than storing blanks.
                if (!TextUtils.isEmpty(editText.getText()) && !editText.getText().toString().trim().isEmpty()) {
                    // Message and time are replaced with now; initialLoad is set again so the next
                    // insertion reloads the top entry.
                    // A new entry under the same id: the shown list holds currentItem, so changed
                    // in place its row would compare equal to the reloaded one and keep the old text.
                    Integer id = currentItem.getId();
                    currentItem = new HistoryEntry(editText.getText().toString(), new Date(System.currentTimeMillis()));
                    currentItem.setId(id);
                    viewModel.saveItemAsync(currentItem);
                    copyToClipboard(currentItem.getMessage());
                    initialLoad.set(true);
                } else {
                    //Delete and clear clipboard
                    viewModel.removeItemAsync(currentItem, getContext().getApplicationContext());
                    clearSystemClipboard();
                    currentItem = null;
                }
            } else {
                // With no current entry, non-empty text becomes a new entry; empty text does
                // nothing. initialLoad is set again so the stored entry, with its id, becomes
                // current once inserted.
                if (!TextUtils.isEmpty(editText.getText()) && !editText.getText().toString().trim().isEmpty()) {
                    currentItem = new HistoryEntry(editText.getText().toString(), new Date(System.currentTimeMillis()));
                    viewModel.saveItemAsync(currentItem);
                    copyToClipboard(currentItem.getMessage());
                    initialLoad.set(true);
                }
            }
        }
    }

    @Override
    protected void showResults() {
        super.showResults();
        // The clean-all button is hidden when the list is empty.
        if (adapter.getItemCount() == 0) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.clipboard_manager_fragment_view, null);
        setPopMode(PopMode.POP_BACK);
        rootView.findViewById(R.id.backButton).setOnClickListener(view -> onBackClicked(view));
        rootView.findViewById(R.id.ivClipboardSettingsButton).setOnClickListener(view -> onSettingsClicked(view));
        editText = rootView.findViewById(R.id.tvClipboardText);
        rootView.findViewById(R.id.tvEditCurrentClipboard).setOnClickListener(view -> onEditClicked(view));
        adapter = new ClipboardAdapter(itemListener);
        // Stable ids must be set before setAdapter, because RecyclerView.Adapter refuses the
        // change once it has observers; the ids come from getItemId.
        adapter.setHasStableIds(true);
        recyclerView = rootView.findViewById(R.id.clipboardMessageList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        resultsView = recyclerView;
        // Registered before the view model is observed, so the first insertion is seen and sets
        // the current entry.
        adapter.registerAdapterDataObserver(dataObserver);
        emptyView = rootView.findViewById(R.id.clipboardEmptyView);
        progressView = rootView.findViewById(R.id.loadingView);
        actionButton = rootView.findViewById(R.id.cleanButton);
        actionButton.setOnClickListener(view -> onCleanAllClicked(view));
        // Scoped to this fragment, and given the DAO before its paged list is observed.
        viewModel = new ViewModelProvider(this).get(PagedCacheViewModel.class);
        viewModel.init(Application.getDatabase().getClipboardDao());
        viewModel.pagedList.observe(getViewLifecycleOwner(), pagedList -> onItemsChanged(pagedList));
        editModeViewModel = new ViewModelProvider(this).get(ToggleViewModel.class);
        // State events switch the edit UI and toggle events trigger saving; both are wrapped in
        // EventObserver.
        editModeViewModel.toggleStateLive.observe(getViewLifecycleOwner(), new EventObserver<>(result -> onEditModeChanged(result)));
        editModeViewModel.toggleEventLive.observe(getViewLifecycleOwner(), new EventObserver<>(result -> onSaveClicked(result)));
        // Runs last, after every observer is attached, by setting the query on the view model.
        loadAllItems();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the observer and the adapter and drops view-model and view references.
        // onImmediateStart and loadAllItems skip the view model when it is null.
        adapter.unregisterAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(null);
        viewModel.pagedList.removeObservers(this);
        viewModel = null;
        editModeViewModel.toggleStateLive.removeObservers(this);
        editModeViewModel.toggleEventLive.removeObservers(this);
        editModeViewModel = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    protected void runMode(String mode) {

    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.BACKBUTTON_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.ON_START;
    }

    @Override
    protected void onImmediateStart() {
        // Clears the database asynchronously and resets the current entry and the field at once,
        // without waiting for the removal.
        YandexMetrica.reportEvent("Clean_Group", "{\"Clipboard_Msg_Clean_Group\":{\"Clipboard_Msg_All_Clean\":\"Clicked\"}}");
        if (viewModel != null) {
            viewModel.clearAllAsync(getContext().getApplicationContext());
        }
        currentItem = null;
        editText.setText(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void loadAllItems(){
        if (viewModel != null){
            viewModel.query.setValue("");
        }
    }

    private void copyToClipboard(String message){
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app's package name and replaces whatever the system
        // clipboard held.
        ClipData data = ClipData.newPlainText(Application.packageName, message);
        manager.setPrimaryClip(data);
    }
}
