/*
 * Room data access for the premium_status table, where each row pairs an integer id with a boolean
 * entitlement flag. The constructor builds adapters that bind a PremiumStatus to insert, delete
 * and update statements. insert runs its adapter inside a transaction, and upsertAll runs the
 * interface's default logic inside one transaction. getPremiumStatus returns LiveData that runs
 * its query again whenever the invalidation tracker reports a change to premium_status.
 */
package com.ralrilin.cleaner.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PremiumStatusDaoImpl implements PremiumStatusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PremiumStatus> __insertionAdapterOfPremiumStatus;

  private final EntityDeletionOrUpdateAdapter<PremiumStatus> __deletionAdapterOfPremiumStatus;

  private final EntityDeletionOrUpdateAdapter<PremiumStatus> __updateAdapterOfPremiumStatus;

  public PremiumStatusDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPremiumStatus = new EntityInsertionAdapter<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites the row when the id already exists, instead of failing.
        return "INSERT OR REPLACE INTO `premium_status` (`entitled`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PremiumStatus value) {
        final int _tmp;
        // SQLite has no boolean type, so entitled is stored as 1 or 0. For example, an entitled
        // status with id 5 binds (1, 5).
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getId());
      }
    };
    this.__deletionAdapterOfPremiumStatus = new EntityDeletionOrUpdateAdapter<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `premium_status` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PremiumStatus value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPremiumStatus = new EntityDeletionOrUpdateAdapter<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `premium_status` SET `entitled` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PremiumStatus value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getId());
        // The third placeholder is the WHERE id. It gets the same value as the SET id, so an
        // update never moves a row to another id.
        stmt.bindLong(3, value.getId());
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void upsertAll(final Entitlement... entitlement) {
    // One transaction makes all the writes commit together. If the default logic throws,
    // setTransactionSuccessful is skipped and endTransaction rolls everything back.
    __db.beginTransaction();
    try {
      PremiumStatusDao.DefaultImpls.upsertAll(PremiumStatusDaoImpl.this, entitlement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final PremiumStatus entitlement) {
    // Throws if called inside a suspending Room transaction, which this blocking write cannot
    // join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPremiumStatus.insert(entitlement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<PremiumStatus> getPremiumStatus() {
    final String _sql = "SELECT * FROM premium_status LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passing false runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"premium_status"}, false, new Callable<PremiumStatus>() {
      @Override
      public PremiumStatus call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntitled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final PremiumStatus _result;
          // Only the first row is read. An empty table yields null, so observers must handle a
          // null status. A stored 0 maps to false and any other integer to true.
          if (_cursor.moveToFirst()) {
            final boolean _tmpEntitled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEntitled);
            _tmpEntitled = _tmp != 0;
            _result = new PremiumStatus(_tmpEntitled);
            _result.setId(_cursor.getInt(_cursorIndexOfId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the shared query object to Room's pool only when this callable is collected,
        // because every refresh reuses it.
        _statement.release();
      }
    });
  }
}
