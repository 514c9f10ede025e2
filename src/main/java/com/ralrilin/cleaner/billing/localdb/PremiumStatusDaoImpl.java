package com.ralrilin.cleaner.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.d0;
import androidx.room.e0;
import androidx.room.q0;
import androidx.room.t0;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PremiumStatusDaoImpl implements PremiumStatusDao {
  private final q0 __db;

  private final e0<PremiumStatus> __insertionAdapterOfPremiumStatus;

  private final d0<PremiumStatus> __deletionAdapterOfPremiumStatus;

  private final d0<PremiumStatus> __updateAdapterOfPremiumStatus;

  public PremiumStatusDaoImpl(q0 __db) {
    this.__db = __db;
    this.__insertionAdapterOfPremiumStatus = new e0<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting a row whose id already exists overwrites that row instead of
        // failing.
        return "INSERT OR REPLACE INTO `premium_status` (`entitled`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(c.u.a.f_2 stmt, PremiumStatus value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.T(1, _tmp);
        stmt.T(2, value.getId());
      }
    };
    this.__deletionAdapterOfPremiumStatus = new d0<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `premium_status` WHERE `id` = ?";
      }

      @Override
      public void bind(c.u.a.f_2 stmt, PremiumStatus value) {
        stmt.T(1, value.getId());
      }
    };
    this.__updateAdapterOfPremiumStatus = new d0<PremiumStatus>(__db) {
      @Override
      public String createQuery() {
        // The same id is bound to both the SET and the WHERE, so the row keeps its id. On a
        // conflict, OR ABORT undoes only this statement.
        return "UPDATE OR ABORT `premium_status` SET `entitled` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(c.u.a.f_2 stmt, PremiumStatus value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.T(1, _tmp);
        stmt.T(2, value.getId());
        stmt.T(3, value.getId());
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void upsertAll(final Entitlement... entitlement) {
    // The whole batch runs in one transaction, so either every entitlement is written or none is.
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
    // Only the first row is read, and an empty table yields null.
    final String _sql = "SELECT * FROM premium_status LIMIT 1";
    final t0 _statement = t0.j(_sql, 0);
    // The query runs again whenever premium_status changes, so observers see later inserts and
    // updates.
    return __db.getInvalidationTracker().createLiveData(new String[]{"premium_status"}, false, new Callable<PremiumStatus>() {
      @Override
      public PremiumStatus call() throws Exception {
        final Cursor _cursor = androidx.room.b1.c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntitled = androidx.room.b1.b_2.e(_cursor, "entitled");
          final int _cursorIndexOfId = androidx.room.b1.b_2.e(_cursor, "id");
          final PremiumStatus _result;
          if (_cursor.moveToFirst()) {
            final boolean _tmpEntitled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEntitled);
            // Any nonzero stored value reads as true.
            _tmpEntitled = _tmp != 0;
            _result = new PremiumStatus(_tmpEntitled);
            _result.setId(_cursor.getInt(_cursorIndexOfId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closed in finally, so the cursor is released even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
