package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;

import app.chat.Extension;
import app.chat.ExtensionDao2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ExtensionDao2 over the extensions table: the dialer's search. The query is a GLOB pattern
 * ("*ann*"), matched without regard to case against the name and the extension number of every
 * extension that is not archived; the rows come back through ExtensionDao.getByUserIds, ordered by name.
 */
public final class ExtensionDaoImpl extends ExtensionDao2 {
  private final RoomDatabase __db;

  public ExtensionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<Extension> searchExtensions(String query) {
    __db.assertNotSuspendingTransaction();
    final ArrayList<String> _userIds = new ArrayList<String>();
    final Cursor _cursor = __db.query(new SimpleSQLiteQuery(
        "SELECT user_id FROM extensions WHERE archived = 0 AND (lower(name) GLOB lower(?) OR extension GLOB ?) ORDER BY name",
        new Object[]{query, query}));
    try {
      while (_cursor.moveToNext()) {
        _userIds.add(_cursor.getString(0));
      }
    } finally {
      _cursor.close();
    }
    if (_userIds.isEmpty()) {
      return new ArrayList<Extension>();
    }
    final List<Extension> _result = ((RoomDb) __db).getExtensionsDao().getByUserIds(_userIds);
    // getByUserIds keeps no order: put the rows back in the query's order (by name).
    Collections.sort(_result, (a, b) -> Integer.compare(_userIds.indexOf(a.getUserId()), _userIds.indexOf(b.getUserId())));
    return _result;
  }
}
