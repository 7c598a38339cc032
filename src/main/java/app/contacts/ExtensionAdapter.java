/*
 * Shows Extension rows with name, number, avatar and presence, and keeps a selection for
 * multi-select. A long tap switches the adapter into multi-select by itself and tells
 * ItemListener. From then on taps toggle the selection and report each change, while outside
 * multi-select taps go to onExtensionClicked. The call button reports to ActionListener, and grid
 * mode only hides the number and the call button.
 */
package app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.Extension;

/**
 * The directory of extensions (ExtensionListFragment): a tap opens an extension, a long tap starts
 * multi-select, in which taps pick extensions for a conference. The same rows serve the list and
 * the grid mode.
 */
public class ExtensionAdapter extends RecyclerView.Adapter<ExtensionAdapter.ExtensionViewHolder> {

    public interface ItemListener {
        void onExtensionClicked(int position, Extension extension, View view);

        void onSelectionChanged(Extension extension, boolean selected);

        void onMultiSelectActive(boolean groupActive);
    }

    public interface ActionListener {
        void onCall(Extension extension);
    }

    private final Context context;
    private final ItemListener itemListener;
    private final ActionListener actionListener;
    private final List<Extension> extensions = new ArrayList<>();
    /**
     * Selected extensions, compared by Extension.equals; emptied whenever multi-select is switched
     * off.
     */
    private final List<Extension> selectedExtensions = new ArrayList<>();
    private boolean gridMode;
    private boolean multiSelect;

    public ExtensionAdapter(Context context, ItemListener itemListener, ActionListener actionListener) {
        this.context = context;
        this.itemListener = itemListener;
        this.actionListener = actionListener;
    }

    /**
     * The list the adapter shows; callers may change it in place and then notify.
     */
    public List<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Extension> newExtensions) {
        extensions.clear();
        // The incoming list is copied, so later changes to it do not reach the adapter.
        extensions.addAll(newExtensions);
        notifyDataSetChanged();
    }

    public List<Extension> getSelectedExtensions() {
        // Returns the live list, so it changes as the user toggles rows.
        return selectedExtensions;
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    /**
     * Leaving multi-select clears the selection.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // setMultiSelect(true) keeps the current selection, and neither branch calls
        // onMultiSelectActive; only a long tap does.
        if (!multiSelect) {
            selectedExtensions.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public ExtensionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ExtensionViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_extension_compact, parent, false));
    }

    @Override
    public void onBindViewHolder(ExtensionViewHolder holder, int position) {
        Extension extension = extensions.get(position);
        holder.nameView.setText(extension.getName());
        // In the grid only the name shows under the avatar.
        holder.extView.setVisibility(gridMode ? View.GONE : View.VISIBLE);
        holder.extView.setText(extension.getExtension());
        holder.icon.setLetter(extension.getName());
        holder.icon.setAvatarUrl(extension.getAvatar());
        // Presence is looked up by extension number; with no entry the icon gets 0.
        ExtensionPresence presence = App.getInstance().presenceByNumber.get(extension.getExtension());
        holder.icon.setPresenceIcon(presence != null ? presence.getStatusIcon() : 0);

        holder.checkedIndicator.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        // The indicator is reset on every bind because a holder is reused for other extensions.
        holder.checkedIndicator.setSelected(selectedExtensions.contains(extension));

        // Listeners are set anew on each bind so they capture this row's extension, not one the
        // holder showed before.
        holder.itemView.setOnClickListener(view -> onItemClick(holder, extension, view));
        holder.itemView.setOnLongClickListener(view -> onItemLongClick(holder, extension));
        // callButton is null when the inflated layout has no view with that id.
        if (holder.callButton != null) {
            // Like the number, the call button shows in the list only.
            holder.callButton.setVisibility(gridMode ? View.GONE : View.VISIBLE);
            holder.callButton.setOnClickListener(view -> actionListener.onCall(extension));
        }
    }

    private void onItemClick(ExtensionViewHolder holder, Extension extension, View view) {
        if (multiSelect) {
            toggleSelection(holder, extension);
        } else {
            // The position is read at tap time rather than bind time, so it follows later inserts
            // and removals.
            itemListener.onExtensionClicked(holder.getAdapterPosition(), extension, view);
        }
    }

    private boolean onItemLongClick(ExtensionViewHolder holder, Extension extension) {
        if (!multiSelect) {
            // Sets the flag directly instead of through setMultiSelect, so any selection is kept;
            // notifyDataSetChanged shows the indicators on all rows before the pressed one is
            // toggled.
            multiSelect = true;
            notifyDataSetChanged();
            itemListener.onMultiSelectActive(true);
        }
        toggleSelection(holder, extension);
        // Returning true consumes the long tap so no ordinary click follows it.
        return true;
    }

    private void toggleSelection(ExtensionViewHolder holder, Extension extension) {
        boolean selected = !selectedExtensions.contains(extension);
        if (selected) {
            selectedExtensions.add(extension);
        } else {
            selectedExtensions.remove(extension);
        }
        // Only this holder is updated, without a notify, so the change shows without rebinding the
        // row.
        holder.checkedIndicator.setSelected(selected);
        itemListener.onSelectionChanged(extension, selected);
    }

    @Override
    public void onViewRecycled(ExtensionViewHolder holder) {
        super.onViewRecycled(holder);
        holder.icon.refreshAvatar();
    }

    @Override
    public int getItemCount() {
        return extensions.size();
    }

    static class ExtensionViewHolder extends RecyclerView.ViewHolder {
        final ContactIconView icon;
        final TextView nameView;
        final TextView extView;
        final View checkedIndicator;
        final View callButton;

        ExtensionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.list_item_extension_contact_icon);
            nameView = itemView.findViewById(R.id.list_item_extension_name);
            extView = itemView.findViewById(R.id.list_item_extension_ext);
            checkedIndicator = itemView.findViewById(R.id.list_item_extension_checked_indicator);
            callButton = itemView.findViewById(R.id.list_item_call_button);
        }
    }
}
