/*
 * Describes a file picked for sending: its local and remote URIs, MIME type, name and size. The
 * SerializedName annotations give the JSON keys Gson uses for each field. getMimeMainType reduces
 * the MIME type to its main part, which the picked-file adapter uses to choose how a row is shown.
 */
package app.sms

import android.net.Uri
import com.google.gson.annotations.SerializedName

class SmsPickedFile(localUri: Uri,
                    uri: Uri,
                    mimeType: String?,
                    fileName: String?,
                    fileSize: Long) {

    /**
     * Both URIs are var and can be replaced after construction; because equals and hashCode read
     * them, replacing one changes equality and the hash.
     */
    @SerializedName("file_local_app_storage_uri")
    var localUri : Uri = localUri

    @SerializedName("file_remote_storage_uri")
    var uri : Uri = uri

    @SerializedName("content_type")
    val mimeType : String? = mimeType

    @SerializedName("file_name")
    val fileName : String? = fileName

    @SerializedName("file_size")
    val fileSize : Long = fileSize

    /**
     * Returns the text before the first slash, e.g. "image/jpeg" gives "image"; a type without a
     * slash is returned whole, and a null type gives "".
     */
    fun getMimeMainType() : String{

        if(mimeType == null){
            return ""
        }
        return mimeType.split("/")[0]
    }

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SmsPickedFile) return false

        if (localUri != other.localUri) return false
        if (uri != other.uri) return false
        if (mimeType != other.mimeType) return false
        if (fileName != other.fileName) return false
        if (fileSize != other.fileSize) return false

        return true
    }

    /**
     * Uses 31-multiplier accumulation over the same five values equals compares, with 0 for a null
     * MIME type or name.
     */
    override fun hashCode(): Int {
        var result = localUri.hashCode()
        result = 31 * result + uri.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + fileSize.hashCode()
        return result
    }

    override fun toString(): String {
        return "SmsPickedFile(localUri=$localUri, uri=$uri, mimeType=$mimeType, fileName=$fileName, fileSize=$fileSize)"
    }


}
