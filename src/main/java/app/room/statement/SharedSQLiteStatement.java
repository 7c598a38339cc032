/*
 * Caches one compiled statement per instance and lends it to one user at a time. acquire claims it
 * with a compare-and-set on inUse; if it is already claimed, that caller gets a freshly compiled
 * statement. release clears inUse only when the cached statement comes back, so a fresh one is
 * simply dropped.
 */
package app.room.statement;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement {
	private final RoomDatabase database;
	private final AtomicBoolean inUse = new AtomicBoolean(false);
	private volatile SupportSQLiteStatement statement;

	public SharedSQLiteStatement(RoomDatabase database) {
		this.database = database;
	}

	private SupportSQLiteStatement createStatement() {
		return this.database.compileStatement(this.createQuery());
	}

	private SupportSQLiteStatement obtainStatement(boolean canUseCached) {
		SupportSQLiteStatement result;
		if (canUseCached) {
			// This null check is not locked, but only a thread that won the compare-and-set
			// reaches it.
			if (this.statement == null) {
				this.statement = this.createStatement();
			}

			result = this.statement;
		} else {
			result = this.createStatement();
		}

		return result;
	}

	public SupportSQLiteStatement acquire() {
		this.assertNotMainThread();
		return this.obtainStatement(this.inUse.compareAndSet(false, true));
	}

	protected void assertNotMainThread() {
		this.database.assertNotMainThread();
	}

	protected abstract String createQuery();

	public void release(SupportSQLiteStatement statement) {
		if (statement == this.statement) {
			this.inUse.set(false);
		}
	}
}
