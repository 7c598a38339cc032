/*
 * Backs a paged voicemail list with a multi-select mode driven by a support action mode. Rows are
 * painted by VoicemailViewHolder.bind from the item plus the shared selectedIds and selectionMode
 * fields. A long press clears the selection, starts the action mode through ActionModeCallback and
 * selects the pressed row, and later taps toggle rows until none are left. Menu actions pass a
 * copy of the selected ids to SelectionListener and then close the mode, while a tap outside
 * selection mode opens VoicemailPlayActivity with the ids of every loaded row.
 */
package app.voicemail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;
import androidx.paging.PagedListAdapter;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailPlayActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.chat.Voicemail;
import app.util.AppUtils;
import app.util.Pair;
import app.util.TimeFormatter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VoicemailAdapter extends PagedListAdapter<Voicemail, VoicemailAdapter.VoicemailViewHolder> {
    /**
     * Receives the ids chosen in the action mode; a set listener is also what allows a tap outside
     * selection mode to open the player.
     */
    public interface SelectionListener {
        void onArchive(List<Long> ids);

        void onDelete(List<Long> ids);
    }

    /**
     * Rows match by id, and a matched row is redrawn only when one of the seven compared fields
     * differs.
     */
    private static DiffUtil.ItemCallback<Voicemail> diffCallback = new DiffUtil.ItemCallback<Voicemail>() {
        @Override
        public boolean areContentsTheSame(Voicemail oldItem, Voicemail newItem) {
            return Objects.equals(oldItem.getFromExtension(), newItem.getFromExtension()) &&
                    Objects.equals(oldItem.getFromName(), newItem.getFromName()) &&
                    Objects.equals(oldItem.getDuration(), newItem.getDuration()) &&
                    Objects.equals(oldItem.getFileName(), newItem.getFileName()) &&
                    Objects.equals(oldItem.getTimestamp(), newItem.getTimestamp()) &&
                    Objects.equals(oldItem.getFolder(), newItem.getFolder()) &&
                    Objects.equals(oldItem.isSeen(), newItem.isSeen());
        }

        @Override
        public boolean areItemsTheSame(Voicemail oldItem, Voicemail newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Nullable
        @Override
        public Object getChangePayload(Voicemail oldItem, Voicemail newItem) {
            // The old and new items travel as a Pair, but no payload-aware bind is overridden
            // here, so the full onBindViewHolder still runs.
            return new Pair<>(oldItem, newItem);
        }
    };

    /**
     * Compared with 1 in ActionModeCallback.configureMenu to hide the archive action; the view
     * model loads folder 1 as its archive list.
     */
    private int folderType = 0;

    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * Ids of ticked rows; bind reads it for each check indicator, and copies of it go to the
     * listener.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private boolean selectionMode = false;
    private SelectionListener selectionListener;

    /**
     * Stable ids let RecyclerView track rows by getItemId across the many notifyDataSetChanged
     * calls below.
     */
    protected VoicemailAdapter(int folderType) {
        super(diffCallback);
        setHasStableIds(true);
        this.folderType = folderType;
        this.actionModeCallback = new ActionModeCallback();
    }

    /**
     * The cast assumes the view sits in an AppCompatActivity. onCreateActionMode stores the mode
     * and turns on selection mode, and the pressed item becomes the first selected id.
     */
    private void startActionMode(View v, Voicemail item) {
        if (actionModeCallback != null) {
            ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
            selectVoicemail(item);
        }
    }

    public void selectVoicemail(Voicemail voicemail) {
        selectedIds.add(voicemail.getId());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Does not notify; callers rely on a later setSelectionMode call, or on indicators being
        // hidden once selection mode is off.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            selectedIds.clear();
        }
    }

    /**
     * When a mode exists, stopActionMode finishes it through onDestroyActionMode, which also
     * clears the selection.
     */
    public void exitSelectionMode() {
        setSelectionMode(false);
        stopActionMode();
    }

    // Ids of all items currently in the list
    public ArrayList<Long> getSelectedIds() {
        // Walks every position including unloaded placeholders; getItemOrNull gives null for
        // those, so only loaded rows contribute, in list order.
        ArrayList<Long> ids = new ArrayList<>();
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            Voicemail item = (Voicemail) getItemOrNull(i);
            if (item != null) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    protected Voicemail getItemOrNull(int position) {
        // getItem returns null for placeholders and throws past the end of the list, which this
        // also turns into null, so callers check for null.
        try {
            return super.getItem(position);
        } catch (IndexOutOfBoundsException ioobe) {
            return null;
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onBindViewHolder(@NonNull VoicemailViewHolder holder, int position) {
        Voicemail item = getItemOrNull(position);
        if (item != null) {
            holder.bind(item);
        }
    }

    @NonNull
    @Override
    public VoicemailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_voicemail, parent, false);
        return new VoicemailViewHolder(view);
    }

    public void deselectVoicemail(Voicemail voicemail) {
        // getId yields a long or Long, so this resolves to remove(Object) and drops the id by
        // value, never by index.
        selectedIds.remove(voicemail.getId());
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Rebuilds the selection from scratch so no id is added twice; rows not yet loaded are
        // left out.
        selectedIds.clear();
        int count = super.getItemCount();
        for (int i = 0; i < count; i++) {
            Voicemail item = (Voicemail) getItemOrNull(i);
            if (item != null)
                selectedIds.add(item.getId());
        }

        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        notifyDataSetChanged();
    }

    public void stopActionMode() {
        if (actionModeCallback == null) return;

        // Acts only after onCreateActionMode has stored a mode; onDestroyActionMode finishes it,
        // turns selection mode off and clears the ids.
        if (actionMode != null) {
            actionModeCallback.onDestroyActionMode(actionMode);
            clearSelection();
        }
    }

    @Override
    public long getItemId(int position) {
        Voicemail item = getItemOrNull(position);
        if (item != null) {
            return item.getId();
        }
        return -1L;
    }

    class VoicemailViewHolder extends RecyclerView.ViewHolder {
        View checkedIndicator;
        ContactIconView avatarView;
        TextView nameView;
        TextView detailsView;

        public VoicemailViewHolder(@NonNull View itemView) {
            super(itemView);

            checkedIndicator = itemView.findViewById(R.id.list_item_voicemail_checked_indicator);
            avatarView = itemView.findViewById(R.id.list_item_voicemail_avatar);
            nameView = itemView.findViewById(R.id.list_item_voicemail_contactName);
            detailsView = itemView.findViewById(R.id.list_item_voicemail_details);
        }

        public void bind(Voicemail item) {
            if (item == null) return;

            checkedIndicator.setVisibility(getCheckedVisibility());
            checkedIndicator.setSelected(isSelected(item));

            nameView.setText(buildName(item));
            nameView.setTypeface(null, getTypefaceStyle(item.isSeen()));

            detailsView.setText(buildDetails(item));

            avatarView.setLetter(item.getFromName());
            // The avatar URL comes from the app-wide contacts cache, keyed by the sender's
            // extension.
            avatarView.setAvatarUrl(App.getInstance().contactsCache.getAvatarUrl(item.getFromExtension()));

            // Listeners are replaced on every bind so they capture the item now shown in this
            // recycled holder.
            itemView.setOnLongClickListener(v -> onItemLongClick(item, v));
            itemView.setOnClickListener(v -> onItemClick(item, v));
        }

        private void toggleSelection(Voicemail item) {
            if (isSelected(item)) {
                deselectVoicemail(item);
            } else {
                selectVoicemail(item);
            }
        }

        private boolean isSelected(Voicemail item) {
            return selectedIds.contains(item.getId());
        }

        private int getCheckedVisibility() {
            return selectionMode ? View.VISIBLE : View.GONE;
        }

        private String buildName(Voicemail item) {
            // Name, then extension in brackets with no space: name Ann and extension 101 give
            // Ann(101); a null part prints as null.
            return item.getFromName() + "(" + item.getFromExtension() + ")";
        }

        private String buildDetails(Voicemail item) {
            String details = "";
            try {
                // Duration and timestamp are treated as seconds and scaled to milliseconds, so a
                // timestamp of 1,000 becomes 1,000,000 ms. Any exception leaves the details empty
                // instead of failing the bind.
                String duration = TimeFormatter2.formatDuration(item.getDuration() * 1000);
                String timestamp = DateUtils.getRelativeTimeSpanString(item.getTimestamp() * 1000).toString();
                details = duration + " " + AppUtils.colorText(timestamp, detailsView.getContext().getResources().getColor(R.color.secondaryColor));
            } catch (Exception ignored) { }

            return details;
        }

        private int getTypefaceStyle(boolean isSeen) {
            return isSeen ? Typeface.NORMAL : Typeface.BOLD;
        }

        private boolean onItemLongClick(Voicemail item, View v) {
            return startSelection(v, item);
        }

        private void onItemClick(Voicemail item, View v) {
            handleItemClick(v, item);
        }

        private void handleItemClick(View v, Voicemail item) {
            // In selection mode a tap toggles this row and ends the action mode once nothing is
            // selected; the final notify redraws every row.
            if (selectionMode) {
                toggleSelection(item);

                exitSelectionIfEmpty();
                VoicemailAdapter.this.notifyDataSetChanged();

            } else if (selectionListener != null) {
                // Outside selection mode the player opens only when a SelectionListener has been
                // set.
                if (v.getContext() != null)
                    openPlayer(v.getContext());
            }
        }

        private boolean startSelection(View v, Voicemail item) {
            // A long press while already selecting changes nothing; otherwise the old selection is
            // wiped before the pressed row is selected.
            if (!selectionMode) {
                clearSelection();
                startActionMode(v, item);
                setSelectionMode(true);
            }
            return true;
        }

        private void openPlayer(Context context) {
            ArrayList<Long> ids = getSelectedIds();
            Intent i = new Intent(context, VoicemailPlayActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ViewHolder.getItemId gives this row's stable id, boxed to Long for indexOf: with
            // loaded ids [7, 4, 9] and this row holding 4 the position is 1, and an id not in the
            // list gives -1.
            i.putExtra("EXTRA_CURRENT_POSITION", ids.indexOf(getItemId()));
            i.putExtra("EXTRA_VOICEMAIL_IDS", ids);
            context.startActivity(i);
        }

        private void exitSelectionIfEmpty() {
            if (selectedIds.isEmpty()) {
                stopActionMode();
            }
        }
    }

    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            setSelectionMode(true);

            mode.getMenuInflater().inflate(R.menu.fragment_voicemail_context_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            configureMenu(menu);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            actionMode = mode;
            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.menu_voicemail_archive:
                    archiveSelected();
                    handled = true;
                    break;
                case R.id.menu_voicemail_delete:
                    deleteSelected();
                    handled = true;
                    break;
                case R.id.menu_voicemail_selectAll:
                    toggleSelectAll();
                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both when the framework closes the mode and when stopActionMode,
            // archiveSelected or deleteSelected call it directly, so it finishes the mode itself
            // before leaving selection mode.
            actionMode = mode;
            actionMode.finish();
            setSelectionMode(false);
            clearSelection();
        }

        private void archiveSelected() {
            if (selectionListener != null) {
                // A copy is handed over because onDestroyActionMode clears selectedIds right after
                // the listener returns.
                ArrayList<Long> ids = new ArrayList<>(selectedIds);
                selectionListener.onArchive(ids);
                onDestroyActionMode(actionMode);
            }
        }

        private void deleteSelected() {
            if (selectionListener != null) {
                ArrayList<Long> ids = new ArrayList<>(selectedIds);
                selectionListener.onDelete(ids);
                onDestroyActionMode(actionMode);
            }
        }

        private void configureMenu(Menu menu) {
            // Folder 1 gets no archive action: it is both hidden and disabled.
            if (folderType == 1) {
                MenuItem item = menu.findItem(R.id.menu_voicemail_archive);
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        private void toggleSelectAll() {
            // getItemCount counts placeholders too: with 5 rows and 5 selected this leaves
            // selection mode, with 3 selected it selects all 5.
            if (selectedIds.size() == getItemCount()) {
                exitSelectionMode();
            } else {
                selectAll();
            }
        }
    }
}
