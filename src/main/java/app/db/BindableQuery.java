/*
 * Holds SQL text with an optional argument array and, when bindTo is called, binds each argument
 * to its placeholder according to its runtime type.
 */
package app.db;

public final class BindableQuery implements SqlQuery {
    private final String sql;
    private final Object[] args;

    /**
     * args may be null, in which case bindArgs binds nothing.
     */
    public BindableQuery(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    public BindableQuery(String sql) {
        this(sql, null);
    }


    /**
     * Float and the integer boxes widen to double and long, and Boolean is stored as a number; for
     * example, true binds long 1.
     */
    private static void bindArg(SqlStatement sqlStatement, int index, Object arg) {
        if (arg == null) {
            sqlStatement.bindNull(index);
        } else if (arg instanceof byte[]) {
            sqlStatement.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            sqlStatement.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            sqlStatement.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            sqlStatement.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            sqlStatement.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            sqlStatement.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            sqlStatement.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            sqlStatement.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            // Provide compatibility with Boolean.
            Boolean bool = (Boolean) arg;
            sqlStatement.bindLong(index, bool ? 1 : 0);
        } else {
            // Any other type, such as a Character or a Date, stops binding with an exception, and
            // placeholders bound before it stay bound.
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }

    public static void bindArgs(SqlStatement sqlStatement, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        final int size = bindArgs.length;
        for (int i = 0; i < size; i++) {
            Object arg = bindArgs[i];
            // Array position i maps to placeholder i+1 because statement indices start at 1; args
            // {"a", 5} bind "a" at 1 and 5 at 2.
            bindArg(sqlStatement, i + 1, arg);
        }
    }

    @Override
    public void bindTo(SqlStatement statement) {
        bindArgs(statement, args);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
