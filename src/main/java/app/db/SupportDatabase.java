/*
 * Database abstraction covering compiled statements, transactions with begin, mark-successful and
 * end calls, and plain or argument-bearing SQL execution. It also exposes cursor queries built
 * from raw SQL or from a SqlQuery, with an optionally cancellable variant.
 */
package app.db;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {

    SqlCompiledStatement compileStatement(String sql);

    void beginTransaction();
    void endTransaction();
    void setTransactionSuccessful();
    boolean inTransaction();

    List<Pair<String, String>> getAttachedDatabases();
    boolean isWriteAheadLoggingEnabled();

    boolean isOpen();
    String getPath();
    void beginTransactionNonExclusive();

    void execute(String sql) throws SQLException;
    void executeWithArgs(String sql, Object[] args) throws SQLException;

    Cursor rawQuery(String query);
    Cursor query(SqlQuery query);
    Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal);
}
