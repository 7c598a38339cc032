/*
 * Shows one folder's MediaPickerFileModel list as square cells, and treats each model's selected
 * flag as the record of what is chosen. Every tap goes through onItemClicked. It changes the
 * flags, tells the listener about each select or deselect and redraws the changed cells. It then
 * reports the new total through updateCount, which also calls showFab or hideFab. The host's
 * limits are read from the listener on each tap, so changes to free space, maximum duration or
 * mode apply to the next tap.
 */
package app.mediapicker;

import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.AppRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the images and videos of one folder. A tap selects or deselects an item through the
 * MediaFileListener: in multi-select mode up to getFreeSpaceCount items, otherwise one item. Videos
 * longer than 5 x getMaxDuration seconds are refused. The cells are built in code (a square
 * thumbnail, a shade over selected items and the length of videos).
 */
public class MediaPickerFileAdapter extends RecyclerView.Adapter<MediaPickerFileAdapter.FileViewHolder> {

    /**
     * What the grid asks of its host.
     */
    public interface MediaFileListener {
        int getFreeSpaceCount();

        void showMaxLimitError();

        void updateCount(int count);

        void hideFab();

        int getMaxDuration();

        boolean isMultiSelect();

        void selectItem(MediaItem item);

        void showVideoTooLongError();

        void showFab();

        void deselectItem(MediaItem item);
    }

    private final AppRequestManager imageLoader;
    private final MediaFileListener listener;
    /**
     * The list is held as given, not copied, and setItems with null falls back to an empty list.
     */
    private List<MediaPickerFileModel> items = new ArrayList<>();

    public MediaPickerFileAdapter(AppRequestManager imageLoader, MediaFileListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setItems(List<MediaPickerFileModel> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout height is wrap_content, but SquareFrameLayout measures both sides with the
        // width spec, so each cell comes out square.
        SquareFrameLayout cell = new SquareFrameLayout(parent);
        // Example: 1 dp at density 2.625 is 2.625 px, which the cast in dp truncates to 2.
        int margin = dp(parent, 1);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        cell.setLayoutParams(params);

        ImageView thumbnail = new ImageView(parent.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View shade = new View(parent.getContext());
        // Alpha 120 of 255 darkens a selected cell's thumbnail by a little under half.
        shade.setBackgroundColor(Color.argb(120, 0, 0, 0));
        cell.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView duration = new TextView(parent.getContext());
        duration.setTextColor(Color.WHITE);
        duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = dp(parent, 4);
        duration.setPadding(padding, padding, padding, padding);
        cell.addView(duration, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        return new FileViewHolder(cell, thumbnail, shade, duration);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        MediaPickerFileModel model = items.get(position);
        MediaItem item = model.getMediaFile();
        // The content Uri is preferred, and the file Uri is used only when an item has no content
        // Uri.
        Uri uri = item.contentUri() != null ? item.contentUri() : item.getUri();
        imageLoader.load(uri).centerCrop().into(holder.thumbnail);
        holder.shade.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
        // A negative duration shows no length label. Example: 125,000 ms is 125 s, shown as 2:05,
        // and Locale.US keeps ASCII digits whatever the device locale.
        if (item.isVideo() && item.getDuration() >= 0) {
            long seconds = item.getDuration() / 1000;
            holder.duration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            holder.duration.setVisibility(View.VISIBLE);
        } else {
            holder.duration.setVisibility(View.GONE);
        }
        // The position is read when the tap happens rather than when the row is bound, because
        // items may have moved since. A holder no longer in the list gives -1, which onItemClicked
        // ignores.
        holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
    }

    private void onItemClicked(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        MediaPickerFileModel model = items.get(position);
        MediaItem item = model.getMediaFile();

        // Deselecting comes first and needs no checks, so a selected item can always be cleared,
        // even in single mode.
        if (model.isSelected()) {
            model.setSelected(false);
            listener.deselectItem(item);
            notifyItemChanged(position);
            updateCount();
            return;
        }

        // Example: with getMaxDuration 20 the limit is 100 s. A 100,900 ms video gives 100 and is
        // allowed, while a 101,000 ms one is refused.
        if (item.isVideo() && item.getDuration() / 1000 > 5L * listener.getMaxDuration()) {
            listener.showVideoTooLongError();
            return;
        }

        if (listener.isMultiSelect()) {
            // The tapped item is not yet counted, so it is refused once the selection already
            // fills the free space. With 3 free and 3 selected, the tap shows the limit error.
            if (selectedCount() >= listener.getFreeSpaceCount()) {
                listener.showMaxLimitError();
                return;
            }
        } else {
            // Single selection: the previous choice is dropped.
            for (int i = 0; i < items.size(); i++) {
                MediaPickerFileModel other = items.get(i);
                if (other.isSelected()) {
                    other.setSelected(false);
                    listener.deselectItem(other.getMediaFile());
                    notifyItemChanged(i);
                }
            }
        }

        // Each step here follows the last: the flag is set, the listener told, the cell redrawn,
        // and only then is the count reported, so updateCount sees the new selection.
        model.setSelected(true);
        listener.selectItem(item);
        notifyItemChanged(position);
        updateCount();
    }

    /**
     * Counts by scanning every model, so the count stays right whichever path changed a flag.
     */
    private int selectedCount() {
        int count = 0;
        for (MediaPickerFileModel model : items) {
            if (model.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void updateCount() {
        int count = selectedCount();
        listener.updateCount(count);
        // The button shows while at least one item is selected and hides when the count drops to
        // 0.
        if (count > 0) {
            listener.showFab();
        } else {
            listener.hideFab();
        }
    }

    private static int dp(View view, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.getResources().getDisplayMetrics());
    }

    /** A cell as high as it is wide. */
    private static class SquareFrameLayout extends FrameLayout {
        SquareFrameLayout(ViewGroup parent) {
            super(parent.getContext());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View shade;
        final TextView duration;

        FileViewHolder(View itemView, ImageView thumbnail, View shade, TextView duration) {
            super(itemView);
            this.thumbnail = thumbnail;
            this.shade = shade;
            this.duration = duration;
        }
    }
}
