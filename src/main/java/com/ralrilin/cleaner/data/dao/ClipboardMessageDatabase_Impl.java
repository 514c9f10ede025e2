/*
 * Supplies the concrete Room database behind ClipboardMessageDatabase. It creates and checks the
 * schema of the single clipboard_item table, tracks that table for change notifications, clears it
 * on request, and hands out one shared ClipboardDaoImpl. createOpenHelper wires a RoomOpenHelper
 * delegate whose callbacks Room runs while opening the file. onOpen stores the open database and
 * starts the invalidation tracker that the paged data sources depend on.
 */
package com.ralrilin.cleaner.data.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ClipboardMessageDatabase_Impl extends ClipboardMessageDatabase {
    private volatile ClipboardDao _clipboardDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) declares schema version 1; the two hash strings passed after it are checked
        // against the one stored in room_master_table to decide whether the file's schema matches.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // All three columns are nullable; the index on clipboard_msg covers lookups by
                // message text.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `clipboard_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `clipboard_msg` TEXT, `creation_time` INTEGER)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_clipboard_item_clipboard_msg` ON `clipboard_item` (`clipboard_msg`)");
                // room_master_table keeps the schema hash in row 42 so the next open can compare
                // it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '55c0e981de01386b2bf600c884275d0d')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used for a destructive migration: the table and its rows are dropped, then each
                // registered callback is told.
                _db.execSQL("DROP TABLE IF EXISTS `clipboard_item`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open database and sets up the invalidation tracker; the registered
                // callbacks are notified after both.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops Room's full-text sync triggers before a migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // In TableInfo.Column the third argument false marks the column nullable and the
                // fourth is its primary-key position, so only id (position 1) forms the key.
                final HashMap<String, TableInfo.Column> _columnsClipboardItem = new HashMap<String, TableInfo.Column>(3);
                _columnsClipboardItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsClipboardItem.put("clipboard_msg", new TableInfo.Column("clipboard_msg", "TEXT", false, 0, null, 1));
                _columnsClipboardItem.put("creation_time", new TableInfo.Column("creation_time", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysClipboardItem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesClipboardItem = new HashSet<TableInfo.Index>(1);
                _indicesClipboardItem.add(new TableInfo.Index("index_clipboard_item_clipboard_msg", false, Arrays.asList("clipboard_msg")));
                final TableInfo _infoClipboardItem = new TableInfo("clipboard_item", _columnsClipboardItem, _foreignKeysClipboardItem, _indicesClipboardItem);
                final TableInfo _existingClipboardItem = TableInfo.read(_db, "clipboard_item");
                // Any difference from the table found on disk, in a column, its type, the index or
                // foreign keys, fails validation; the message prints both the expected and the
                // found descriptions.
                if (! _infoClipboardItem.equals(_existingClipboardItem)) {
                    return new RoomOpenHelper.ValidationResult(false, "clipboard_item(com.ralrilin.cleaner.history.HistoryEntry).\n"
                            + " Expected:\n" + _infoClipboardItem + "\n"
                            + " Found:\n" + _existingClipboardItem);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "55c0e981de01386b2bf600c884275d0d", "2ba40cf088d7a7a222d69a02ff41c7bd");
        // The open-helper factory from the configuration builds the helper with this callback and
        // the configured database name.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Change tracking covers only clipboard_item; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "clipboard_item");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `clipboard_item`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the rows are deleted, the checkpoint writes the WAL back into the main file.
            // VACUUM, which SQLite refuses inside a transaction, runs only when no outer
            // transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ClipboardDao getClipboardDao() {
        // Double-checked locking on the volatile field creates exactly one DAO per database
        // instance, even with concurrent callers.
        if (_clipboardDao != null) {
            return _clipboardDao;
        } else {
            synchronized(this) {
                if(_clipboardDao == null) {
                    _clipboardDao = new ClipboardDaoImpl(this);
                }
                return _clipboardDao;
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Reports that ClipboardDao needs no type converters.
        _typeConvertersMap.put(ClipboardDao.class, ClipboardDaoImpl.getConverters());
        return _typeConvertersMap;
    }
}
