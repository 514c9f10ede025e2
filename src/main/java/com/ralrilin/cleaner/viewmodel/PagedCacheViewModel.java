/*
 * Backs a paged, searchable list of clipboard history entries with a ClipboardDao. init must be
 * called first. It stores the dao, which every write uses, and builds pagedList, which follows the
 * query LiveData. Writes go to one static background executor, so the callers' threads never block
 * on the database. Deletes also refresh the info notification, and saves do not. Once a delete or
 * insert changes the table, the current paged list is expected to reload.
 */
package com.ralrilin.cleaner.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.ralrilin.cleaner.ViewModels.ClipboardItemViewModel;
import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PagedCacheViewModel extends ViewModel {

    /**
     * Static, so every instance of this view model shares the same thread and queue.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private ClipboardDao dao;

    public MutableLiveData<String> query = new MutableLiveData<>();

    public LiveData<PagedList<HistoryEntry>> pagedList;

    private void clearAll(Context context) {
        dao.deleteAll();
        CleanerUtils.refreshInfoNotification(context);
    }

    private void removeItem(HistoryEntry historyEntry, Context context) {
        dao.delete(historyEntry);
        CleanerUtils.refreshInfoNotification(context);
    }

    private void saveItem(HistoryEntry historyEntry) {
        this.dao.insertAll(historyEntry);
    }

    /**
     * The async calls share one background thread, so they run in the order they are made.
     */
    public void clearAllAsync(Context context) {
        EXECUTOR.execute(() -> clearAll(context));
    }

    public void removeItemAsync(HistoryEntry historyEntry, Context context) {
        EXECUTOR.execute(() -> removeItem(historyEntry, context));
    }

    public void init(ClipboardDao dao) {
        this.dao = dao;

        // Pages use ClipboardItemViewModel.PAGE_SIZE, and the first load asks for about 100 rows.
        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder()
                        .setPageSize(ClipboardItemViewModel.PAGE_SIZE)
                        .setInitialLoadSizeHint(100)
                        .build();

        // Each new query value replaces the list source. A null query, an empty string or "%%"
        // shows every entry. Any other text, for example "abc", goes to dao.search("abc").
        pagedList = Transformations.switchMap(query, (value) -> {
            if (value == null || value.equals("") || value.equals("%%")) {
                return new LivePagedListBuilder<>(dao.getAll(), pagedListConfig).build();
            } else {
                return new LivePagedListBuilder<>(dao.search(value), pagedListConfig).build();
            }
        });
    }

    public void saveItemAsync(HistoryEntry historyEntry) {
        EXECUTOR.execute(() -> saveItem(historyEntry));
    }

}
