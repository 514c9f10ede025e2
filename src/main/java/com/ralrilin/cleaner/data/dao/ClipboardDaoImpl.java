/*
 * Implements ClipboardDao on Room for the clipboard_item table, mapping each HistoryEntry to the
 * id, clipboard_msg and creation_time columns. The constructor prepares the insert, delete-by-id
 * and delete-all statements once, and the write methods run them inside a transaction. The two
 * query methods return factories whose data sources page through the results newest first.
 * Creation times pass through DateConverter in both directions and are stored as milliseconds.
 */
package com.ralrilin.cleaner.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.history.convert.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ClipboardDaoImpl implements ClipboardDao {
    /**
     * The database that every statement and query in this class runs on; it also owns the
     * transactions.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfHistoryEntry;

    private final EntityDeletionOrUpdateAdapter<HistoryEntry> __deletionAdapterOfHistoryEntry;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ClipboardDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means an entry whose id already exists overwrites that row. A null id
                // is bound as NULL, so SQLite assigns a new id through the table's AUTOINCREMENT
                // key.
                return "INSERT OR REPLACE INTO `clipboard_item` (`id`,`clipboard_msg`,`creation_time`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
                // Bind indexes follow the VALUES order: 1 is the id, 2 the message, 3 the creation
                // time.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getMessage() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMessage());
                }
                // The time is stored as milliseconds via DateConverter; a null result leaves the
                // column NULL.
                final Long _tmp = DateConverter.toMillis(value.getCreationTime());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp);
                }
            }
        };
        this.__deletionAdapterOfHistoryEntry = new EntityDeletionOrUpdateAdapter<HistoryEntry>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by id only; with a null id, `id = NULL` is never true in SQL,
                // so nothing is deleted.
                return "DELETE FROM `clipboard_item` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
        // One shared statement clears the whole table; it is acquired and released around each
        // deleteAll call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String query = "DELETE FROM clipboard_item";
                return query;
            }
        };
    }

    @Override
    public void insertAll(HistoryEntry... items) {
        // Room's guard against running this blocking call inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // All items go into one transaction, so either every row is written or none is. If an
        // insert throws, setTransactionSuccessful is skipped and endTransaction rolls the whole
        // batch back.
        this.__db.beginTransaction();
        try {
            __insertionAdapterOfHistoryEntry.insert(items);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // acquire hands out the shared statement. The release in finally returns it after the
        // transaction ends, even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void delete(HistoryEntry item) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds the entry's id and runs the delete; the count of removed rows is not
            // returned.
            __deletionAdapterOfHistoryEntry.handle(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public DataSource.Factory<Integer, HistoryEntry> getAll() {
        // Newest first: a row with creation_time 2000 comes before one with 1000.
        final String _sql = "SELECT * FROM clipboard_item ORDER BY creation_time DESC";
        // The statement is built once per call and reused by every data source the factory
        // creates, including each one created after an invalidation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new DataSource.Factory<Integer, HistoryEntry>() {
            @Override
            public LimitOffsetDataSource<HistoryEntry> create() {
                // LimitOffsetDataSource loads pages by adding LIMIT and OFFSET to the query. The
                // table name lets it invalidate itself when clipboard_item changes, so the pager
                // reloads with fresh rows.
                return new LimitOffsetDataSource<HistoryEntry>( __db, _statement, false, true, "clipboard_item") {
                    @Override
                    protected List<HistoryEntry> convertRows(Cursor cursor) {
                        // Column positions are looked up by name once per page;
                        // getColumnIndexOrThrow throws if the cursor lacks a column.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        final int _cursorIndexOfClipboardMsg = CursorUtil.getColumnIndexOrThrow(cursor, "clipboard_msg");
                        final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(cursor, "creation_time");
                        // The list is presized to the number of rows in the page.
                        final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final HistoryEntry _item;
                            _item = new HistoryEntry();
                            final Integer _tmpId;
                            // Each column is checked for SQL NULL first, because getInt and
                            // getLong would return 0 for it; the Java field gets null instead.
                            if (cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = cursor.getInt(_cursorIndexOfId);
                            }
                            _item.setId(_tmpId);
                            final String _tmpMsg;
                            if (cursor.isNull(_cursorIndexOfClipboardMsg)) {
                                _tmpMsg = null;
                            } else {
                                _tmpMsg = cursor.getString(_cursorIndexOfClipboardMsg);
                            }
                            _item.setMessage(_tmpMsg);
                            final Long _tmp;
                            if (cursor.isNull(_cursorIndexOfCreationTime)) {
                                _tmp = null;
                            } else {
                                _tmp = cursor.getLong(_cursorIndexOfCreationTime);
                            }
                            // DateConverter turns the stored milliseconds back into the entry's
                            // time value and is given null when the column is NULL.
                            _item.setCreationTime(DateConverter.fromMillis(_tmp));
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public DataSource.Factory<Integer, HistoryEntry> search(String query) {
        // The argument is bound as-is, so the caller must supply any wildcards. For example,
        // search("%milk%") matches "Buy milk", while search("milk") matches only a message equal
        // to "milk"; SQLite's LIKE ignores ASCII case.
        final String _sql = "SELECT * FROM clipboard_item where clipboard_msg LIKE  ? order by creation_time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null query binds NULL, and LIKE NULL is never true, so the search returns no rows.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        return new DataSource.Factory<Integer, HistoryEntry>() {
            @Override
            public LimitOffsetDataSource<HistoryEntry> create() {
                return new LimitOffsetDataSource<HistoryEntry>( __db, _statement, false, true, "clipboard_item") {
                    @Override
                    protected List<HistoryEntry> convertRows(Cursor cursor) {
                        // Row mapping identical to getAll: NULL columns become null fields and the
                        // time goes through DateConverter.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        final int _cursorIndexOfClipboardMsg = CursorUtil.getColumnIndexOrThrow(cursor, "clipboard_msg");
                        final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(cursor, "creation_time");
                        final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final HistoryEntry _item;
                            _item = new HistoryEntry();
                            final Integer _tmpId;
                            if (cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = cursor.getInt(_cursorIndexOfId);
                            }
                            _item.setId(_tmpId);
                            final String _tmpMsg;
                            if (cursor.isNull(_cursorIndexOfClipboardMsg)) {
                                _tmpMsg = null;
                            } else {
                                _tmpMsg = cursor.getString(_cursorIndexOfClipboardMsg);
                            }
                            _item.setMessage(_tmpMsg);
                            final Long _tmp;
                            if (cursor.isNull(_cursorIndexOfCreationTime)) {
                                _tmp = null;
                            } else {
                                _tmp = cursor.getLong(_cursorIndexOfCreationTime);
                            }
                            _item.setCreationTime(DateConverter.fromMillis(_tmp));
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public long count() {
        final String _sql = "SELECT COUNT (*) FROM clipboard_item";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the count directly, outside any transaction and with no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            // COUNT(*) yields one row; the 0 branch covers a cursor with no rows.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally returns the statement to
            // Room's pool even when reading fails.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are declared for this DAO, so the list is empty;
     * ClipboardMessageDatabase_Impl reports it in getRequiredTypeConverters.
     */
    public static List<Class<?>> getConverters() {
        return Collections.emptyList();
    }
}
