/*
 * Inserts entities through a shared compiled statement that subclasses create and bind. Each
 * method acquires the statement once, binds and executes it per entity, and releases it in
 * finally. A failure partway through a batch leaves the earlier rows inserted unless the caller
 * wraps the call in a transaction.
 */
package app.room.statement;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {

	public EntityInsertionAdapter(RoomDatabase roomDatabase) {
		super(roomDatabase);
	}

	protected abstract void bind(SupportSQLiteStatement sqlCompiledStatement, T entity);

	public final void insert(Iterable<? extends T> entities) {
		SupportSQLiteStatement acquire = this.acquire();
		try {
			for (T t : entities) {
				this.bind(acquire, t);
				acquire.executeInsert();
			}
		} finally {
			this.release(acquire);
		}
	}

	public final void insert(T entity) {
		SupportSQLiteStatement acquire = this.acquire();
		try {
			this.bind(acquire, entity);
			acquire.executeInsert();
		} finally {
			this.release(acquire);
		}
	}

	/**
	 * Returns whatever executeInsert yields for the single bound entity.
	 */
	public final long insertAndReturnId(T entity) {
		SupportSQLiteStatement acquire = this.acquire();
		try {
			this.bind(acquire, entity);
			return acquire.executeInsert();
		} finally {
			this.release(acquire);
		}
	}

	public final List<Long> insertAndReturnIdsList(Collection<? extends T> collection) {
		SupportSQLiteStatement acquire = this.acquire();
		try {
			// Ids follow the collection's iteration order. i always equals the list's current
			// size, so add(i, …) appends.
			List<Long> list = new ArrayList<>(collection.size());
			int i = 0;
			for (T t : collection) {
				this.bind(acquire, t);
				list.add(i, acquire.executeInsert());
				i++;
			}
			return list;
		} finally {
			this.release(acquire);
		}
	}
}
