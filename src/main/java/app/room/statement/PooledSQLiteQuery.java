/*
 * Pools reusable query objects that hold a SQL string and typed bind arguments, keyed by capacity
 * in a sorted map. acquire takes the smallest pooled object large enough, or builds a new one, and
 * resets its SQL and argument count. Callers bind values by 1-based index, bindTo replays them
 * onto another statement, and releaseToPool returns the object. All pool access is synchronized on
 * POOL.
 */
package app.room.statement;

import app.db.SqlQuery;
import app.db.SqlStatement;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledSQLiteQuery implements SqlQuery, SqlStatement {

	/**
	 * Keyed by capacity, so at most one object per capacity is pooled; putting another of the same
	 * capacity replaces the earlier one.
	 */
	static final TreeMap<Integer, PooledSQLiteQuery> POOL = new TreeMap<>();

	int argCount;
	final int capacity;
	// binding type per index: 1 null, 2 long, 3 double, 4 string, 5 blob
	private final int[] bindingTypes;
	final long[] longArgs;
	final double[] doubleArgs;
	final String[] stringArgs;
	final byte[][] blobArgs;
	private volatile String query;

	private PooledSQLiteQuery(int maximumArgCount) {
		capacity = maximumArgCount;
		// Arrays get one extra slot because bind indexes start at 1. Slot 0 is never written by
		// the bind methods.
		bindingTypes = new int[maximumArgCount + 1];
		longArgs = new long[maximumArgCount + 1];
		doubleArgs = new double[maximumArgCount + 1];
		stringArgs = new String[maximumArgCount + 1];
		blobArgs = new byte[maximumArgCount + 1][];
	}

	// once the pool grows past 15 entries, drop the largest ones down to 10
	private static void trimPool() {
		if (POOL.size() > 15) {
			int trimSize = POOL.size() - 10;
			Iterator<Integer> it = POOL.descendingKeySet().iterator();
			while (trimSize > 0) {
				it.next();
				it.remove();
				trimSize--;
			}
		}
	}

	public static PooledSQLiteQuery acquire(String query, int argCount) {
		synchronized(POOL) {
			// Takes the smallest capacity at or above argCount. For example, with pooled
			// capacities 2 and 8, a request for 3 gets the 8 and its argCount becomes 3.
			Map.Entry<Integer, PooledSQLiteQuery> entry = POOL.ceilingEntry(argCount);
			if (entry != null) {
				POOL.remove(entry.getKey());
				PooledSQLiteQuery sqliteQuery = entry.getValue();
				// Bindings left from an earlier use are not cleared. bindTo reads indexes 1 to
				// argCount, so each of those must be bound again.
				sqliteQuery.init(query, argCount);
				return sqliteQuery;
			}
		}

		// Built outside the lock, with capacity exactly equal to argCount.
		PooledSQLiteQuery query2 = new PooledSQLiteQuery(argCount);
		query2.init(query, argCount);
		return query2;
	}

	public void releaseToPool() {
		synchronized(POOL) {
			POOL.put(capacity, this);
			trimPool();
		}
	}

	@Override
	public void bindLong(int index, long value) {
		bindingTypes[index] = 2;
		longArgs[index] = value;
	}

	@Override
	public void bindBlob(int index, byte[] value) {
		bindingTypes[index] = 5;
		blobArgs[index] = value;
	}

	@Override
	public void bindTo(SqlStatement statement) {
		for (int i = 1; i <= argCount; i++) {
			int bindingType = this.bindingTypes[i];
			// Type 0, meaning never bound, matches no branch, so that index is left unbound on the
			// target.
			if (bindingType != 1) {
				if (bindingType == 2) {
					statement.bindLong(i, this.longArgs[i]);
				} else if (bindingType != 3) {
					if (bindingType == 4) {
						statement.bindString(i, this.stringArgs[i]);
					} else if (bindingType == 5) {
						statement.bindBlob(i, this.blobArgs[i]);
					}
				} else {
					statement.bindDouble(i, this.doubleArgs[i]);
				}
			} else {
				statement.bindNull(i);
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public String getSql() {
		return this.query;
	}

	/**
	 * Copies slots 0 to argCount of the source. This object's capacity must be at least the
	 * source's argCount, and its own query and argCount are left unchanged.
	 */
	public void copyFrom(PooledSQLiteQuery query) {
		int argCount = query.getArgCount();
		System.arraycopy(query.bindingTypes, 0, bindingTypes, 0, argCount +1);
		System.arraycopy(query.longArgs, 0, longArgs, 0, argCount +1);
		System.arraycopy(query.stringArgs, 0, stringArgs, 0, argCount +1);
		System.arraycopy(query.blobArgs, 0, blobArgs, 0, argCount +1);
		System.arraycopy(query.doubleArgs, 0, doubleArgs, 0, argCount +1);
	}

	@Override
	public void bindString(int index, String value) {
		bindingTypes[index] = 4;
		stringArgs[index] = value;
	}

	@Override
	public void bindNull(int index) {
		bindingTypes[index] = 1;
	}

	public int getArgCount() {
		return this.argCount;
	}

	void init(String query, int argCount) {
		this.query = query;
		this.argCount = argCount;
	}

	@Override
	public void bindDouble(int column, double value) {
		bindingTypes[column] = 3;
		doubleArgs[column] = value;
	}
}
