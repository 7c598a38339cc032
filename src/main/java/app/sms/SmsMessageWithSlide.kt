/*
 * Holds one SMS row together with the optional columns of its attached slide, and answers media
 * questions about it. The media checks look at slideContentType first and only then fall back to a
 * FileUploadResponse that getSlide parses from slideContent with the app's Gson instance, and only
 * when slideType is 2. toSmsMessage turns the row into a plain SmsMessage. equals, hashCode and
 * toString cover every constructor value but leave out the draft fields and the parsed slide.
 */
package app.sms

import android.text.TextUtils
import app.chat.SmsMessage
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.FileUploadResponse

class SmsMessageWithSlide(
        val smsId: Int,
        val serverId: Int?,
        val number: String,
        //message status
        val status: Int,
        val message: String,
        val sentTimestamp: Long,
        val deliveryTimestamp: Long?,
        val isRead: Boolean,
        val type: Int,
        //slide data
        val slideId: Int?,
        val slideType: Int?,
        slideContent: String?,
        val slideFileTransferStatus: Int?,
        val slideIsDeleted: Int?,
        val slideLocalFilePath: String?,
        val slideContentType: String?,
        val slideFileName: String?,
        val slideFileSize: Long?
) {
    /**
     * Raw slide text as stored in the row; loadSlide parses it as JSON when the slide is a file
     * slide.
     */
    val slideContent = slideContent
    /**
     * Cache for the parsed slide; it stays null when slideType is not 2 or parsing fails, so in
     * those cases each getSlide call parses again.
     */
    private var slide: FileUploadResponse? = null

    /**
     * Mutable draft values that take no part in equals, hashCode or toString.
     */
    var draftText : String? = null
    var draftUrl : String? = null

    /**
     * Matches on substrings, so "image/png", "video/mp4" and "image/gif" all count; with no usable
     * content type it calls getSlide, which may parse slideContent, and accepts a slide whose
     * thumbnail is non-empty.
     */
    fun hasMedia() : Boolean{
        if(!TextUtils.isEmpty(slideContentType)
        && (slideContentType!!.contains("video") ||
                        slideContentType.contains("image") ||
                        slideContentType.contains("gif"))){
            return true
        }
        if(getSlide()!= null && !TextUtils.isEmpty(getSlide()?.thumbnail)){
            return true
        }
        return false
    }

    /**
     * A GIF counts as an image in both checks; the fallback compares the parsed slide's type
     * exactly with "image" or "gif", unlike the substring test on slideContentType.
     */
    fun isImage() : Boolean{
        if(!TextUtils.isEmpty(slideContentType)
                && (slideContentType!!.contains("image") || slideContentType.contains("gif"))){
            return true
        }
        if(getSlide()!= null && (getSlide()?.type == "image" || getSlide()?.type == "gif")){
            return true
        }
        return false
    }

    /**
     * Same two-step check as isImage: a content type containing "video" wins, otherwise the parsed
     * slide's type must equal "video" exactly.
     */
    fun isVideo() : Boolean{
        if(!TextUtils.isEmpty(slideContentType)
                && (slideContentType!!.contains("video")))
        {
            return true
        }
        if(getSlide()!= null && getSlide()?.type == "video"){
            return true
        }
        return false
    }

    /**
     * Only the message fields are copied; slide and draft values are not carried over, and smsId
     * is set as conversationId after the SmsMessage is built.
     */
    fun toSmsMessage(): SmsMessage {
        return SmsMessage(
                serverId,
                number,
                status,
                message,
                sentTimestamp,
                deliveryTimestamp,
                isRead,
                type
        ).apply {
            conversationId = smsId
        }
    }

    //the slide is parsed lazily on first access
    private fun loadSlide() {
        //slideType == 2 is a file slide and needs to be parsed from slideContent
        if (slideType == 2) {
            // Any exception from parsing is caught and turns into null, so malformed slide text
            // makes the media checks fall back to false instead of throwing.
            slide = try {
                App.getInstance().gson.fromJson(slideContent, FileUploadResponse::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * A null cache cannot tell "not parsed yet" from "nothing to parse", so the parse is repeated
     * on each call until it yields a value.
     */
    fun getSlide(): FileUploadResponse? {
        if (slide == null) {
            loadSlide()
        }
        return slide
    }

    companion object {}

    /**
     * Compares all 18 constructor values in declaration order; two objects with different drafts
     * or cache states still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SmsMessageWithSlide) return false

        if (smsId != other.smsId) return false
        if (serverId != other.serverId) return false
        if (number != other.number) return false
        if (status != other.status) return false
        if (message != other.message) return false
        if (sentTimestamp != other.sentTimestamp) return false
        if (deliveryTimestamp != other.deliveryTimestamp) return false
        if (isRead != other.isRead) return false
        if (type != other.type) return false
        if (slideId != other.slideId) return false
        if (slideType != other.slideType) return false
        if (slideContent != other.slideContent) return false
        if (slideFileTransferStatus != other.slideFileTransferStatus) return false
        if (slideIsDeleted != other.slideIsDeleted) return false
        if (slideLocalFilePath != other.slideLocalFilePath) return false
        if (slideContentType != other.slideContentType) return false
        if (slideFileName != other.slideFileName) return false
        if (slideFileSize != other.slideFileSize) return false

        return true
    }

    /**
     * Folds the same 18 values that equals compares with multiplier 31, using 0 for nulls and 1 or
     * 0 for isRead, so equal objects get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = smsId
        result = 31 * result + (serverId?.hashCode() ?: 0)
        result = 31 * result + number.hashCode()
        result = 31 * result + status
        result = 31 * result + message.hashCode()
        result = 31 * result + sentTimestamp.hashCode()
        result = 31 * result + (deliveryTimestamp?.hashCode() ?: 0)
        result = 31 * result + (if (isRead) 1 else 0)
        result = 31 * result + type
        result = 31 * result + (slideId?.hashCode() ?: 0)
        result = 31 * result + (slideType?.hashCode() ?: 0)
        result = 31 * result + (slideContent?.hashCode() ?: 0)
        result = 31 * result + (slideFileTransferStatus?.hashCode() ?: 0)
        result = 31 * result + (slideIsDeleted?.hashCode() ?: 0)
        result = 31 * result + (slideLocalFilePath?.hashCode() ?: 0)
        result = 31 * result + (slideContentType?.hashCode() ?: 0)
        result = 31 * result + (slideFileName?.hashCode() ?: 0)
        result = 31 * result + (slideFileSize?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints smsId under the label "id"; the other labels match the property names.
     */
    override fun toString(): String {
        return "SmsMessageWithSlide(id=$smsId, serverId=$serverId, number=$number, status=$status, message=$message, sentTimestamp=$sentTimestamp, deliveryTimestamp=$deliveryTimestamp, isRead=$isRead, type=$type, slideId=$slideId, slideType=$slideType, slideContent=$slideContent, slideFileTransferStatus=$slideFileTransferStatus, slideIsDeleted=$slideIsDeleted, slideLocalFilePath=$slideLocalFilePath, slideContentType=$slideContentType, slideFileName=$slideFileName, slideFileSize=$slideFileSize)"
    }


}
