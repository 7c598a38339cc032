/*
 * A RecyclerView adapter for media folders: each cell shows the folder name, its item count and a
 * thumbnail loaded through the given request manager. Tapping a cell reports the folder's bucket
 * id and name to the listener. setFolders swaps in a new list and rebinds every cell.
 */
package app.mediapicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.AppRequestManager;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class MediaPickerFolderAdapter extends RecyclerView.Adapter<MediaPickerFolderAdapter.FolderViewHolder> {

    /**
     * Interface used to notify other components when a folder is selected.
     */
    public interface FolderClickListener {

        /**
         * Notifies when a folder is selected.
         *
         * @param bucketId ID of the folder content.
         */
        void onFolderSelected(String bucketId, String name);
    }

    @Override
    public void onBindViewHolder(final MediaPickerFolderAdapter.FolderViewHolder holder, int position) {
        // With no list or a null entry the holder is not bound, so it keeps whatever content it
        // last showed.
        if (folders != null) {
            MediaFolder folder = folders.get(position);
            if (folder == null) {
                return;
            }

            holder.bind(folder);
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_mediapicker_folder, parent, false);
        return new FolderViewHolder(v);
    }


    /**
     * The list reference is held as given and changes only through setFolders.
     */
    private List<MediaFolder> folders;
    private AppRequestManager imageLoader;
    private FolderClickListener clickListener;

    public MediaPickerFolderAdapter(FolderClickListener clickListener,
                                    AppRequestManager imageLoader) {
        Logger.log("MediaPickerFolderAdapte", "MediaPickerFolderAdapter: ");
        this.imageLoader = imageLoader;
        this.clickListener = clickListener;
    }

    /**
     * A null list is ignored and the previous list stays on screen. Any non-null list, including
     * an empty one, triggers a full refresh.
     */
    public void setFolders(List<MediaFolder> folders) {
        if (folders != null) {
            this.folders = folders;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }

    /**
     * ViewHolder for the adapter.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;
        private TextView countView;
        private TextView nameView;

        public FolderViewHolder(View v) {
            super(v);
            thumbnailView = (ImageView) v.findViewById(
                    R.id.imageview_mediapicker_folder_thumbnail);
            ImageView iconView = (ImageView) v.findViewById(
                    R.id.imageview_mediapicker_folder_icon);
            nameView = (TextView) v.findViewById(
                    R.id.textview_mediapicker_folder_name);
            countView = (TextView) v.findViewById(
                    R.id.textview_mediapicker_folder_count);
        }

        private void onFolderClicked(MediaFolder folder, View view) {
            // The listener is optional; with none set, taps are ignored.
            if (clickListener != null) {
                clickListener.onFolderSelected(folder.getBucketId(), folder.getName());
            }
        }

        public void bind(MediaFolder folder) {
            nameView.setText(folder.getName());
            countView.setText(String.valueOf(folder.getCount()));

            // Folders flagged as needing a resize are decoded at 380 by 380; others load at their
            // normal size. Both paths use automatic disk caching and a cross-fade.
            if (folder.needsResize()) {
                imageLoader.load(folder.getThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(380, 380)
                        .into(thumbnailView);
            } else {
                imageLoader.load(folder.getThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(thumbnailView);
            }

            // The click handler is replaced on every bind, so a recycled cell reports the folder
            // it shows now.
            itemView.setOnClickListener((v) -> onFolderClicked(folder, v));

        }
    }

}
