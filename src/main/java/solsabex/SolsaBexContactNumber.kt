/*
 * Room entity for phone numbers, several per contact. The number type is stored as an integer code
 * through the enum's converters. The foreign key ties cpbContactId to a contact's contactId;
 * CASCADE means deleting a contact also deletes its numbers. getLabel turns a number type into
 * display text for the UI through string resources.
 */
package solsabex

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.snetconnect.mobile6.R

@Entity(tableName = "central_phonebook_contact_numbers",
    foreignKeys = [ForeignKey(
        entity = SolsaBexContact::class,
        parentColumns = arrayOf("contactId"),
        childColumns = arrayOf("cpbContactId"),
        onDelete = ForeignKey.CASCADE)])
data class SolsaBexContactNumber(
    val cpbContactId: Long,
    @ColumnInfo(name = "number_type")
    @TypeConverters(NumberType.Companion::class)
    val numberType: NumberType,
    val number: String
) {
    companion object {}

    // PHANTOM has no label of its own, so getLabel returns an empty string for it.
    enum class NumberType(val code: Int)   {
        HOME(1),
        WORK(2),
        MOBILE(3),
        FAX(4),
        PHANTOM(5)
        ;

        companion object {
            // Returns null for codes that match no number type
            @TypeConverter
            fun fromCode(value: Int): NumberType? {
                return try {
                    // first throws when no code matches, and the catch turns that into null; for
                    // example, code 9 yields null.
                    values().first {value == it.code }
                } catch (e: Exception) {
                    null
                }
            }

            @TypeConverter
            fun toCode(numberType: NumberType): Int {
                return numberType.code
            }
        }

        /**
         * Dispatches on the numeric code, not on the enum constant; code 5 (PHANTOM) falls through
         * to the empty string.
         */
        fun getLabel(context: Context): String {
            return when(code) {
                1 -> context.getString(R.string.home)
                2 -> context.getString(R.string.work)
                3 -> context.getString(R.string.mobile)
                4 -> context.getString(R.string.fax)
                else -> ""
            }
        }

    }

    // Declared in the body, so it is left out of the data class's equals, hashCode and copy.
    // Leaving it at 0 lets Room generate the id on insert.
    @PrimaryKey(autoGenerate = true)
    var numberId: Long = 0
}
