/*
 * Names the extension favorites table and builds its CREATE TABLE statement, with an integer _ID
 * primary key and an integer fav_extension column.
 */
package database;

import android.provider.BaseColumns;

public class ExtensionsFavoritesSchema {
  interface ExtensionFavAnnotation {
    String TABLE = "extensions_favorites";
    String FAV_EXTENSION = "fav_extension";
  }

  public static String createTableSql() {
    return "CREATE TABLE " + ExtensionFavAnnotation.TABLE + "(" +
        BaseColumns._ID + " INTEGER PRIMARY KEY," +
        ExtensionFavAnnotation.FAV_EXTENSION + " INTEGER" +
      ")";
  }
}
