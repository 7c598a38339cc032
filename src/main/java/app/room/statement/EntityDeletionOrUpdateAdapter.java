package app.room.statement;

import androidx.room.RoomDatabase;

import app.db.SqlCompiledStatement;

public abstract class EntityDeletionOrUpdateAdapter<T> extends SharedSQLiteStatement {

	public EntityDeletionOrUpdateAdapter(RoomDatabase roomDatabase) {
		super(roomDatabase);
	}

	protected abstract void bind(SqlCompiledStatement sqlCompiledStatement, T entity);

	/**
	 * Binds the entity onto the shared statement and returns executeUpdateDelete's changed-row
	 * count. The statement is released even if bind throws.
	 */
	public final int executeAndCount(T entity) {
		SqlCompiledStatement acquire = acquire();
		try {
			bind(acquire, entity);
			return acquire.executeUpdateDelete();
		} finally {
			release(acquire);
		}
	}
}
