/*
 * Bindable statement that runs as an insert or an update/delete.
 */
package app.db;

public interface SqlCompiledStatement extends SqlStatement {

    long executeInsert();

    int executeUpdateDelete();
}
