/*
 * Exposes an SQLiteProgram through the app's SqlStatement interface, forwarding each bind and
 * close call unchanged. Index rules, such as the framework's 1-based parameter positions,
 * therefore apply as they are. FrameworkSqliteDatabase uses it so a SqlQuery can bind into a query
 * being compiled. SqliteStatementWrapper extends it for compiled statements.
 */
package app.db.sqlite;

import android.database.sqlite.SQLiteProgram;

import app.db.SqlStatement;

class SqliteProgramBinder implements SqlStatement {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }
}
