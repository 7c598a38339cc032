/*
 * Adapts an Android SQLiteDatabase to the app's SupportDatabase interface. Transactions, plain
 * execution, path and attached-database lookups go straight to the wrapped instance. Queries hand
 * the framework an empty argument array. The SqlQuery then binds its own values inside a
 * CursorFactory, through a SqliteProgramBinder on the compiled SQLiteQuery. Compiled statements
 * come back wrapped in SqliteStatementWrapper. The class holds only the reference it is given, and
 * close closes that database.
 */
package app.db.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SupportSQLiteCompat;

import app.db.BindableQuery;
import app.db.SqlCompiledStatement;
import app.db.SqlQuery;
import app.db.SupportDatabase;

import java.io.IOException;
import java.util.List;

class FrameworkSqliteDatabase implements SupportDatabase {
    private final SQLiteDatabase database;
    /**
     * Empty selection args, so the framework binds nothing itself and leaves every placeholder to
     * the SqlQuery's bindTo in the cursor factory.
     */
    private static final String[] NO_ARGS = new String[0];

    FrameworkSqliteDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public boolean inTransaction() {
        return database.inTransaction();
    }

    @Override
    public boolean isWriteAheadLoggingEnabled() {
        return SupportSQLiteCompat.Api16Impl.isWriteAheadLoggingEnabled(database);
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void executeWithArgs(String sql, Object[] bindArgs) throws SQLException {
        database.execSQL(sql, bindArgs);
    }

    @Override
    public void beginTransactionNonExclusive() {
        database.beginTransactionNonExclusive();
    }

    @Override
    public Cursor queryWithSignal(final SqlQuery sqlQuery, CancellationSignal signal) {
        return SupportSQLiteCompat.Api16Impl.rawQueryWithFactory(database, sqlQuery.getSql(), NO_ARGS, null,
                signal, new SQLiteDatabase.CursorFactory() {
                    @Override
                    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                            String editTable,
                                            SQLiteQuery query) {
                        // Binding happens here, after the framework has compiled the SQL into
                        // query and before the cursor wraps it, which is the only point where the
                        // SQLiteQuery exists to receive values.
                        sqlQuery.bindTo(new SqliteProgramBinder(query));
                        return new SQLiteCursor(masterQuery, editTable, query);
                    }
                });
    }

    @Override
    public Cursor rawQuery(String sql) {
        // Wraps plain SQL in a BindableQuery so it takes the same cursor-factory path as query.
        return query(new BindableQuery(sql));
    }

    /**
     * Reference identity, not equality: true only when other is the very SQLiteDatabase instance
     * given to the constructor.
     */
    boolean wraps(SQLiteDatabase other) {
        return this.database == other;
    }

    @Override
    public void close() throws IOException {
        this.database.close();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public Cursor query(final SqlQuery sqlQuery) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                    String editTable,
                                    SQLiteQuery query) {
                sqlQuery.bindTo(new SqliteProgramBinder(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, sqlQuery.getSql(), NO_ARGS, null);
    }

    @Override
    public List<Pair<String, String>> getAttachedDatabases() {
        return database.getAttachedDbs();
    }

    @Override
    public void execute(String sql) throws SQLException {
        this.database.execSQL(sql);
    }

    @Override
    public SqlCompiledStatement compileStatement(String sql) {
        return new SqliteStatementWrapper(this.database.compileStatement(sql));
    }

    @Override
    public String getPath() {
        return database.getPath();
    }
}
