/*
 * Loads a reply preview thumbnail into an ImageView. A local image is preferred: first a file
 * path, exposed through the app's FileProvider, then a stored file Uri. Failing that, the upload
 * response's thumbnail is fetched from the server with the API Authorization header. When no
 * cached upload response exists, the message body is parsed as a FileUploadResponse, and the
 * result is stored on the message for later binds. Every load shows the app icon as a placeholder
 * and uses a listener that hides the view if loading fails.
 */
package app.chat.actions

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import app.util.ImageLoader
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.api.FileUploadResponse
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.snetconnect.mobile6.R
import app.chat.ChatMessage
import java.io.File

class ReplyThumbnailBinder : ReplyThumbnailBinding {
    /**
     * Each request gets its own listener, holding the view it should hide.
     */
    private fun newLoadListener(view: ImageView): ThumbnailLoadListener = ThumbnailLoadListener(view)

    private fun loadLocalUri(uri: Uri, view: ImageView) {
        ImageLoader.with(view.context)
            .load(uri)
            .centerCrop()
            .placeholder(R.drawable.ic_app)
            .listener(newLoadListener(view))
            .into(view)
    }

    private fun loadRemoteThumbnail(thumbnail: String, view: ImageView) {
        // The URL comes from ApiClient.fileUrl, and the headers are attached through LazyHeaders
        // so that Glide sends them with the request.
        val glideUrl = GlideUrl(
            ApiClient.getInstance().fileUrl(thumbnail),
            LazyHeaders.Builder()
                .addHeader("Authorization", ApiClient.getInstance().authHeader())
                .build()
        )

        ImageLoader.with(view.context)
            .load(glideUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_app)
            .listener(newLoadListener(view))
            .into(view)
    }

    // Hides the thumbnail view when the image cannot be loaded
    class ThumbnailLoadListener(private val view: ImageView) : RequestListener<Drawable> {
        /**
         * The view is hidden, and returning false lets Glide still run its own failure handling on
         * the target.
         */
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            view.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide place the drawable into the view as usual.
            return false
        }
    }

    override fun bind(chatMessage: ChatMessage, thumbnailReplyImageView: ImageView) {
        // The order sets precedence. A message with both a local path and an upload response shows
        // the local file. The authority is the package name plus ".provider".
        val uri = when {
            chatMessage.localFilePath != null -> FileProvider.getUriForFile(
                App.getInstance(),
                "${App.getInstance().packageName}.provider",
                File(chatMessage.localFilePath)
            )

            chatMessage.localFileInfo?.fileUri != null -> Uri.parse(chatMessage.localFileInfo.fileUri)
            else -> null
        }

        when {
            uri != null -> {
                // This undoes any GONE left on the view by an earlier failed load.
                thumbnailReplyImageView.visibility = View.VISIBLE
                loadLocalUri(uri, thumbnailReplyImageView)
            }

            chatMessage.uploadResponse != null -> {
                thumbnailReplyImageView.visibility = View.VISIBLE
                loadRemoteThumbnail(chatMessage.uploadResponse.thumbnail, thumbnailReplyImageView)
            }

            else -> {
                // Upload response not cached yet: parse it from the message body
                if (chatMessage.uploadResponse == null) {
                    // The parsed result is cached on the message, so later binds take the
                    // uploadResponse branch above.
                    chatMessage.uploadResponse = App.getInstance().gson.fromJson(
                        chatMessage.body, FileUploadResponse::class.java
                    )
                }

                // If parsing yields null, the view is hidden and nothing is loaded.
                if (chatMessage.uploadResponse != null) {
                    thumbnailReplyImageView.visibility = View.VISIBLE
                    loadRemoteThumbnail(chatMessage.uploadResponse.thumbnail, thumbnailReplyImageView)
                } else {
                    thumbnailReplyImageView.visibility = View.GONE
                }
            }
        }
    }
}
