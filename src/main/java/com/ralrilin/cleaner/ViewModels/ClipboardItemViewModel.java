/*
 * Exposes clipboard history as a paged live list that switches between the full list and search
 * results whenever filterTextAll changes. Insert and delete writes run on a background thread.
 * init must run before clipboardItemAllList is observed or any write is queued, because both
 * depend on the DAO it stores.
 */
package com.ralrilin.cleaner.ViewModels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.utils.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ClipboardItemViewModel extends ViewModel {

    /**
     * Items per page after the first load, which asks for about 100.
     */
    public static final int PAGE_SIZE = 15;

    /**
     * Static, so the writes of all instances share one thread and run in turn.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private ClipboardDao clipboardItemDao;

    public MutableLiveData<String> filterTextAll = new MutableLiveData<>();
    public LiveData<PagedList<HistoryEntry>> clipboardItemAllList;


    public void init(ClipboardDao clipboardItemDao) {
        this.clipboardItemDao = clipboardItemDao;
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(PAGE_SIZE).setInitialLoadSizeHint(100)
                .build();


        // switchMap builds a new paged source for each new filter value and stops following the
        // previous one.
        clipboardItemAllList = Transformations.switchMap(filterTextAll, input -> {
            // A null, empty or "%%" filter shows all entries. Any other text is passed to the DAO
            // search unchanged.
            if (input == null || input.equals("") || input.equals("%%")) {
                return (new LivePagedListBuilder<>(clipboardItemDao.getAll(), pagedListConfig)).build();
            } else {
                return (new LivePagedListBuilder<>(clipboardItemDao.search(input), pagedListConfig)).build();
            }
        });
    }

    /**
     * The DAO write runs off the main thread, on the one thread that all the writes share in turn.
     */
    public void insertClipboardItem(HistoryEntry item) {
        EXECUTOR.execute(() -> clipboardItemDao.insertAll(item));
    }

    public void deleteClipboardItem(HistoryEntry item, final Context context) {
        EXECUTOR.execute(() -> {
            clipboardItemDao.delete(item);
            // The service's history count is refreshed only after the delete finishes, on the same
            // thread.
            Utils.refreshCntClipboardHistoryInService(context);
        });
    }

    public void deleteAllClipboardItem(final Context context) {
        EXECUTOR.execute(() -> {
            clipboardItemDao.deleteAll();
            Utils.refreshCntClipboardHistoryInService(context);
        });
    }

}
