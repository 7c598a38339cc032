/*
 * Shows contacts from a phone-data Cursor in a RecyclerView, with one row per cursor row. A
 * ContactInfo is built for each row as it is bound, and taps go to an OnContactActionListener. The
 * constructor's setCursor or a later swapCursor supplies the cursor. Both resolve column positions
 * through bindColumnIndices, and getItemCount reports zero while no cursor is held. Consecutive
 * rows with the same lookup key collapse, so only the first of them shows avatar, name and
 * divider. multiSelectMode and pickerMode pick the compact layout, hide the call button and decide
 * whether a tap opens or selects a contact.
 */
package app.contacts4;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.calls.CallbackDialogs;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {
    private static final String TAG = "f";

    private OnContactActionListener listener;

    private String searchQuery;

    private boolean multiSelectMode;
    private List<ContactInfo> selectedContacts = new ArrayList<>();

    private boolean pickerMode;

    /**
     * Position of Contacts._ID in the cursor, or -1 with no cursor; it is used only for stable
     * item ids.
     */
    protected int idColumnIndex;
    /**
     * True only while a non-null cursor is held; onBindViewHolder throws when it is false.
     */
    protected boolean cursorValid;
    protected Cursor cursor;

    public List<Long> selectedIds = new ArrayList<>();

    /**
     * Column positions in the current cursor, filled by bindColumnIndices; getColumnIndex gives -1
     * for a column the cursor lacks.
     */
    int contactIdColumn;
    int nameColumn;
    int numberColumn;
    int typeColumn;
    int avatarColumn;
    int lookupKeyColumn;

    /**
     * pickerMode is set only through setPickerMode, and onCreateViewHolder reads it when choosing
     * the layout, so holders created before that call keep the full layout.
     */
    public ContactListAdapter(Activity activity, OnContactActionListener listener, Cursor cursor, boolean multiSelectMode) {
        this.listener = listener;
        this.multiSelectMode = multiSelectMode;
        setCursor(cursor);
    }

    /**
     * Looks up each needed column by name in the current cursor. The number column depends on the
     * NORMALIZE_CONTACT_NUMBERS preference (DATA4 when true, otherwise DATA1), which is read again
     * on each call, so the cursor must contain whichever column is chosen.
     */
    private void bindColumnIndices() {
        String[] PHONES_PROJECTION = new String[]{
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                App.getInstance().prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false) ? ContactsContract.Data.DATA4 : ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY,
        };

        // The indices follow the array order, so reordering the projection means updating these
        // lines too.
        contactIdColumn = cursor.getColumnIndex(PHONES_PROJECTION[0]);
        nameColumn = cursor.getColumnIndex(PHONES_PROJECTION[1]);
        numberColumn = cursor.getColumnIndex(PHONES_PROJECTION[2]);
        typeColumn = cursor.getColumnIndex(PHONES_PROJECTION[3]);
        avatarColumn = cursor.getColumnIndex(PHONES_PROJECTION[4]);
        lookupKeyColumn = cursor.getColumnIndex(PHONES_PROJECTION[5]);
    }

    private void onCallButtonClick(ContactInfo contactInfo, View view) {
        listener.onCallClick(contactInfo);
    }

    /**
     * Handles a long press on the call button by opening a callback dialog for the row's number
     * and name. It returns true so the long click counts as consumed.
     */
    private static boolean showContactDialog(ContactViewHolder holder, ContactInfo contactInfo, View view) {
        Context context = holder.itemView.getContext();
        CallbackDialogs.INSTANCE.createCallbackDialog(context,
                contactInfo.getNumber(),
                contactInfo.getName()
        ).create().show();
        return true;
    }

    /**
     * Outside picker mode a tap opens the contact with its row view; in picker mode it selects the
     * contact, and the listener's boolean result is ignored.
     */
    private void onItemClick(ContactInfo contactInfo, ContactViewHolder holder, View view) {
        Logger.log(TAG, "multiSelectMode: " + multiSelectMode + " pickerMode: " + pickerMode);

        if (!pickerMode) {
            listener.onContactClick(contactInfo, holder.itemView);
        } else {
            listener.onContactSelect(contactInfo);
        }
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Unlike swapCursor, this sends no change notification. RecyclerView refuses setHasStableIds
     * once the adapter has observers, so this can only run before the adapter is attached.
     * getColumnIndexOrThrow fails at once when the cursor lacks Contacts._ID.
     */
    void setCursor(Cursor newCursor) {
        final boolean isCursorValid = newCursor != null;
        this.cursor = newCursor;
        this.cursorValid = isCursorValid;
        this.idColumnIndex = isCursorValid ? newCursor.getColumnIndexOrThrow(Contacts._ID) : -1;
        setHasStableIds(true);
        if (this.cursor != null) {
            bindColumnIndices();
        }
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder viewHolder, int position) {
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // moveToPosition fails for any position outside 0 to count-1.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        String prevLookupKey = "";
        // Check if item contact is the same as previous
        if (position > 0) {
            // Reads the previous row's lookup key, then moveToNext returns to this row before any
            // column below is read. Without that step the ContactInfo would be filled from the
            // wrong row.
            if (cursor.moveToPrevious()) {
                prevLookupKey = cursor.getString(lookupKeyColumn);
                cursor.moveToNext();
            }
        }

        final ContactInfo contactInfo = new ContactInfo();
        contactInfo.setContactId(cursor.getLong(contactIdColumn));
        contactInfo.setName(cursor.getString(nameColumn));
        contactInfo.setNumber(cursor.getString(numberColumn));
        // The raw type integer becomes a display label here, so ContactInfo holds text rather than
        // the type code.
        contactInfo.setNumberType(AppUtils.getPhoneTypeLabel(viewHolder.itemView.getContext(), cursor.getInt(typeColumn)));
        contactInfo.setAvatarUri(cursor.getString(avatarColumn));
        String currentLookupKey = cursor.getString(lookupKeyColumn);

        viewHolder.nameText.setText(contactInfo.getName());

        // Show or hide contact icons and names
        if (Objects.equals(prevLookupKey, currentLookupKey)) {
            // For example, three rows with lookup keys k, k, k show avatar and name only on the
            // first row. Objects.equals also treats two null keys as equal.
            contactInfo.setHideAvatarAndName(true);
        }

        if (contactInfo.isHideAvatarAndName()) {
            viewHolder.avatarContainer.setVisibility(View.GONE);
        } else {
            viewHolder.avatarContainer.setVisibility(View.VISIBLE);
        }

        // Divider visibility
        if (position == 0) {
            // The first row never has a divider; later rows show one only when they start a new
            // contact.
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            if (contactInfo.isHideAvatarAndName()) {
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }
        }

        // Phone and type
        viewHolder.phoneText.setText(contactInfo.getNumber());
        viewHolder.phoneTypeText.setText(contactInfo.getNumberType());

        if (!TextUtils.isEmpty(searchQuery)) {
            // With a query set, the plain texts assigned above are replaced by versions with the
            // match underlined.
            viewHolder.nameText.setText(AppUtils.underlineMatch(contactInfo.getName(), searchQuery));
            viewHolder.phoneText.setText(AppUtils.underlineMatch(contactInfo.getNumber(), searchQuery));
        }

        viewHolder.avatarView.setLetter(contactInfo.getName());
        // The letter is always set; a thumbnail URI, when present, is applied on top of it.
        if (contactInfo.getAvatarUri() != null) {
            viewHolder.avatarView.setUri(contactInfo.getAvatarUri());
        }

        if (multiSelectMode) {
            viewHolder.checkedIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedIndicator.setVisibility(View.GONE);
        }

        // Matching goes through ContactInfo.equals (id, name, number, type), so this freshly built
        // object matches a stored one with the same values.
        viewHolder.checkedIndicator.setSelected(selectedContacts.contains(contactInfo));

        // Hide call button if contact list is in multi select or picker mode
        viewHolder.callButton.setVisibility((multiSelectMode || pickerMode) ? View.GONE : View.VISIBLE);
        // Listeners are reassigned on every bind because holders are reused and must capture this
        // row's contactInfo.
        viewHolder.callButton.setOnClickListener(v -> onCallButtonClick(contactInfo, v));
        viewHolder.callButton.setOnLongClickListener(v -> showContactDialog(viewHolder, contactInfo, v));
        viewHolder.itemView.setOnClickListener(v -> onItemClick(contactInfo, viewHolder, v));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layoutRes;

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Either selection mode gets the compact layout; the choice is made once per holder, when
        // it is created.
        if (multiSelectMode || pickerMode) {
            layoutRes = R.layout.list_item_phone_contact_compact;
        } else {
            layoutRes = R.layout.list_item_phone_contact;
        }

        return new ContactViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        super.onViewRecycled(holder);
        // findViewById returns null when the inflated layout has no such id, hence the check.
        if (holder.avatarView != null) {
            holder.avatarView.refreshAvatar();
        }
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setSelectedContacts(List<ContactInfo> selectedContacts) {
        // Unlike setSearchQuery and setPickerMode, this rebinds every row, so check marks update
        // at once; those two setters take effect only on the next bind.
        this.selectedContacts = selectedContacts;
        notifyDataSetChanged();
    }

    /**
     * Returns the previous cursor without closing it, which leaves closing to the caller. Passing
     * the current cursor again changes nothing and returns null.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        final Cursor oldCursor = cursor;
        cursor = newCursor;
        if (cursor != null) {
            // Column positions are resolved again because the new cursor may order its columns
            // differently.
            idColumnIndex = newCursor.getColumnIndexOrThrow(Contacts._ID);
            bindColumnIndices();
            cursorValid = true;
            notifyDataSetChanged();
        } else {
            idColumnIndex = -1;
            cursorValid = false;
            // cursorValid is now false, so getItemCount() returns 0 and every shown row is dropped.
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (cursorValid && null != cursor) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // hasStableIds is turned on in setCursor. This returns -1 for an out-of-range position or
        // when no cursor is held, and it moves the cursor, which onBindViewHolder repositions
        // before reading.
        if (hasStableIds() && cursorValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumnIndex);
        } else {
            return -1;
        }
    }

    /**
     * Looks up each row view once per holder so that later binds reuse it; an id missing from the
     * inflated layout leaves its field null.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ContactIconView avatarView;
        TextView phoneText;
        TextView phoneTypeText;
        View avatarContainer;
        View checkedIndicator;
        View dividerView;
        View callButton;

        public ContactViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.contact_list_item_name);
            avatarView = itemView.findViewById(R.id.list_item_phone_contact_avatar);
            phoneText = itemView.findViewById(R.id.contact_list_item_phone);
            phoneTypeText = itemView.findViewById(R.id.contact_list_item_phone_type);
            avatarContainer = itemView.findViewById(R.id.list_item_phone_contact_avatar_name);
            checkedIndicator = itemView.findViewById(R.id.contact_list_item_checked_indicator);
            dividerView = itemView.findViewById(R.id.list_item_phone_contact_divider);
            callButton = itemView.findViewById(R.id.list_item_phone_call);
        }
    }

    public interface OnContactActionListener {
        void onContactClick(ContactInfo contact, View contactView);

        void onCallClick(ContactInfo contact);

        /**
         * Called for a row tap in picker mode; this adapter does not use the returned value.
         */
        boolean onContactSelect(ContactInfo contact);
    }
}
