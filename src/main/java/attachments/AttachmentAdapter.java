/*
 * Lists the files waiting to be sent and lets the user drop one. The adapter keeps its own copy of
 * the LocalFileInfo list, which setAttachments replaces wholesale. Each bind chooses between a
 * Glide thumbnail and a generic file icon, then routes the remove button to the RemoveListener.
 * The adapter itself never removes an item.
 */
package attachments;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.ui.chat.LocalFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The files picked for the next chat message, shown in a row above the composer (the same row
 * layout as the SMS screen's picked files): a thumbnail for images and videos, a file icon for the
 * rest, the name and a remove button that goes to the RemoveListener.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    public interface RemoveListener {
        void onRemove(LocalFileInfo attachment);
    }

    /**
     * This is a private copy, so changes the caller later makes to its own list show only after
     * setAttachments.
     */
    private final List<LocalFileInfo> attachments = new ArrayList<>();
    private final RemoveListener removeListener;

    public AttachmentAdapter(List<LocalFileInfo> attachments, RemoveListener removeListener) {
        // A null list starts the adapter empty.
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        this.removeListener = removeListener;
    }

    public void setAttachments(List<LocalFileInfo> attachments) {
        this.attachments.clear();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        // The whole list is replaced, so every row is rebound instead of animating individual
        // changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_file_share, parent, false);
        return new AttachmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        holder.bind(attachments.get(position));
    }

    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailImage;
        private final ImageView removeIcon;
        private final TextView fileNameText;
        private final ImageView thumbnailFile;
        private final ImageView videoButton;

        AttachmentViewHolder(View view) {
            super(view);
            thumbnailImage = view.findViewById(R.id.fileShareViewThumbnailImage);
            removeIcon = view.findViewById(R.id.fileShareViewRemoveIcon);
            fileNameText = view.findViewById(R.id.fileShareViewFileName);
            thumbnailFile = view.findViewById(R.id.fileShareViewThumbnailFile);
            videoButton = view.findViewById(R.id.fileShareViewVideoButton);
        }

        void bind(LocalFileInfo attachment) {
            // Images and videos both get a thumbnail. Every visibility is set in both branches
            // because a recycled holder still carries the state of its previous item.
            if (attachment.isImage() || attachment.isVideo()) {
                thumbnailImage.setVisibility(View.VISIBLE);
                thumbnailFile.setVisibility(View.GONE);
                videoButton.setVisibility(attachment.isVideo() ? View.VISIBLE : View.GONE);
                // A null fileUri passes a null model to Glide instead of calling Uri.parse on
                // null.
                Uri uri = attachment.getFileUri() != null ? Uri.parse(attachment.getFileUri()) : null;
                Glide.with(thumbnailImage).load(uri).centerCrop().into(thumbnailImage);
            } else {
                videoButton.setVisibility(View.GONE);
                thumbnailImage.setVisibility(View.GONE);
                thumbnailFile.setVisibility(View.VISIBLE);
                Glide.with(thumbnailFile).load(R.drawable.ic_selected_file).centerInside().into(thumbnailFile);
            }
            // A null or empty name shows as empty text.
            fileNameText.setText(TextUtils.isEmpty(attachment.getFileName()) ? "" : attachment.getFileName());
            // The click listener is replaced on every bind and captures this attachment, so a
            // recycled row always removes the item it currently shows.
            removeIcon.setOnClickListener(v -> {
                // Without a listener, the remove button does nothing.
                if (removeListener != null) {
                    removeListener.onRemove(attachment);
                }
            });
        }
    }
}
