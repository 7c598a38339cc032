/*
 * Describes a parcelable phone number with a name, type and extension, usable as a NamedItem whose
 * index is always 3. The Parcel constructor reads the four strings in the same order writeToParcel
 * writes them, so both must change together. Two instances are equal only when they have the exact
 * same class and all four fields match, including nulls.
 */
package app.contacts

import android.os.Parcel
import android.os.Parcelable

class ExtensionPhoneNumber(
    val number: String?,
    private val name: String?,
    private val type: String?,
    val extension: String?
) : Parcelable, NamedItem {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun getIndex(): Int = 3

    override fun getName(): String? = name

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Comparing javaClass stops a subclass instance from equaling this class, which keeps
        // equals symmetric.
        if (javaClass != other?.javaClass) {
            return false
        }
        other as ExtensionPhoneNumber
        if (number != other.number) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (type != other.type) {
            return false
        }
        return extension == other.extension
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(number)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(extension)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ExtensionPhoneNumber> {
        override fun createFromParcel(parcel: Parcel): ExtensionPhoneNumber =
            ExtensionPhoneNumber(parcel)

        override fun newArray(size: Int): Array<ExtensionPhoneNumber?> = arrayOfNulls(size)
    }
}
