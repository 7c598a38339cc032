/*
 * Shows a RecyclerView list of favorites that mixes extensions, phone contacts and prebuilt views,
 * each wrapped in a FavoriteItem whose type picks the view holder. Callers fill the rows through
 * the list from getFavorites. They also hand over the selected extensions and contacts, the ids
 * and numbers already added, and the picker and selection flags. In picker mode a row tap asks the
 * listener to toggle the item, then re-reads the selected list to set the checkmark. Otherwise
 * taps and call-button presses go to the listener, and a long press on the call button opens a
 * callback dialog.
 */
package app.conference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.calls.CallbackDialogs;
import app.chat.Extension;
import app.contacts4.ContactInfo;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order, returned live by getFavorites; it alone drives the item count and the
     * view types.
     */
    private List<FavoriteItem> favorites = new ArrayList<>();

    private FavoritesListener listener;

    /**
     * Selected contacts: a contact row's checkmark is on when this list contains that contact.
     */
    private List<ContactInfo> contacts;

    /**
     * Selected extensions, checked the same way for entry rows.
     */
    private List<Extension> entries;
    private boolean selectionVisible;
    private boolean pickerMode;

    /**
     * Numbers and extension ids already added: matching rows get an invisible checkmark and a red
     * already-added suffix after the number.
     */
    private ArrayList<String> alreadyAddedNumbers;
    private ArrayList<String> alreadyAddedIds;

    /**
     * Wraps a bare FrameLayout that receives a container item's own view at bind time.
     */
    public class ContainerViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public ContainerViewHolder(View itemView){
            super(itemView);
            this.container = (ViewGroup) itemView;
        }
    }

    /**
     * Shared by entry and contact rows, built from the compact or the full layout.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        ContactIconView avatarView;
        View callButton;
        View checkedIndicator;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.list_item_favorite_name);
            numberView = itemView.findViewById(R.id.list_item_favorite_number);
            avatarView = itemView.findViewById(R.id.list_item_favorite_avatar);
            callButton = itemView.findViewById(R.id.list_item_favorite_call);
            checkedIndicator = itemView.findViewById(R.id.list_item_favorite_checked_indicator);
        }
    }

    /**
     * Refreshes the avatar of a favorite row as the row is recycled; container rows have no avatar
     * and are skipped.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if(holder instanceof FavoriteViewHolder){
            ContactIconView cdv = ((FavoriteViewHolder) holder).avatarView;
            if(cdv!=null){
                cdv.refreshAvatar();
            }
        }
    }


    /**
     * The activity is not kept. Every list starts empty, so contains checks work before any setter
     * runs.
     */
    public FavoritesAdapter(Activity context, FavoritesListener listener) {
        this.listener = listener;

        contacts = new ArrayList<>();
        entries = new ArrayList<>();
        this.alreadyAddedIds = new ArrayList<>();
        this.alreadyAddedNumbers = new ArrayList<>();
    }

    public List<FavoriteItem> getFavorites() {
        return favorites;
    }

    /**
     * Replaces the list by reference; rows pick it up on their next bind.
     */
    public void setAlreadyAddedNumbers(ArrayList<String> alreadyAddedNumbers) {
        this.alreadyAddedNumbers = alreadyAddedNumbers;
    }

    public void setAlreadyAddedIds(ArrayList<String> alreadyAddedIds) {
        this.alreadyAddedIds = alreadyAddedIds;
    }

    /**
     * Only stored: rows already shown keep their checkmark visibility until rebound.
     */
    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
    }

    /**
     * Also picks the row layout in onCreateViewHolder, so holders created before a change keep the
     * other layout.
     */
    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    /**
     * Stores the selection by reference and rebinds every row so the checkmarks follow it.
     */
    public void setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void setEntries(List<Extension> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    /**
     * The item type doubles as the view type: 1 and 2 share the favorite holder, and 3 gets a
     * container.
     */
    @Override
    public int getItemViewType(int position) {
        return favorites.get(position).getType();
    }

    /**
     * In picker mode an extension not yet added is toggled through the listener. Outside picker
     * mode a tap asks the listener to remove the entry.
     */
    private void onEntryTapped(final Extension entry,final FavoriteViewHolder holder, final View view) {
        if (pickerMode) {
            if(!alreadyAddedIds.contains(entry.getExtension())){
                // Read before the callback so the listener can tell a check from an uncheck; false
                // means this tap selects it.
                final boolean wasSelected = entries.contains(entry);
                listener.onEntryChecked(entry, wasSelected);
                // Re-read after the callback, so the checkmark shows entries as the listener left
                // it.
                holder.checkedIndicator.setSelected(entries.contains(entry));
            }
        } else {
            listener.onEntryRemoved(entry);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FavoriteViewHolder) {
            final FavoriteViewHolder h = (FavoriteViewHolder) holder;

            Logger.debug("FavoritesAdapter", "pickerMode: " + pickerMode);
            // An already-added row below turns the checkmark invisible again, so it keeps its
            // space and the row stays aligned.
            if (selectionVisible){
                h.checkedIndicator.setVisibility(View.VISIBLE);
            } else {
                h.checkedIndicator.setVisibility(View.GONE);
            }

            // Hidden in picker mode, where a tap selects instead of calling.
            h.callButton.setVisibility(pickerMode ? View.GONE : View.VISIBLE);

            if (favorites.get(position).type == FavoriteItem.TYPE_ENTRY) {
                final Extension extension = favorites.get(h.getAdapterPosition()).entry;

                h.nameView.setText(favorites.get(position).getEntry().getName());
                h.numberView.setText(favorites.get(position).getEntry().getExtension());
                h.avatarView.setLetter(favorites.get(position).getEntry().getName());
                h.avatarView.setAvatarUrl(favorites.get(position).getEntry().getAvatar());
                // Uses List.contains, so selection follows the extension's equals.
                h.checkedIndicator.setSelected(entries.contains(extension));

                // An already-added extension keeps its row but cannot be checked; for example, 101
                // is shown with the red already-added text right after it.
                if(alreadyAddedIds.contains(extension.getExtension())) {
                    h.checkedIndicator.setVisibility(View.INVISIBLE);
                    String string = holder.itemView.getContext().getResources().getString(R.string.already_added);
                    CharSequence colored = AppUtils.colorText(string, Color.RED);
                    h.numberView.append(colored);
                }

                h.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onEntryCallRequested(extension);
                    }
                });

                // The long press returns true from showContactInfo, so the click listener does not
                // also fire.
                h.callButton.setOnLongClickListener((view) -> showContactInfo(extension, view));
                h.itemView.setOnClickListener((view) -> onEntryTapped(extension,h,view));

            } else {
                final ContactInfo contact = favorites.get(h.getAdapterPosition()).contact;
                h.nameView.setText(favorites.get(position).getContact().getName());
                // Reads as the number followed by its type in parentheses, e.g. 5551234 (Mobile).
                h.numberView.setText(favorites.get(position).getContact().getNumber()+" ("+favorites.get(position).getContact().getNumberType() + ")");
                h.avatarView.setLetter(favorites.get(position).getContact().getName());
                h.avatarView.setUri(favorites.get(position).getContact().getAvatarUri());
                h.checkedIndicator.setSelected(contacts.contains(contact));

                if(alreadyAddedNumbers.contains(contact.getNumber())) {
                    h.checkedIndicator.setVisibility(View.INVISIBLE);
                    String string = holder.itemView.getContext().getResources().getString(R.string.already_added);
                    CharSequence colored = AppUtils.colorText(string, Color.RED);
                    h.numberView.append(colored);
                }

                h.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onContactCallRequested(contact);
                    }
                });

                h.callButton.setOnLongClickListener((view) -> showContactInfo(contact, view));

                // Same toggle as for entries, but with no already-added check. Outside picker
                // mode, the contact and the row view go to onContactTapped.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pickerMode) {
                            final boolean wasSelected = contacts.contains(contact);
                            listener.onContactChecked(contact, wasSelected);
                            h.checkedIndicator.setSelected(contacts.contains(contact));
                        } else {
                            listener.onContactTapped(contact, h.itemView);
                        }
                    }
                });
            }
        }

        // A view can have only one parent, so it is detached from any earlier container. The
        // holder is emptied first because it may still hold another item's view.
        if(holder instanceof ContainerViewHolder){
            ContainerViewHolder containerHolder = (ContainerViewHolder) holder;
            containerHolder.container.removeAllViews();

            if(favorites.get(position).getView().getParent()!=null){
                ((ViewGroup)favorites.get(position).getView().getParent()).removeView(favorites.get(position).getView());
            }
            containerHolder.container.addView(favorites.get(position).getView());
        }
    }

    /**
     * Each constructor sets one of entry, contact or view along with the matching type, and leaves
     * the other two null.
     */
    public static class FavoriteItem {
        private Extension entry;
        private ContactInfo contact;
        private View view;
        private int type;

        public FavoriteItem(Extension entry) {
            this.entry = entry;
            this.type = TYPE_ENTRY;
        }

        public FavoriteItem(ContactInfo contact) {
            this.contact = contact;
            this.type = TYPE_CONTACT;
        }

        public FavoriteItem(View view) {
            this.view = view;
            this.type = TYPE_CONTAINER;
        }

        public static final int TYPE_ENTRY = 1;
        public static final int TYPE_CONTACT = 2;
        public static final int TYPE_CONTAINER = 3;


        public ContactInfo getContact() {
            return contact;
        }

        public Extension getEntry() {
            return entry;
        }

        public int getType() {
            return type;
        }

        public View getView() {
            return view;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch(viewType){
            case FavoriteItem.TYPE_ENTRY:
            case FavoriteItem.TYPE_CONTACT:
                // Entries and contacts share one holder, and pickerMode chooses its layout when
                // the holder is created. Any other type, including containers, gets an empty
                // FrameLayout.
                return new FavoriteViewHolder(inflater.inflate(pickerMode ? R.layout.list_item_favorite_compact : R.layout.list_item_favorite, parent, false));
        }
        return new ContainerViewHolder(new FrameLayout(parent.getContext()));
    }


    /**
     * Opens a callback dialog for the extension's number and name. Returning true marks the long
     * press as handled.
     */
    private static boolean showContactInfo(Extension entry, View view) {
        final Context context = view.getContext();
        CallbackDialogs.INSTANCE.createCallbackDialog(context, entry.getExtension(), entry.getName())
                .create()
                .show();
        return true;
    }

    /**
     * Same dialog, using the contact's number and name.
     */
    private static boolean showContactInfo(ContactInfo contact, View view) {
        final Context context = view.getContext();
        CallbackDialogs.INSTANCE.createCallbackDialog(context, contact.getNumber(), contact.getName())
                .create()
                .show();
        return true;
    }

    /**
     * wasSelected is the item's selection state before the tap.
     */
    public interface FavoritesListener {
        void onEntryCallRequested(Extension entry);

        void onContactCallRequested(ContactInfo contact);

        void onEntryRemoved(Extension entry);

        void onEntryChecked(Extension entry, boolean wasSelected);

        void onContactChecked(ContactInfo contact, boolean wasSelected);

        void onContactTapped(ContactInfo contact, View rootView);
    }
}
