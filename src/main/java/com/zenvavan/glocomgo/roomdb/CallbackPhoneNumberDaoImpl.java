/*
 * Room data access object for the callback_phone_number table. An insertion adapter writes rows
 * with INSERT OR REPLACE. Three reusable statements delete every row, clear the selected flag on
 * every row, or set it for one id. Suspend methods run through CoroutinesRoom.execute inside a
 * transaction. LiveData queries re-run when the table changes, and getAll and findByNumber query
 * on the calling thread. The Job-returning methods pass this object to the interface's
 * DefaultImpls, which hold that logic. Nothing here keeps only one row selected: a caller must run
 * clearAll before changeCallbackPhoneNumber to get a single selection.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;
import org.greenrobot.eventbus.EventBus;
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import ui.callback.CallbackPhoneNumber;






import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;


public final class CallbackPhoneNumberDaoImpl implements CallbackPhoneNumberDao {
  /**
   * Every statement, query and transaction below goes through this one database.
   */
  private final RoomDatabase database;

  /**
   * Used only by replaceAll, which inserts each list element through this adapter inside one
   * transaction.
   */
  private final EntityInsertionAdapter<CallbackPhoneNumber> insertAdapter;

  /**
   * Each SharedSQLiteStatement is compiled once and reused; each use acquires it and releases it
   * in a finally block, so a failure does not keep it held.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement clearSelectionStatement;

  private final SharedSQLiteStatement selectStatement;

  public CallbackPhoneNumberDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<CallbackPhoneNumber>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, while any other id is written as is. OR REPLACE makes
        // a row that clashes on a uniqueness constraint be replaced instead of failing the insert.
        return "INSERT OR REPLACE INTO `callback_phone_number` (`id`,`phone_number`,`label`,`country_flag_res`,`selected`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CallbackPhoneNumber entity) {
        // Parameters are bound by position to match the column list above: 1 id, 2 phone_number, 3
        // label, 4 country_flag_res, 5 selected.
        statement.bindLong(1, entity.getId());
        if (entity.getPhoneNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPhoneNumber());
        }
        if (entity.getLabel() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLabel());
        }
        statement.bindLong(4, entity.getCountryFlagRes());
        final int _tmp;
        // The boolean is stored as 1 or 0, and the read paths below turn any non-zero value back
        // into true.
        _tmp = entity.isSelected() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row is removed.
        final String query = "DELETE FROM callback_phone_number ";
        return query;
      }
    };
    this.clearSelectionStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Only changes rows currently marked 1; all rows stay in the table.
        final String query = "UPDATE callback_phone_number SET selected = 0 WHERE selected == 1 ";
        return query;
      }
    };
    this.selectStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // If no row has this id, the update changes nothing and no error is raised.
        final String query = "UPDATE callback_phone_number SET selected = 1 WHERE id = ? ";
        return query;
      }
    };
  }

  /**
   * Returns an empty list because every column maps to a string, int or boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Job deleteAllAsync() {
    // Delegates to the interface's default implementation, passing this DAO as the receiver. The
    // same pattern is used by the other Job-returning methods.
    return CallbackPhoneNumberDao.DefaultImpls.deleteAllAsync(CallbackPhoneNumberDaoImpl.this);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    // CoroutinesRoom.execute runs the callable as a suspend call, and the true argument asks for a
    // transaction. From Java it returns Object, which is either the result or the coroutine
    // suspended marker.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Marking the transaction successful before endTransaction commits it. If
          // executeUpdateDelete throws, endTransaction rolls the delete back.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Job changeCallbackPhoneNumberAsync(final int id) {
    database.beginTransaction();
    try {
      final Job _result = CallbackPhoneNumberDao.DefaultImpls.changeCallbackPhoneNumberAsync(CallbackPhoneNumberDaoImpl.this, id);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Job replaceCallbackPhoneNumbersAsync(final List<? extends CallbackPhoneNumber> list) {
    return CallbackPhoneNumberDao.DefaultImpls.replaceCallbackPhoneNumbersAsync(CallbackPhoneNumberDaoImpl.this, list);
  }

  @Override
  public Job removePwProxyCallbackNumber(final CallbackPhoneNumber callBackPhoneNumber,
      final EventBus eventBus) {
    return CallbackPhoneNumberDao.DefaultImpls.removePwProxyCallbackNumber(CallbackPhoneNumberDaoImpl.this, callBackPhoneNumber, eventBus);
  }

  @Override
  public LiveData<Integer> observeCount() {
    // Counts only selected rows. For example, a table of three numbers with one selected gives 1,
    // and an empty table gives 0.
    final String _sql = "SELECT COUNT(*) FROM callback_phone_number WHERE selected = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker re-runs the callable whenever callback_phone_number changes and
    // pushes the new count to observers. The false argument means the query does not run in a
    // transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"callback_phone_number"}, false, new Callable<Integer>() {
      @Override
      public java.lang.Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY returns a single row, so the first row holds the count.
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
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
        // The query object is reused on every re-run of the LiveData callable, so it is released
        // only when the callable is finalized rather than after each run.
        _statement.release();
      }
    });
  }

  @Override
  public List<CallbackPhoneNumber> getAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room checks here that this blocking query is not called from inside a suspending
    // transaction.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name, and the lookup throws if the table lacks a column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfCountryFlagRes = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      // The list is sized to the row count, so an empty table returns an empty list rather than
      // null.
      final List<CallbackPhoneNumber> _result = new ArrayList<CallbackPhoneNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallbackPhoneNumber _item;
        final String _tmpPhoneNumber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null;
        } else {
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        }
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        final int _tmpCountryFlagRes;
        _tmpCountryFlagRes = _cursor.getInt(_cursorIndexOfCountryFlagRes);
        // The constructor takes only number, label and flag resource. The id and the selected flag
        // are set afterwards through setters.
        _item = new CallbackPhoneNumber(_tmpPhoneNumber,_tmpLabel,_tmpCountryFlagRes);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> continuation) {
    // Despite its name, this runs the clear-selection statement, so it unselects every row and
    // deletes none.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearSelectionStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          clearSelectionStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object changeCallbackPhoneNumber(final int id, final Continuation<? super Unit> continuation) {
    // Sets the flag on the row with this id only. Other selected rows stay selected unless
    // clearAll ran first.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = selectStatement.acquire();
        // The id is bound before the transaction starts, and the bound statement is released in
        // the finally block.
        _stmt.bindLong(1, id);
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          selectStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object replaceAll(final List<? extends CallbackPhoneNumber> list, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // Each element is upserted. Rows absent from the list are kept, and an empty list
          // changes nothing.
          insertAdapter.insert(list);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<CallbackPhoneNumber>> observeAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes the same rows getAll returns and re-queries whenever the table changes. The cursor
    // mapping matches getAll.
    return database.getInvalidationTracker().createLiveData(new String[]{"callback_phone_number"}, false, new Callable<List<CallbackPhoneNumber>>() {
      @Override
      public List<CallbackPhoneNumber> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfCountryFlagRes = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
          final List<CallbackPhoneNumber> _result = new ArrayList<CallbackPhoneNumber>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CallbackPhoneNumber _item;
            final String _tmpPhoneNumber;
            if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
              _tmpPhoneNumber = null;
            } else {
              _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            }
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final int _tmpCountryFlagRes;
            _tmpCountryFlagRes = _cursor.getInt(_cursorIndexOfCountryFlagRes);
            _item = new CallbackPhoneNumber(_tmpPhoneNumber,_tmpLabel,_tmpCountryFlagRes);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final boolean _tmpSelected;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSelected);
            _tmpSelected = _tmp != 0;
            _item.setSelected(_tmpSelected);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public CallbackPhoneNumber findByNumber(final String number) {
    // LIMIT 1 returns only the first match. A null number binds NULL, and = NULL matches no row,
    // so the method returns null.
    final String _sql = "SELECT * FROM callback_phone_number WHERE phone_number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfCountryFlagRes = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final CallbackPhoneNumber _result;
      // If no row matches, the result is null rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpPhoneNumber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null;
        } else {
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        }
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        final int _tmpCountryFlagRes;
        _tmpCountryFlagRes = _cursor.getInt(_cursorIndexOfCountryFlagRes);
        _result = new CallbackPhoneNumber(_tmpPhoneNumber,_tmpLabel,_tmpCountryFlagRes);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _result.setSelected(_tmpSelected);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
