/*
 * Room entity for the central phonebook contacts table, keyed by contactId. Its contact type is
 * stored as an integer code through the nested enum's converters, which Room finds through the
 * @TypeConverters annotation on that field.
 */
package solsabex

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

@Entity(tableName = "central_phonebook_contacts")
data class SolsaBexContact(
    @PrimaryKey
    val contactId: Long,
    @ColumnInfo(name="contact_type")
    @TypeConverters(ContactType.Companion::class)
    val contactType: ContactType,
    @ColumnInfo(name = "full_name")
    val fullName: String?,
    val email: String?,
    @ColumnInfo(name = "company")
    val company: String?
) {
    companion object {}

    enum class ContactType(val code: Int) {
        GLOBAL(1),
        PERSONAL(2);

        companion object {
            // Returns null for codes that match no contact type
            @TypeConverter
            fun fromCode(value: Int): ContactType? {
                return try {
                    // first throws NoSuchElementException when no code matches, and the catch
                    // turns that into null; for example, code 3 yields null.
                    values().first {value == it.code }
                } catch (e: Exception) {
                    null
                }
            }

            /**
             * Writes the enum's code, so GLOBAL is stored as 1 and PERSONAL as 2.
             */
            @TypeConverter
            fun toCode(contactType: ContactType): Int {
                return contactType.code
            }
        }

    }
}
