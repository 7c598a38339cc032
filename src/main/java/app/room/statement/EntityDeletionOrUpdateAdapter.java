/*
 * Runs a shared compiled statement for one entity, with subclasses supplying the SQL and the bind
 * step. It returns the number of rows changed and releases the statement even if execution throws.
 */
package app.room.statement;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityDeletionOrUpdateAdapter<T> extends SharedSQLiteStatement {

	public EntityDeletionOrUpdateAdapter(RoomDatabase roomDatabase) {
		super(roomDatabase);
	}

	protected abstract void bind(SupportSQLiteStatement sqlCompiledStatement, T entity);

	public final int executeAndCount(T entity) {
		SupportSQLiteStatement acquire = acquire();
		try {
			bind(acquire, entity);
			return acquire.executeUpdateDelete();
		} finally {
			release(acquire);
		}
	}
}
