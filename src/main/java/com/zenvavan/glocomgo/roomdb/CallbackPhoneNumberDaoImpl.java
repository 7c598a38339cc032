package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.j0_2;

import ui.callback.CallbackPhoneNumber;

import app.room.statement.f_2;
import app.room.statement.h_2;
import app.room.statement.l_2;
import app.room.statement.m_2;

import fj.z_2;

import i5.b_2;
import i5.c_2;

import ij.d_2;

import app.db.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import zj.x1_2;

/**
 * DAO for the callback_phone_number table. Statements bind parameters from index 1, and selected
 * is stored as 1 or 0.
 */
public final class CallbackPhoneNumberDaoImpl implements CallbackPhoneNumberDao {
  private final j0_2 database;

  private final h_2<CallbackPhoneNumber> insertAdapter;

  private final m_2 deleteAllStatement;

  private final m_2 clearSelectionStatement;

  private final m_2 selectStatement;

  public CallbackPhoneNumberDaoImpl(final j0_2 database) {
    this.database = database;
    this.insertAdapter = new h_2<CallbackPhoneNumber>(database) {
      @Override
      public String d() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new id for unsaved entities. Any
        // other id replaces the existing row with that id.
        return "INSERT OR REPLACE INTO `callback_phone_number` (`id`,`phone_number`,`label`,`country_flag_res`,`selected`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void g(final k_2 statement, final CallbackPhoneNumber entity) {
        // Binding indexes 1 to 5 must follow the column order in the INSERT above.
        statement.O(1, entity.getId());
        if (entity.getPhoneNumber() == null) {
          statement.r0(2);
        } else {
          statement.r(2, entity.getPhoneNumber());
        }
        if (entity.getLabel() == null) {
          statement.r0(3);
        } else {
          statement.r(3, entity.getLabel());
        }
        statement.O(4, entity.getCountryFlagRes());
        final int _tmp;
        _tmp = entity.isSelected() ? 1 : 0;
        statement.O(5, _tmp);
      }
    };
    this.deleteAllStatement = new m_2(database) {
      @Override
      public String d() {
        final String query = "DELETE FROM callback_phone_number ";
        return query;
      }
    };
    this.clearSelectionStatement = new m_2(database) {
      @Override
      public String d() {
        // Only the selected flag is reset; no rows are deleted.
        final String query = "UPDATE callback_phone_number SET selected = 0 WHERE selected == 1 ";
        return query;
      }
    };
    this.selectStatement = new m_2(database) {
      @Override
      public String d() {
        // Sets only this id. Other rows keep their flag unless clearSelectionStatement runs first,
        // so a single selection depends on the caller.
        final String query = "UPDATE callback_phone_number SET selected = 1 WHERE id = ? ";
        return query;
      }
    };
  }

  /**
   * Returns an empty list because no type converters are used.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public x1_2 deleteAllAsync() {
    // This and the other async methods delegate to the interface's DefaultImpls.
    return CallbackPhoneNumberDao.DefaultImpls.deleteAllAsync(CallbackPhoneNumberDaoImpl.this);
  }

  @Override
  public Object deleteAll(final d_2<? super z_2> continuation) {
    return f_2.c(database, true, new Callable<z_2>() {
      @Override
      public z_2 call() throws Exception {
        final k_2 _stmt = deleteAllStatement.a();
        database.e();
        try {
          _stmt.v();
          database.E();
          return z_2.a;
        } finally {
          database.i();
          deleteAllStatement.f(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public x1_2 changeCallbackPhoneNumberAsync(final int id) {
    // The default implementation runs between e() and i(). E() is reached only if it returns
    // without throwing.
    database.e();
    try {
      final x1_2 _result = CallbackPhoneNumberDao.DefaultImpls.changeCallbackPhoneNumberAsync(CallbackPhoneNumberDaoImpl.this, id);
      database.E();
      return _result;
    } finally {
      database.i();
    }
  }

  @Override
  public x1_2 replaceCallbackPhoneNumbersAsync(final List<? extends CallbackPhoneNumber> list) {
    return CallbackPhoneNumberDao.DefaultImpls.replaceCallbackPhoneNumbersAsync(CallbackPhoneNumberDaoImpl.this, list);
  }

  @Override
  public x1_2 removePwProxyCallbackNumber(final CallbackPhoneNumber callBackPhoneNumber,
      final org.greenrobot.eventbus.c_2 eventBus) {
    return CallbackPhoneNumberDao.DefaultImpls.removePwProxyCallbackNumber(CallbackPhoneNumberDaoImpl.this, callBackPhoneNumber, eventBus);
  }

  @Override
  public LiveData<Integer> observeCount() {
    // COUNT(*) always yields one row, so the null branches below are reached only if that changes.
    final String _sql = "SELECT COUNT(*) FROM callback_phone_number WHERE selected = 1";
    final l_2 _statement = l_2.l(_sql, 0);
    return database.m().e(new String[]{"callback_phone_number"}, false, new Callable<Integer>() {
      @Override
      public java.lang.Integer call() throws Exception {
        final Cursor _cursor = c_2.c(database, _statement, false, null);
        try {
          final Integer _result;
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

      // The statement is released only when the callable is collected, because call() can run
      // again.
      @Override
      protected void finalize() {
        _statement.I();
      }
    });
  }

  @Override
  public List<CallbackPhoneNumber> getAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final l_2 _statement = l_2.l(_sql, 0);
    database.d();
    final Cursor _cursor = c_2.c(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = b_2.e(_cursor, "id");
      final int _cursorIndexOfPhoneNumber = b_2.e(_cursor, "phone_number");
      final int _cursorIndexOfLabel = b_2.e(_cursor, "label");
      final int _cursorIndexOfCountryFlagRes = b_2.e(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = b_2.e(_cursor, "selected");
      // The list is sized from the cursor row count, so an empty table gives an empty list, not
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
        // The constructor takes three fields. id and selected are set afterwards through setters.
        _item = new CallbackPhoneNumber(_tmpPhoneNumber,_tmpLabel,_tmpCountryFlagRes);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        // Any nonzero value counts as selected.
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.I();
    }
  }

  @Override
  public Object clearAll(final d_2<? super z_2> continuation) {
    return f_2.c(database, true, new Callable<z_2>() {
      @Override
      public z_2 call() throws Exception {
        final k_2 _stmt = clearSelectionStatement.a();
        database.e();
        try {
          _stmt.v();
          database.E();
          return z_2.a;
        } finally {
          database.i();
          clearSelectionStatement.f(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object changeCallbackPhoneNumber(final int id, final d_2<? super z_2> continuation) {
    return f_2.c(database, true, new Callable<z_2>() {
      @Override
      public z_2 call() throws Exception {
        final k_2 _stmt = selectStatement.a();
        _stmt.O(1, id);
        database.e();
        try {
          _stmt.v();
          database.E();
          return z_2.a;
        } finally {
          database.i();
          selectStatement.f(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object replaceAll(final List<? extends CallbackPhoneNumber> list, final d_2<? super z_2> continuation) {
    return f_2.c(database, true, new Callable<z_2>() {
      @Override
      public z_2 call() throws Exception {
        database.e();
        try {
          // Inserts or replaces by id. Rows missing from the list are kept, so this is not a full
          // replacement without deleteAll first.
          insertAdapter.h(list);
          database.E();
          return z_2.a;
        } finally {
          database.i();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<CallbackPhoneNumber>> observeAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final l_2 _statement = l_2.l(_sql, 0);
    return database.m().e(new String[]{"callback_phone_number"}, false, new Callable<List<CallbackPhoneNumber>>() {
      @Override
      public List<CallbackPhoneNumber> call() throws Exception {
        final Cursor _cursor = c_2.c(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = b_2.e(_cursor, "id");
          final int _cursorIndexOfPhoneNumber = b_2.e(_cursor, "phone_number");
          final int _cursorIndexOfLabel = b_2.e(_cursor, "label");
          final int _cursorIndexOfCountryFlagRes = b_2.e(_cursor, "country_flag_res");
          final int _cursorIndexOfSelected = b_2.e(_cursor, "selected");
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
        _statement.I();
      }
    });
  }

  @Override
  public CallbackPhoneNumber findByNumber(final String number) {
    // Without ORDER BY, which duplicate comes back is not fixed. A null number binds NULL, which
    // never matches with =, so the result is null.
    final String _sql = "SELECT * FROM callback_phone_number WHERE phone_number = ? LIMIT 1";
    final l_2 _statement = l_2.l(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.r0(_argIndex);
    } else {
      _statement.r(_argIndex, number);
    }
    database.d();
    final Cursor _cursor = c_2.c(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = b_2.e(_cursor, "id");
      final int _cursorIndexOfPhoneNumber = b_2.e(_cursor, "phone_number");
      final int _cursorIndexOfLabel = b_2.e(_cursor, "label");
      final int _cursorIndexOfCountryFlagRes = b_2.e(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = b_2.e(_cursor, "selected");
      final CallbackPhoneNumber _result;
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
      _statement.I();
    }
  }
}
