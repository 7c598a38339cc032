package app.db;

/**
 * bindTo must supply a value for each placeholder in getSql.
 */
public interface SqlQuery {

    /**
     * The SQL query. This query can have placeholders(?) for arguments.
     */
    String getSql();

    /**
     * Callback to bind the query arguments.
     */
    void bindTo(SqlStatement statement);

}
