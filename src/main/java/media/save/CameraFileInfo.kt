/*
 * Carries a captured camera file between Android components as a Parcelable. It holds the content
 * Uri, name, MIME type, byte size, dimensions, orientation and an optional duration, all written
 * and read in one fixed order.
 */
package media.save

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class CameraFileInfo(
    val uri: Uri?,
    val fileName: String?,
    val mimeType: String?,
    val size: Long,
    val width: Int,
    val height: Int,
    val orientation: Int,
    val duration: Long?
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(fileName)
        parcel.writeString(mimeType)
        parcel.writeLong(size)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(orientation)
        // writeValue and readValue are used here instead of a long, so a null duration survives
        // the round trip.
        parcel.writeValue(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android's Parcelable lookup finds the creator under
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<CameraFileInfo> {
        override fun createFromParcel(parcel: Parcel): CameraFileInfo {
            return CameraFileInfo(parcel)
        }

        override fun newArray(size: Int): Array<CameraFileInfo?> {
            return arrayOfNulls(size)
        }
    }
}
