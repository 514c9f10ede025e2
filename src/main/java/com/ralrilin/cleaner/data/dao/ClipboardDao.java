/*
 * Declares the operations on stored clipboard history: paged listing and search, insert, single
 * and full delete, and a row count.
 */
package com.ralrilin.cleaner.data.dao;

import androidx.paging.DataSource;

import com.ralrilin.cleaner.history.HistoryEntry;

public interface ClipboardDao {

    DataSource.Factory<Integer, HistoryEntry> getAll();

    DataSource.Factory<Integer, HistoryEntry> search(String query);

    void insertAll(HistoryEntry... items);

    void deleteAll();

    void delete(HistoryEntry item);

    long count();
}
