/*
 * Opens the app's SQLite database at schema version 42, with two tables for extension favorites
 * and favorite contacts. A version change drops both tables, recreates them empty and removes the
 * extensions checksum key from the "profile" preferences. clearDatabase empties both tables and
 * the App.roomDb stores but keeps the tables.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvavan.glocomgo.App;

import app.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String TAG = DatabaseHelper.class.getSimpleName();
  /**
   * Raising this value makes SQLiteOpenHelper call onUpgrade, which discards every row in both
   * tables.
   */
  private static final int DATABASE_VERSION = 42;
  Context context;

  public DatabaseHelper(Context context) {
    super(context, "com.zenvavan.glocom_next.db.sqlite", null, DATABASE_VERSION);
    this.context = context;
    Logger.debug(TAG, "Database <init>");
  }

  /**
   * Deletes every row from both SQLite tables and then from each App.roomDb store. The tables
   * themselves remain.
   */
  private void clearTables(SQLiteDatabase db) {
    db.delete(ExtensionsFavoritesSchema.ExtensionFavAnnotation.TABLE, null, null);
    db.delete(FavoriteContactsTable.FavoriteContactAnnotation.TABLE, null, null);
    App.roomDb.getChatSessionDao().clear();
    App.roomDb.getFileDao().clearAll();
    App.roomDb.getPwEventDao().clearAll();
    App.roomDb.getVoicemailDao().deleteAllParticipants();
    App.roomDb.getChatDao().clearAll();
    App.roomDb.getChatMessageDao().clear();
    App.roomDb.getRegistrationDao().deleteAll();
    App.roomDb.getSmsDao().deleteAll();
    App.roomDb.getServerInfoDao().clear();
    App.roomDb.getExtensionDao().deleteAll();
    App.roomDb.getLogDao().clearMessages();
    App.roomDb.getMeetingDao().deleteAll();
    App.roomDb.getPresenceDao().clearAll();
    App.roomDb.getCallbackPhoneNumberDao().deleteAllAsync();
    App.roomDb.getExtensionsDao().clearAll();
    App.roomDb.getSettingsDao().deleteAll();
    App.roomDb.getCallHistoryDao().deleteAll();
    App.roomDb.getContactDao().clearContacts();
    App.roomDb.getAttachmentDao().deleteAll();
  }

  private void dropTables(SQLiteDatabase db) {
    // IF EXISTS keeps the drop from failing when a table is absent.
    db.execSQL("DROP TABLE IF EXISTS " + ExtensionsFavoritesSchema.ExtensionFavAnnotation.TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + FavoriteContactsTable.FavoriteContactAnnotation.TABLE);
  }

  public void clearDatabase() {
    Logger.info(TAG, "clearing database...");
    // getWritableDatabase opens the database and first runs onCreate or onUpgrade if the file is
    // new or its version is older.
    clearTables(getWritableDatabase());
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.debug(TAG, "onCreate");
    db.execSQL(ExtensionsFavoritesSchema.createTableSql());
    db.execSQL(FavoriteContactsTable.createTableSql());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.debug(TAG, "onUpgrade, old: " + oldVersion + ", new: " + newVersion);
    // No data is migrated: both tables are dropped and rebuilt through onCreate, so stored
    // favorites are lost on any version change.
    dropTables(db);
    onCreate(db);
    // apply writes the preference removal asynchronously.
    context.getSharedPreferences("profile", Context.MODE_PRIVATE)
      .edit()
      .remove("KEY_EXTENSIONS_PW_CHECKSUM")
      .apply();
  }
}
