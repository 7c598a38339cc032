/*
 * Adds insert and update/delete execution to SqliteProgramBinder for a compiled SQLiteStatement,
 * while binding still goes through the superclass.
 */
package app.db.sqlite;

import android.database.sqlite.SQLiteStatement;

import app.db.SqlCompiledStatement;

class SqliteStatementWrapper extends SqliteProgramBinder implements SqlCompiledStatement {

    /**
     * The same object the superclass binds through, kept under its SQLiteStatement type so the
     * execute methods can be called on it.
     */
    private final SQLiteStatement statement;

    SqliteStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
