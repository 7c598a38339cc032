/*
 * Holds a chat file message whose attachment is parsed lazily from content. Reading attachment
 * calls loadAttachment while the field is still null, and only type 2 is parsed, using the app's
 * Gson.
 */
package app.chat

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.FileUploadResponse

class FileMessage(var messageId: Int, var type: Int, var content: String, var size: Int, var status: Int, var localFilePath: String, var contentType: String, var fileName: String, var timestamp: Long) {
    var progress: Int = 0
    var attachment: FileUploadResponse? = null
        get() {
            if (field == null) {
                loadAttachment()
            }
            return field
        }
        private set

    private fun loadAttachment() {
        // Type 2 keeps a serialized upload response in the content.
        if (type == 2) {
            try {
                attachment = App.getInstance().gson.fromJson(content, FileUploadResponse::class.java)
            } catch (e: Exception) {
                // A parse failure leaves the field null, so every later read parses again.
                e.printStackTrace()
            }

        }
    }

    companion object
}
