/*
 * Shows the clipboard history and lets the user select an entry to put on the system clipboard,
 * edit it, delete it or delete all entries. onAttach gets a list model, whose LiveData pages are
 * submitted to the adapter, and a UI-state model, whose events switch edit mode and apply edits.
 * onCreateView builds the list and buttons, then calls scan, which sets the list model's filter.
 * currentSelected, the text field and firstLoad are shared by the click listener, the adapter data
 * observer, the event observers and clean. After each save firstLoad is set, so the next insertion
 * makes the top entry the selection again.
 */
package com.ralrilin.cleaner.clipboardMessage;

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

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ViewModels.ClipboardFragmentViewModel;
import com.ralrilin.cleaner.ViewModels.ClipboardItemViewModel;
import com.ralrilin.cleaner.viewmodel.EventObserver;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.fragmentWrapper.BackAction;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClipboardMessageFragment extends FragmentWrapper<ClipboardMessageAdapter> {

    public static final String CLIPBOARD_NOTIFICATIONS_ACTION_TYPE = "procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE";
    private static final String TAG = "ClipboardMessageFragment";
    /**
     * While true, the next inserted range whose top entry has a message makes that entry the
     * selection and the clipboard text, and then it is cleared.
     */
    private AtomicBoolean firstLoad = new AtomicBoolean(true);
    private ClipboardItemViewModel model;
    private ClipboardFragmentViewModel stateUIModel;
    private HistoryEntry currentSelected;
    private EditText selectedItemMessage;
    private View view;
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // A single entry inserted among the first 16 rows, such as a new one at position 0, is
            // scrolled into view.
            if (positionStart <= 15 && itemCount == 1) elementsList.scrollToPosition(positionStart);

            if (firstLoad.get() && elementsList.getAdapter() instanceof ClipboardMessageAdapter) {
                // The top row is used whatever range was inserted; an empty message leaves
                // firstLoad set for a later insertion.
                HistoryEntry itemAtPosition = ((ClipboardMessageAdapter) elementsList.getAdapter()).getItemAtPosition(0);
                if (itemAtPosition != null && !TextUtils.isEmpty(itemAtPosition.getMessage())) {
                    currentSelected = itemAtPosition;
                    selectedItemMessage.setText(itemAtPosition.getMessage());
                    setClipboardMessage(itemAtPosition.getMessage());
                    firstLoad.set(false);
                }
            }
        }
    };

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(HistoryEntry clipboardItemEntity) {
            // Any pending edit is discarded before the tapped entry becomes the selection, the
            // text field content and the clipboard content.
            if (stateUIModel != null) stateUIModel.discardClipboardChanges();
            currentSelected = clipboardItemEntity;
            selectedItemMessage.setText(clipboardItemEntity.getMessage());
            setClipboardMessage(clipboardItemEntity.getMessage());
        }

        @Override
        public void onDeleteItemClick(View view, HistoryEntry clipboardItemEntity) {
            // Deleting the selected entry also empties the text field and the system clipboard;
            // other deletions leave the selection alone.
            if (clipboardItemEntity.equals(currentSelected)) {
                currentSelected = null;
                selectedItemMessage.setText("");
                clearClipboard();
            }
            YandexMetrica.reportEvent("Clean_Group", "{\"Clipboard_Msg_Clean_Group\":{\"Clipboard_Msg_One_Clean\":\"Clicked\"}}");
            model.deleteClipboardItem(clipboardItemEntity, getContext().getApplicationContext());
        }
    };

    /**
     * Puts the message on the system clipboard as plain text labelled with the package name.
     */
    private void setClipboardMessage(String message) {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = ClipData.newPlainText(Application.packageName, message);
        clipboardManager.setPrimaryClip(clipData);
    }

    private void clearClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // clearPrimaryClip exists from Android 9, and errors from it are ignored; older versions
        // overwrite the clip with an empty plain-text one instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try{
                clipboardManager.clearPrimaryClip();
            } catch (Exception ignored) { }
        } else {
            ClipData clipData = ClipData.newPlainText(null, null);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void onRuntimeModeSet(String mode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.clipboard_manager_fragment_view,
                null);

        setBackAction(BackAction.POP_BACK);

        View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> {
            popBack();
        });

        View settingsButton = view.findViewById(R.id.ivClipboardSettingsButton);
        settingsButton.setOnClickListener(view -> {
            openFragment(getChildFragmentManager(), new SettingsFragment());
        });

        selectedItemMessage = view.findViewById(R.id.tvClipboardText);

        Button clipboardEditButton = view.findViewById(R.id.tvEditCurrentClipboard);
        // Pressing Edit only signals the UI model; the isCurrentClipboardEdited observer in
        // onAttach does the switching.
        clipboardEditButton.setOnClickListener(view -> {
            stateUIModel.setCurrentClipboardEdited();
        });

        elementsAdapter = new ClipboardMessageAdapter(onItemClickListener);
        // Stable ids come from the adapter's getItemId, which returns the entry id.
        elementsAdapter.setHasStableIds(true);
        elementsList = view.findViewById(R.id.clipboardMessageList);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.setAdapter(elementsAdapter);
        elementsList.setHasFixedSize(true);

        elementsView = elementsList;
        // Registered on each new adapter and removed again in onDestroyView, so a recreated view
        // does not leave an old adapter observed.
        elementsAdapter.registerAdapterDataObserver(adapterDataObserver);

        elementsEmptyView = view.findViewById(R.id.clipboardEmptyView);
        loadingView = view.findViewById(R.id.loadingView);
        cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(view -> clean());

        // Runs on every view creation, including a return from the back stack, so the list is
        // requested again.
        scan();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both models belong to this fragment; the list model gets its DAO before its list is
        // observed.
        model = ViewModelProviders.of(this, new ViewModelProvider.NewInstanceFactory()).get(ClipboardItemViewModel.class);
        model.init(Application.getDatabase().getClipboardDao());
        // The observer follows the fragment, not its view, and reads elementsAdapter at each call,
        // so pages reach the adapter of the current view.
        model.clipboardItemAllList.observe(this, clipboardItemEntityList -> {
            try {
                // setWorkingLayout runs once the new list is committed, so the clean button
                // reflects the new count.
                elementsAdapter.submitList(clipboardItemEntityList, this::setWorkingLayout);
            } catch (Exception e) {
                Logger.get().writeLog(this, LogLevel.ERROR, e);
            }
        });

        stateUIModel = ViewModelProviders.of(this, new ViewModelProvider.NewInstanceFactory()).get(ClipboardFragmentViewModel.class);
        stateUIModel.isCurrentClipboardEdited.observe(this, new EventObserver<>(isCurrentClipboardEdited -> {
            // True enters edit mode: the button reads Save, the field is enabled and focused with
            // the caret at the end, and the keyboard is requested; false restores Edit and locks
            // the field.
            if (isCurrentClipboardEdited) {
                ((Button) (view.findViewById(R.id.tvEditCurrentClipboard))).setText("Save");
                selectedItemMessage.setEnabled(true);

                selectedItemMessage.requestFocus();
                selectedItemMessage.setSelection(selectedItemMessage.length());
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(selectedItemMessage, InputMethodManager.SHOW_IMPLICIT);
            } else {
                ((Button) (view.findViewById(R.id.tvEditCurrentClipboard))).setText("Edit");
                selectedItemMessage.setEnabled(false);
            }
        }));

        stateUIModel.applyChanges.observe(this, new EventObserver<>(applyChanges -> {
            // Only a true event applies changes; with a selection, blank or whitespace-only text
            // deletes it and clears the clipboard, otherwise the text replaces it.
            if (applyChanges) {
                if (currentSelected != null) {
                    if (TextUtils.isEmpty(selectedItemMessage.getText())
                            || selectedItemMessage.getText().toString().trim().isEmpty()) {
                        model.deleteClipboardItem(currentSelected, getContext().getApplicationContext());
                        clearClipboard();
                        currentSelected = null;
                    } else {
                        // A new entry under the same id: changed in place, the row of the shown
                        // list would compare equal to the reloaded one and keep the old text.
                        Integer id = currentSelected.getId();
                        currentSelected = new HistoryEntry(selectedItemMessage.getText().toString(),
                                new Date(System.currentTimeMillis()));
                        // Copying the old id gives the new entry the same id as the one it
                        // replaces.
                        currentSelected.setId(id);
                        model.insertClipboardItem(currentSelected);
                        setClipboardMessage(currentSelected.getMessage());
                        // Setting firstLoad again lets the stored entry, once it arrives at the
                        // top, become the selection.
                        firstLoad.set(true);
                    }
                } else {
                    // Without a selection, only non-blank text creates a new entry, which then
                    // becomes the selection; once stored it is taken again from the top, with its id.
                    if (!TextUtils.isEmpty(selectedItemMessage.getText())
                            && !selectedItemMessage.getText().toString().trim().isEmpty()) {
                        currentSelected = new HistoryEntry(selectedItemMessage.getText().toString(),
                                new Date(System.currentTimeMillis()));
                        model.insertClipboardItem(currentSelected);
                        setClipboardMessage(currentSelected.getMessage());
                        firstLoad.set(true);
                    }
                }
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The observer and adapter are detached before the view goes away. The models stay, as a
        // view made again from the back stack gets no new onAttach.
        elementsAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        elementsList.setAdapter(null);
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Nulling the models makes scan and clean skip them afterwards.
        model = null;
        stateUIModel = null;
        super.onDetach();
    }

    @Override
    protected void setWorkingLayout() {
        super.setWorkingLayout();
        // The clean button is hidden for an empty list and shown otherwise; this runs after each
        // submitted list.
        if (elementsAdapter.getItemCount() == 0) {
            cleanButton.setVisibility(View.GONE);
        } else {
            cleanButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected AdPlacement adMobUnitID() {
        return AdPlacement.ON_START;
    }

    @Override
    protected AdPlacement adMobNativeUnitID() {
        return AdPlacement.BACKBUTTON_NATIVE;
    }

    @Override
    protected void scan() {
        // Nothing happens once onDetach has nulled the model.
        if (model != null) model.filterTextAll.setValue("");
    }

    @Override
    protected void clean() {
        YandexMetrica.reportEvent("Clean_Group", "{\"Clipboard_Msg_Clean_Group\":{\"Clipboard_Msg_All_Clean\":\"Clicked\"}}");
        // All entries are deleted through the model, and the selection and text field are cleared
        // even when the model is gone.
        if (model != null) model.deleteAllClipboardItem(getContext().getApplicationContext());
        currentSelected = null;
        selectedItemMessage.setText(null);
    }
}
