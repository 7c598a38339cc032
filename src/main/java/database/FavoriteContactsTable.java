/*
 * Names the favorite contacts table, builds its CREATE TABLE statement and reads back every stored
 * contact id.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactsTable {

  interface FavoriteContactAnnotation {
    String TABLE = "favorite_contacts";
    String CONTACT_ID = "contact_id";
  }

  public static List<Long> loadContactIds(final SQLiteDatabase db) {
    final List<Long> contactIds = new ArrayList<>();

    // Queries all columns and all rows with no filter or ordering; an empty table yields an empty
    // list.
    final Cursor cursor = db.query(FavoriteContactAnnotation.TABLE, null, null, null, null, null, null);
    while (cursor.moveToNext()) {
      final Long contactId = cursor.getLong(cursor.getColumnIndex(FavoriteContactAnnotation.CONTACT_ID));
      contactIds.add(contactId);
    }
    cursor.close();
    return contactIds;
  }

  public static String createTableSql() {
    return "CREATE TABLE " + FavoriteContactAnnotation.TABLE + "(" +
      BaseColumns._ID + " INTEGER PRIMARY KEY," +
      FavoriteContactAnnotation.CONTACT_ID + " TEXT" +
      ")";
  }
}
