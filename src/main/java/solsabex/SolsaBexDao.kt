/*
 * Room data access for the phonebook tables. Bulk writes flatten contacts and their numbers into
 * one insert call. A full replace runs the delete and the insert inside a single transaction.
 * Reads come as paged join rows, a dialer projection, or single-contact lookups.
 */
package solsabex

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SolsaBexDao {

    @Insert
    suspend fun insertContactsAndNumbers(contacts: List<SolsaBexContact>, numbers: List<SolsaBexContactNumber>)

    @Transaction
    suspend fun insertContactsWithNumbers(contacts: List<SolsaBexContactWithNumbers>) {
        // Flattens nested input; for example, two contacts holding 3 and 0 numbers become 2
        // contact rows and 3 number rows.
        val contactOnly = mutableListOf<SolsaBexContact>()
        val numbersOnly = mutableListOf<SolsaBexContactNumber>()
        contacts.forEach{ c ->
            contactOnly.add(c.contact)
            // A null numbers list simply adds no rows.
            c.numbers?.forEach { n ->
                numbersOnly.add(n)
            }
        }
        // Contacts come before numbers in the parameter list, so parent rows exist when numbers
        // refer to them. Room's default abort strategy fails on a duplicate contactId and rolls
        // back the transaction.
        insertContactsAndNumbers(contactOnly, numbersOnly)
    }

    @Transaction
    suspend fun deleteAndInsertContactsWithNumbers(contacts: List<SolsaBexContactWithNumbers>) {
        // The delete cascades to all numbers, and because both steps share one transaction,
        // readers never see an empty phonebook.
        deleteAllContacts()
        insertContactsWithNumbers(contacts)
    }

    /**
     * A contact with 3 numbers yields 3 rows.
     */
    @Query("SELECT * FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId")
    fun loadContactsWithNumbersPaged(): DataSource.Factory<Int, SolsaBexContactWithNumber>

    @Transaction
    @Query("SELECT DISTINCT * FROM " +
        "central_phonebook_contacts " +
            "LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId " +
            "WHERE full_name LIKE '%' || :searchQuery || '%' " +
            "OR email LIKE :searchQuery || '%' " +
            "OR number LIKE :searchQuery || '%'")
    /**
     * Name matches anywhere, while email and number match only as a prefix; for example, "12"
     * matches "1234" but not "5123".
     */
    fun searchContactsPaged(searchQuery: String): DataSource.Factory<Int, SolsaBexContactWithNumber>

    @Query("SELECT DISTINCT central_phonebook_contacts.contactId, central_phonebook_contacts.full_name, central_phonebook_contact_numbers.number, " +
            "central_phonebook_contacts.contact_type, central_phonebook_contacts.email, central_phonebook_contact_numbers.number_type FROM " +
            "central_phonebook_contacts " +
            "INNER JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId " +
            "WHERE full_name LIKE '%' || :searchQuery || '%' " +
            "OR email LIKE :searchQuery || '%' " +
            "OR number LIKE :searchQuery || '%'")
    /**
     * The INNER JOIN drops contacts that have no numbers, and the selected columns line up by name
     * with the dialer projection's fields.
     */
    suspend fun searchContactsForDialer(searchQuery: String): List<SolsaBexContactForDialerSearch>

    @Query("SELECT DISTINCT * FROM " +
            "central_phonebook_contacts " +
            "LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId " +
            "WHERE full_name LIKE '%' || :fullName || '%' LIMIT 1")
    /**
     * Substring match on the name; LIMIT 1 returns at most one contact, and null when nothing
     * matches.
     */
    fun findContactByName(fullName: String): SolsaBexContactWithNumbers?

    @Query("SELECT central_phonebook_contacts.contactId FROM " +
            "central_phonebook_contacts " +
            "LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId " +
            "WHERE number LIKE :number || '%' LIMIT 1")
    /**
     * Prefix match on the number, limited to one row.
     */
    fun findContactByNumber(number: String): SolsaBexContactWithNumbers?

    @Query("DELETE FROM central_phonebook_contacts")
    fun clearContacts()

    /**
     * The CASCADE foreign key on the numbers table also removes every stored number.
     */
    @Query("DELETE FROM central_phonebook_contacts")
    suspend fun deleteAllContacts()

    /**
     * Runs the contact read and its numbers relation in one transaction, so both come from the
     * same state.
     */
    @Transaction
    @Query("SELECT * FROM central_phonebook_contacts WHERE contactId = :contactId")
    fun getContactWithNumbers(contactId: Long) : SolsaBexContactWithNumbers

}
