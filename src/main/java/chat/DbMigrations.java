/*
 * Supplies Room with one Migration per version step, and every step does the same work. Each step
 * is built by rebuild and calls rebuildSchema. rebuildSchema lists the app's tables and views from
 * sqlite_master, drops them in a fixed order and then recreates the schema through RoomDb_Impl's
 * schema delegate. No step depends on what an earlier step left, so a chain of several steps
 * simply rebuilds more than once.
 */
package chat;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zenvavan.glocomgo.roomdb.RoomDb_Impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The Room migrations App adds to RoomDb: versions 29 to 54, one step each (MIGRATION_1 is 29 to
 * 30, MIGRATION_25 is 53 to 54, the version RoomDb_Impl creates).
 *
 * The schemas of those older versions are not kept, so every step is a full rebuild: it drops
 * all of the app's tables and views, whatever their names were, and creates the current schema
 * with the same statements as RoomDb_Impl's createAllTables. Any old version therefore ends at
 * the current schema; stored rows are not carried over (the app fetches them from the server
 * again). Versions below 29 have no path and fall back to Room's destructive migration.
 */
public final class DbMigrations {

    /**
     * The lowest version with a path; step 1 starts from it.
     */
    private static final int FIRST_VERSION = 29;

    /**
     * Each field is one step. A missing step in the middle would leave every version below it
     * without a path.
     */
    public static final Migration MIGRATION_1 = rebuild(1);
    public static final Migration MIGRATION_2 = rebuild(2);
    public static final Migration MIGRATION_3 = rebuild(3);
    public static final Migration MIGRATION_4 = rebuild(4);
    public static final Migration MIGRATION_5 = rebuild(5);
    public static final Migration MIGRATION_6 = rebuild(6);
    public static final Migration MIGRATION_7 = rebuild(7);
    public static final Migration MIGRATION_8 = rebuild(8);
    public static final Migration MIGRATION_9 = rebuild(9);
    public static final Migration MIGRATION_10 = rebuild(10);
    public static final Migration MIGRATION_11 = rebuild(11);
    public static final Migration MIGRATION_12 = rebuild(12);
    public static final Migration MIGRATION_13 = rebuild(13);
    public static final Migration MIGRATION_14 = rebuild(14);
    public static final Migration MIGRATION_15 = rebuild(15);
    public static final Migration MIGRATION_16 = rebuild(16);
    public static final Migration MIGRATION_17 = rebuild(17);
    public static final Migration MIGRATION_18 = rebuild(18);
    public static final Migration MIGRATION_19 = rebuild(19);
    public static final Migration MIGRATION_20 = rebuild(20);
    public static final Migration MIGRATION_21 = rebuild(21);
    public static final Migration MIGRATION_22 = rebuild(22);
    public static final Migration MIGRATION_23 = rebuild(23);
    public static final Migration MIGRATION_24 = rebuild(24);
    public static final Migration MIGRATION_25 = rebuild(25);

    private DbMigrations() {
    }

    /** Step number n goes from version 28 + n to 29 + n. */
    private static Migration rebuild(int n) {
        // n = 10 gives from = 38, so that step goes from version 38 to 39.
        int from = FIRST_VERSION - 1 + n;
        return new Migration(from, from + 1) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                rebuildSchema(database);
            }
        };
    }

    /**
     * Drops every table and view of the app (Room's and SQLite's own tables stay), virtual tables
     * first so that their shadow tables go with them, then creates the current schema.
     */
    static void rebuildSchema(SupportSQLiteDatabase database) {
        List<String> views = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        // ESCAPE makes the underscore literal, so only names starting with "sqlite_" are skipped;
        // unescaped, "_" would match any character. android_metadata and room_master_table are
        // kept by name.
        Cursor cursor = database.query("SELECT type, name, sql FROM sqlite_master WHERE type IN (?, ?)"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name NOT IN (?, ?)",
                new Object[]{"table", "view", "android_metadata", "room_master_table"});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String sql = cursor.getString(2);
                if ("view".equals(cursor.getString(0))) {
                    views.add(name);
                } else if (sql != null && sql.toUpperCase().startsWith("CREATE VIRTUAL TABLE")) {
                    // Inserting at index 0 puts virtual tables ahead of every ordinary table, in
                    // reverse order of discovery.
                    tables.add(0, name);
                } else {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        // All views are dropped before any table.
        for (String view : views) {
            // Backtick quoting, with inner backticks doubled, lets names holding spaces, keywords
            // or backticks still drop.
            database.execSQL("DROP VIEW IF EXISTS `" + view.replace("`", "``") + "`");
        }
        for (String table : tables) {
            // IF EXISTS keeps the loop going when a shadow table already went with its virtual
            // table.
            database.execSQL("DROP TABLE IF EXISTS `" + table.replace("`", "``") + "`");
        }
        // Runs on the emptied database, so the create statements meet no leftover table or view of
        // the same name.
        new RoomDb_Impl().createSchemaDelegate().createAllTables(database);
    }
}
