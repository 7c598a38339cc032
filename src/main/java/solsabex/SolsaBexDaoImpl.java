/*
 * Persists central phone book contacts and their numbers in two tables joined on cpbContactId =
 * contactId. It reads them back as a contact with its numbers, as paged joined rows, or as flat
 * rows for dialer search. Writes run through insertion adapters and reusable delete statements
 * inside transactions. Suspend methods hand their work to CoroutinesRoom.execute or
 * withTransaction, while blocking ones assert they are not inside a suspending transaction. Every
 * reader builds entities through readContact and readNumber, which find columns by name, so the
 * same code serves single-table and joined cursors.
 */
package solsabex;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.paging.DataSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room's implementation of {@link SolsaBexDao}, written in the form the Room compiler gives it:
 * the queries are the DAO's own SQL, and the entities are read by column name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SolsaBexDaoImpl implements SolsaBexDao {
  // Every statement and transaction in this class runs against this one database.
  private final RoomDatabase __db;

  // Inserts contacts with INSERT OR ABORT, so a contactId already present fails with a constraint
  // error; inside insertContactsAndNumbers that rolls the whole batch back.
  private final EntityInsertionAdapter<SolsaBexContact> __insertionAdapterOfSolsaBexContact;

  private final EntityInsertionAdapter<SolsaBexContactNumber> __insertionAdapterOfSolsaBexContactNumber;

  // Both shared statements delete every contact row. acquire hands out a reusable compiled
  // statement, and release must follow so the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearContacts;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllContacts;

  public SolsaBexDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSolsaBexContact = new EntityInsertionAdapter<SolsaBexContact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `central_phonebook_contacts` (`contactId`,`contact_type`,`full_name`,`email`,`company`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SolsaBexContact value) {
        // Bind indexes follow the column list in createQuery: 1 contactId, 2 contact_type, 3
        // full_name, 4 email, 5 company.
        stmt.bindLong(1, value.getContactId());
        // The contact type is stored as its integer code, and readers turn it back with fromCode.
        stmt.bindLong(2, SolsaBexContact.ContactType.Companion.toCode(value.getContactType()));
        bindNullable(stmt, 3, value.getFullName());
        bindNullable(stmt, 4, value.getEmail());
        bindNullable(stmt, 5, value.getCompany());
      }
    };
    this.__insertionAdapterOfSolsaBexContactNumber = new EntityInsertionAdapter<SolsaBexContactNumber>(__db) {
      @Override
      public String createQuery() {
        // nullif stores a numberId of 0 as NULL and any other value as given; for example, 0
        // becomes NULL and 42 stays 42.
        return "INSERT OR ABORT INTO `central_phonebook_contact_numbers` (`cpbContactId`,`number_type`,`number`,`numberId`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SolsaBexContactNumber value) {
        stmt.bindLong(1, value.getCpbContactId());
        stmt.bindLong(2, SolsaBexContactNumber.NumberType.Companion.toCode(value.getNumberType()));
        bindNullable(stmt, 3, value.getNumber());
        // Always binds the raw long; the zero-to-NULL mapping happens in the SQL, not here.
        stmt.bindLong(4, value.getNumberId());
      }
    };
    this.__preparedStmtOfClearContacts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM central_phonebook_contacts";
      }
    };
    this.__preparedStmtOfDeleteAllContacts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM central_phonebook_contacts";
      }
    };
  }

  // Maps a Java null to SQL NULL, because bindString does not accept null.
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public Object insertContactsAndNumbers(final List<SolsaBexContact> contacts,
      final List<SolsaBexContactNumber> numbers, final Continuation<? super Unit> continuation) {
    // The true flag makes CoroutinesRoom run the callable on the database's transaction
    // dispatcher, and the caller suspends until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Contacts go in before numbers within one transaction. If either insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls both back, so none of the
        // batch is kept.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSolsaBexContact.insert(contacts);
          __insertionAdapterOfSolsaBexContactNumber.insert(numbers);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The two wrappers invoke the interface's default bodies so they can be passed as the block that
  // withTransaction runs below.
  private Object superInsertContactsWithNumbers(List<SolsaBexContactWithNumbers> contacts,
      Continuation<? super Unit> continuation) {
    return SolsaBexDao.super.insertContactsWithNumbers(contacts, continuation);
  }

  private Object superDeleteAndInsertContactsWithNumbers(List<SolsaBexContactWithNumbers> contacts,
      Continuation<? super Unit> continuation) {
    return SolsaBexDao.super.deleteAndInsertContactsWithNumbers(contacts, continuation);
  }

  @Override
  public Object insertContactsWithNumbers(final List<SolsaBexContactWithNumbers> contacts,
      final Continuation<? super Unit> continuation) {
    // withTransaction opens one transaction, runs the default body with a continuation, and
    // commits only if the body finishes without throwing, so everything it writes commits or rolls
    // back together.
    return RoomDatabaseKt.withTransaction(__db,
        (Continuation<? super Unit> __cont) -> superInsertContactsWithNumbers(contacts, __cont), continuation);
  }

  @Override
  public Object deleteAndInsertContactsWithNumbers(final List<SolsaBexContactWithNumbers> contacts,
      final Continuation<? super Unit> continuation) {
    // Same wrapping as above: whatever the default body writes becomes visible as one unit or not
    // at all.
    return RoomDatabaseKt.withTransaction(__db,
        (Continuation<? super Unit> __cont) -> superDeleteAndInsertContactsWithNumbers(contacts, __cont), continuation);
  }

  @Override
  public void clearContacts() {
    // Room throws here when this is called within a suspending transaction's coroutine context,
    // since this blocking path does not join that transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearContacts.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement even when the delete throws.
      __preparedStmtOfClearContacts.release(_stmt);
    }
  }

  @Override
  public Object deleteAllContacts(final Continuation<? super Unit> continuation) {
    // Suspend variant of the same delete, run through CoroutinesRoom in a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllContacts.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAllContacts.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public DataSource.Factory<Integer, SolsaBexContactWithNumber> loadContactsWithNumbersPaged() {
    // The LEFT JOIN yields one row per number, plus a single row with null number columns for a
    // contact without numbers. For example, a contact with three numbers appears three times.
    final String _sql = "SELECT * FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return pagedFactory(_statement);
  }

  @Override
  public DataSource.Factory<Integer, SolsaBexContactWithNumber> searchContactsPaged(final String searchQuery) {
    // The name matches anywhere, while email and number match only by prefix, and the same text is
    // bound to all three placeholders. For example, "12" matches number 1234 and name "Room 12B"
    // but not number 5123. A null query makes every LIKE yield NULL, so no row matches.
    final String _sql = "SELECT DISTINCT * FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE full_name LIKE '%' || ? || '%' OR email LIKE ? || '%' OR number LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    for (int i = 1; i <= 3; i++) {
      if (searchQuery == null) {
        _statement.bindNull(i);
      } else {
        _statement.bindString(i, searchQuery);
      }
    }
    return pagedFactory(_statement);
  }

  // Each create() builds a fresh LimitOffsetDataSource over the same query. It pages with LIMIT
  // and OFFSET and watches both tables, so a write to either invalidates it and the paging list
  // asks for a new one.
  private DataSource.Factory<Integer, SolsaBexContactWithNumber> pagedFactory(final RoomSQLiteQuery _statement) {
    return new DataSource.Factory<Integer, SolsaBexContactWithNumber>() {
      @Override
      public LimitOffsetDataSource<SolsaBexContactWithNumber> create() {
        return new LimitOffsetDataSource<SolsaBexContactWithNumber>(__db, _statement, false, true,
            "central_phonebook_contacts", "central_phonebook_contact_numbers") {
          @Override
          protected List<SolsaBexContactWithNumber> convertRows(Cursor cursor) {
            final List<SolsaBexContactWithNumber> _res = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
              // One joined row becomes one pair; readNumber yields null for the contact-only row
              // of a LEFT JOIN.
              _res.add(new SolsaBexContactWithNumber(readContact(cursor), readNumber(cursor)));
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public Object searchContactsForDialer(final String searchQuery,
      final Continuation<? super List<SolsaBexContactForDialerSearch>> continuation) {
    // The INNER JOIN drops contacts without numbers, only the six selected columns are returned,
    // and DISTINCT folds identical rows; the match rules are those of searchContactsPaged.
    final String _sql = "SELECT DISTINCT central_phonebook_contacts.contactId, central_phonebook_contacts.full_name, central_phonebook_contact_numbers.number, central_phonebook_contacts.contact_type, central_phonebook_contacts.email, central_phonebook_contact_numbers.number_type FROM central_phonebook_contacts INNER JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE full_name LIKE '%' || ? || '%' OR email LIKE ? || '%' OR number LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    for (int i = 1; i <= 3; i++) {
      if (searchQuery == null) {
        _statement.bindNull(i);
      } else {
        _statement.bindString(i, searchQuery);
      }
    }
    // Cancelling the calling coroutine cancels the running query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False: a plain read, not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SolsaBexContactForDialerSearch>>() {
      @Override
      public List<SolsaBexContactForDialerSearch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
          final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "full_name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfContactType = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_type");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfNumberLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "number_type");
          final List<SolsaBexContactForDialerSearch> _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // A null number becomes an empty string, while a null name or email stays null.
            _result.add(new SolsaBexContactForDialerSearch(
                _cursor.getLong(_cursorIndexOfContactId),
                _cursor.isNull(_cursorIndexOfFullName) ? null : _cursor.getString(_cursorIndexOfFullName),
                _cursor.isNull(_cursorIndexOfNumber) ? "" : _cursor.getString(_cursorIndexOfNumber),
                SolsaBexContact.ContactType.Companion.fromCode(_cursor.getInt(_cursorIndexOfContactType)),
                _cursor.isNull(_cursorIndexOfEmail) ? null : _cursor.getString(_cursorIndexOfEmail),
                SolsaBexContactNumber.NumberType.Companion.fromCode(_cursor.getInt(_cursorIndexOfNumberLabel))));
          }
          return _result;
        } finally {
          _cursor.close();
          // release returns the query object to Room's pool, so it must not be touched after this.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public SolsaBexContactWithNumbers findContactByName(final String fullName) {
    // With no ORDER BY, LIMIT 1 takes whichever matching row the database yields first; for
    // example, "Ann" can match "Joanna". Only the contact columns of that row are used.
    final String _sql = "SELECT DISTINCT * FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE full_name LIKE '%' || ? || '%' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (fullName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fullName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    SolsaBexContact _contact = null;
    try {
      if (_cursor.moveToFirst()) {
        _contact = readContact(_cursor);
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    // Returns null when no name matches. Otherwise the numbers are loaded by id in a second query,
    // since the joined row holds at most one number.
    return _contact == null ? null : new SolsaBexContactWithNumbers(_contact, loadNumbers(_contact.getContactId()));
  }

  /**
   * The query yields only the contact's id; the contact and its numbers are then loaded by that id.
   */
  @Override
  public SolsaBexContactWithNumbers findContactByNumber(final String number) {
    // Prefix match on the number, so "555" matches 5551234. Rows with a null number never match,
    // so contacts without numbers are skipped.
    final String _sql = "SELECT central_phonebook_contacts.contactId FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE number LIKE ? || '%' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (number == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, number);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    Long _contactId = null;
    try {
      if (_cursor.moveToFirst()) {
        // Column 0 is the only selected column, contactId.
        _contactId = _cursor.getLong(0);
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    // The full contact then comes from getContactWithNumbers, which opens its own transaction;
    // null means no number matched.
    return _contactId == null ? null : getContactWithNumbers(_contactId);
  }

  @Override
  public SolsaBexContactWithNumbers getContactWithNumbers(final long contactId) {
    // Reads only the contact table; its numbers come from loadNumbers.
    final String _sql = "SELECT * FROM central_phonebook_contacts WHERE contactId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, contactId);
    __db.assertNotSuspendingTransaction();
    // The contact row and its number rows are read inside one transaction, so they reflect the
    // same database state.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      SolsaBexContactWithNumbers _result = null;
      try {
        if (_cursor.moveToFirst()) {
          SolsaBexContact _contact = readContact(_cursor);
          _result = new SolsaBexContactWithNumbers(_contact, loadNumbers(_contact.getContactId()));
        }
      } finally {
        _cursor.close();
        _statement.release();
      }
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The @Relation part: every number whose cpbContactId is the contact's id.
   */
  private List<SolsaBexContactNumber> loadNumbers(long contactId) {
    // IN with a single bound id acts as equality on cpbContactId.
    final String _sql = "SELECT `cpbContactId`,`number_type`,`number`,`numberId` FROM `central_phonebook_contact_numbers` WHERE `cpbContactId` IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, contactId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<SolsaBexContactNumber> _numbers = new ArrayList<>();
      while (_cursor.moveToNext()) {
        SolsaBexContactNumber n = readNumber(_cursor);
        // readNumber gives null only when all four columns are null, and such a row is dropped
        // from the list.
        if (n != null) {
          _numbers.add(n);
        }
      }
      return _numbers;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Column indexes are found by name on each call, and a missing column throws. The two tables
  // share no column names, so the lookup is also unambiguous in a SELECT * join.
  private static SolsaBexContact readContact(Cursor c) {
    final int iId = CursorUtil.getColumnIndexOrThrow(c, "contactId");
    final int iType = CursorUtil.getColumnIndexOrThrow(c, "contact_type");
    final int iName = CursorUtil.getColumnIndexOrThrow(c, "full_name");
    final int iEmail = CursorUtil.getColumnIndexOrThrow(c, "email");
    final int iCompany = CursorUtil.getColumnIndexOrThrow(c, "company");
    return new SolsaBexContact(
        c.getLong(iId),
        SolsaBexContact.ContactType.Companion.fromCode(c.getInt(iType)),
        c.isNull(iName) ? null : c.getString(iName),
        c.isNull(iEmail) ? null : c.getString(iEmail),
        c.isNull(iCompany) ? null : c.getString(iCompany));
  }

  /**
   * An embedded number whose columns are all null (a contact with no number in a LEFT JOIN) is null.
   */
  private static SolsaBexContactNumber readNumber(Cursor c) {
    final int iContact = CursorUtil.getColumnIndexOrThrow(c, "cpbContactId");
    final int iType = CursorUtil.getColumnIndexOrThrow(c, "number_type");
    final int iNumber = CursorUtil.getColumnIndexOrThrow(c, "number");
    final int iId = CursorUtil.getColumnIndexOrThrow(c, "numberId");
    if (c.isNull(iContact) && c.isNull(iType) && c.isNull(iNumber) && c.isNull(iId)) {
      return null;
    }
    SolsaBexContactNumber n = new SolsaBexContactNumber(
        c.getLong(iContact),
        SolsaBexContactNumber.NumberType.Companion.fromCode(c.getInt(iType)),
        c.isNull(iNumber) ? null : c.getString(iNumber));
    // numberId is set after construction because the constructor takes only the other three
    // columns.
    n.setNumberId(c.getLong(iId));
    return n;
  }

  // No type converters are needed, because type fields are converted by hand with toCode and
  // fromCode.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
