/*
 * Renders a chat message that carries an image or video. It sizes the thumbnail view, chooses
 * where the picture comes from, shows or hides the play button, progress bar and size text, and
 * may queue a background download. bindMedia lets the parent file holder bind the shared file
 * parts first. It then prefers a local file path, then a local file URI, and finally the uploaded
 * thumbnail, which is fetched with an Authorization header. When a server thumbnail fails with
 * HTTP 410, the message is removed through ChatSyncManager.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.bumptech.glide.request.target.Target;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.ApiClient;
import com.zenvavan.glocomgo.ui.widgets.LimitedWidthImageView;
import com.bumptech.glide.load.DataSource;
import com.snetconnect.mobile6.R;

import com.bumptech.glide.load.HttpException;

import app.util.FileInfoResolver;
import app.util.ImageLoader;
import app.util.PermissionUtils;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;

import app.image.RoundedCornerTransformation;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import app.chat.ChatDisplay;
import app.chat.ChatMessage;
import app.chat.ChatMessageAndExtension;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * View Holder for rendering media message.
 */
public class MediaMessageViewHolder extends ChatMessageAdapter.FileMessageViewHolder {

    /**
     * Looked up by id in the constructor; the null check in bindMedia covers layouts that lack it.
     */
    LimitedWidthImageView thumbnailView;
    /**
     * Keeps the listener passed to the constructor so bindMedia can hand it on to bindFile.
     */
    ChatMessageAdapter.MessageActionListener listener2;
    ImageButton playButton;

    public MediaMessageViewHolder(View itemView, ChatMessageAdapter.MessageActionListener listener, ChatViewModel chatViewModel) {
        super(itemView, listener, chatViewModel);
        listener2 = listener;
        thumbnailView = itemView.findViewById(R.id.thumbnailImageView);
        playButton = itemView.findViewById(R.id.playControlimageButton);
    }

    private RequestListener<Drawable> buildGlideListener(final ChatMessage chatMessage) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                // Checks every root cause, because the HTTP error can sit among other causes.
                if (e != null && e.getRootCauses() != null) {
                    for (Throwable cause : e.getRootCauses()) {
                        if (cause instanceof HttpException) {
                            HttpException httpError = (HttpException) cause;
                            // 410 means the server no longer has the file, so the message is
                            // removed locally by its uid; any other status leaves the message in
                            // place.
                            if (httpError.getStatusCode() == 410 /* Gone.*/) {
                                ChatSyncManager.getInstance().removeMessage(chatMessage.uid);
                            }
                        }
                    }
                }
                // Returning false leaves Glide to handle the failure in its usual way.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, @NonNull Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the drawable into the view as usual.
                return false;
            }
        };
    }

    /**
     * Bind media message to UI.
     *
     * @param chatMessageAndExtension
     */
    public void bindMedia(ChatMessageAndExtension chatMessageAndExtension, ChatDisplay forDirection) {
        super.bindFile(chatMessageAndExtension, listener2, forDirection);
        // A failed message loses its upload response on the message object itself. From then on it
        // is drawn as not uploaded: no remote thumbnail, no play button, and the progress bar
        // shown.
        if (chatMessageAndExtension.message.status.equals("failed")) {
            chatMessageAndExtension.message.uploadResponse = null;
        }
        Uri thumbnailUri = null;
        if (thumbnailView != null) {
            // Server-supplied thumbnail dimensions size the view; with no upload response, a local
            // image is measured below instead.
            if (chatMessageAndExtension.message.uploadResponse != null && chatMessageAndExtension.message.uploadResponse.getThumbDim() != null) {
                int[] wh = chatMessageAndExtension.message.uploadResponse.getScaledThumbDimensions();
                thumbnailView.setImageDimensions(wh[0], wh[1]);
            }
        }
        // A local path takes precedence over the local file URI. It is wrapped through the app's
        // FileProvider, with authority packageName + ".provider", so Glide can load it as a
        // content URI.
        if (chatMessageAndExtension.message.localFilePath != null) {
            File file = new File(chatMessageAndExtension.message.localFilePath);
            Uri fileUri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".provider", file);
            thumbnailUri = fileUri;
        } else if (chatMessageAndExtension.message.localFileInfo != null && chatMessageAndExtension.message.localFileInfo.fileUri != null) {
            thumbnailUri = Uri.parse(chatMessageAndExtension.message.localFileInfo.fileUri);
            if (chatMessageAndExtension.message.uploadResponse == null) {
                if (chatMessageAndExtension.message.isImage()) {
                    int[] wh = FileInfoResolver.getImageDimensions(thumbnailUri);
                    // Only a positive width and height are applied, so a null or 0x0 result leaves
                    // the view's size unchanged.
                    if (wh != null && wh[0] > 0 && wh[1] > 0) {
                        thumbnailView.setImageDimensions(wh[0], wh[1]);
                    }
                } else if (chatMessageAndExtension.message.isVideo()) {
                }
            }
        }

        // The play button needs a video that has both a local source and an upload response.
        if (chatMessageAndExtension.message.isVideo() && thumbnailUri != null && chatMessageAndExtension.message.uploadResponse != null) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }

        if (thumbnailUri != null) {

            if (chatMessageAndExtension.message.uploadResponse != null) {
                progressBar.setVisibility(View.GONE);
                fileSizeText.setVisibility(View.GONE);
                // fileUrl builds the thumbnail address, and LazyHeaders attaches the auth header
                // to Glide's request for it.
                GlideUrl glideUrl = new GlideUrl(ApiClient.getInstance().fileUrl(chatMessageAndExtension.message.uploadResponse.getThumbnail()), new LazyHeaders.Builder()
                        .addHeader("Authorization", ApiClient.getInstance().authHeader()).build());
                // the local file is shown, with the remote file as its thumbnail request
                ImageLoader.with(thumbnailView.getContext())
                        .load(thumbnailUri)
                        .thumbnail(ImageLoader.with(thumbnailView.getContext())
                                .load(glideUrl)
                                .listener(buildGlideListener(chatMessageAndExtension.message)))
                        .into(thumbnailView);
            } else {
                // Not uploaded yet: the progress bar and size text stay visible while the local
                // file is shown without the 410 listener.
                progressBar.setVisibility(View.VISIBLE);
                fileSizeText.setVisibility(View.VISIBLE);
                ImageLoader.with(thumbnailView.getContext()).load(thumbnailUri).into(thumbnailView);
            }
        } else if (chatMessageAndExtension.message.uploadResponse != null) {
            // Only the server copy exists: its thumbnail is loaded with rounded corners of radius
            // 15, and it is the request that carries the 410 listener.
            progressBar.setVisibility(View.VISIBLE);
            fileSizeText.setVisibility(View.VISIBLE);
            GlideUrl glideUrl = new GlideUrl(ApiClient.getInstance().fileUrl(chatMessageAndExtension.message.uploadResponse.getThumbnail()), new LazyHeaders.Builder()
                    .addHeader("Authorization", ApiClient.getInstance().authHeader()).build());

            ImageLoader.with(thumbnailView.getContext())
                    .load(glideUrl)
                    .listener(buildGlideListener(chatMessageAndExtension.message))
                    .apply(RequestOptions.bitmapTransform(new RoundedCornerTransformation(thumbnailView.getContext(), 15)))
                    .into(thumbnailView);

            // Auto-download runs only when all of these hold: the storage permission is granted,
            // the message is an image or video, the reported size is above 0 and below 500000,
            // Wi-Fi is connected, the status is not failed, and fileTransferStatus is 0. For
            // example, a size-300000 image on Wi-Fi with status 0 is queued, but the same image on
            // mobile data is not.
            if (PermissionUtils.hasPermission(App.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (chatMessageAndExtension.message.isImage() || chatMessageAndExtension.message.isVideo())
                    && (chatMessageAndExtension.message.uploadResponse.getSize() > 0 && chatMessageAndExtension.message.uploadResponse.getSize() < 500000)
                    && App.getInstance().isWifiConnected()
                    && !"failed".equals(chatMessageAndExtension.message.status)
                    && chatMessageAndExtension.message.fileTransferStatus == 0) {
                // queue the file for download
                ChatFileWorkerManager.getInstance().enqueueDownload(chatMessageAndExtension.message.uid);
            }
        }
        // Runs on every path, including when there is neither a local source nor an upload
        // response.
        bindReply(chatMessageAndExtension);
    }


}
