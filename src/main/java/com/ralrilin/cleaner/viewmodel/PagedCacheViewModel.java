package com.ralrilin.cleaner.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.k0;
import androidx.lifecycle.l0;
import androidx.lifecycle.y;

import c.s.q;

import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.concurrent.Executors;

/**
 * Call init first. Until then dao and pagedList are null, and the methods that use dao throw a
 * NullPointerException.
 */
public class PagedCacheViewModel extends l0 {

    private ClipboardDao dao;

    public y<String> query = new y<>();

    public LiveData<c.s.y<HistoryEntry>> pagedList;

    private void clearAll(Context context) {
        dao.deleteAll();
        CleanerUtils.refreshInfoNotification(context);
    }

    private void saveItem(HistoryEntry historyEntry, Context context) {
        dao.delete(historyEntry);
        CleanerUtils.refreshInfoNotification(context);
    }

    private void removeItem(HistoryEntry historyEntry) {
        this.dao.insertAll(historyEntry);
    }

    /**
     * Each async call creates its own new executor thread, so two calls have no fixed order
     * between them.
     */
    public void clearAllAsync(Context context) {
        Executors.newSingleThreadScheduledExecutor().execute(() -> clearAll(context));
    }

    public void saveItemAsync(HistoryEntry historyEntry, Context context) {
        Executors.newSingleThreadScheduledExecutor().execute(() -> saveItem(historyEntry, context));
    }

    public void init(ClipboardDao dao) {
        this.dao = dao;

        c.s.y.d_2 pagedListConfig =
                new c.s.y.d_2.a()
                        .c(15)
                        .b(100)
                        .a();

        // A fresh paged list is built every time query changes.
        pagedList = k0.b(query, (value) -> {
            // Null, an empty string and "%%" all mean no filter and list every entry.
            if (value == null || value.equals("") || value.equals("%%")) {
                return new q<>(dao.getAll(), pagedListConfig).a();
            } else {
                return new q<>(dao.search(value), pagedListConfig).a();
            }
        });
    }

    public void removeItemAsync(HistoryEntry historyEntry) {
        Executors.newSingleThreadScheduledExecutor().execute(() -> removeItem(historyEntry));
    }

}
