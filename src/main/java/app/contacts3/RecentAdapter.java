/*
 * Binds a paged list of recent entries into RecyclerView rows, each showing an avatar, name,
 * formatted time, direction icon and an optional call button. Paging diffs use the static item
 * callback. A separately submitted conference map decides whether conference rows get a call
 * button, and it is handed to the listener on clicks. Each bind resets the views and click
 * handlers, so row clicks, button clicks and row long presses reach the listener with the item
 * currently shown.
 */
package app.contacts3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.calls.CallbackDialogs;

import app.chat.ConversationItem;
import app.chat.Recent;

public class RecentAdapter extends PagedListAdapter<ConversationItem, RecentAdapter.RecentViewHolder> {

    /**
     * Entries are the same item when their database ids match. A row is updated only when one of
     * name, number, type, avatar, date, direction, duration or unread count differs, so changes to
     * any other field leave it as drawn.
     */
    private static DiffUtil.ItemCallback<ConversationItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ConversationItem>() {
        @Override
        public boolean areContentsTheSame(ConversationItem oldItem, ConversationItem newItem) {
            boolean ids = Objects.equals(oldItem.getName(), newItem.getName());
            boolean names = Objects.equals(oldItem.getNumber(), newItem.getNumber());
            boolean directions = Objects.equals(oldItem.getType(), newItem.getType());
            boolean uri = Objects.equals(oldItem.getAvatar(), newItem.getAvatar());
            boolean date = Objects.equals(oldItem.getDate(), newItem.getDate());
            boolean type = Objects.equals(oldItem.getDirection(), newItem.getDirection());
            boolean session = Objects.equals(oldItem.getDuration(), newItem.getDuration());
            boolean unread = Objects.equals(oldItem.getUnreadCount(), newItem.getUnreadCount());
            return ids && names && directions && uri && date && type && session && unread;
        }

        @Override
        public boolean areItemsTheSame(ConversationItem oldItem, ConversationItem newItem) {
            return oldItem.getDbId() == newItem.getDbId();
        }
    };
    /**
     * Conferences keyed by number. submitConferences replaces the whole map, and holders read it
     * at bind and click time.
     */
    private HashMap<String, Conference> conferences = new HashMap<>();
    /**
     * May be null; each handler that uses it checks first and then does nothing, or reports the
     * long press as not handled.
     */
    private RecentItemListener listener = null;
    protected RecentAdapter(RecentItemListener listener){
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing when the position is outside the current list.
     */
    protected ConversationItem getItemOrNull(int position){
        try {
            return super.getItem(position);
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, final int position) {
        // A missing item skips bind, so the holder keeps whatever it showed before.
        ConversationItem item = getItemOrNull(position);
        if(item != null) {
            holder.bind(item);
        }
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent,
                parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecentViewHolder holder) {
        super.onViewRecycled(holder);
        // Any exception from refreshing the avatar is swallowed so that recycling carries on.
        if(holder.contactIcon != null) {
            try {
                holder.contactIcon.refreshAvatar();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Keys conferences by number, so when two share a number the later one in the list wins. The
     * new map replaces the old one and every row is rebound, because call-button visibility for
     * conference rows depends on which numbers the map holds.
     */
    public void submitConferences(ArrayList<Conference> conferences) {
        HashMap<String, Conference> hashMap = new HashMap<>();
        for(Conference conference: conferences) {
            hashMap.put(conference.getNumber(), conference);
        }
        this.conferences = hashMap;
        this.notifyDataSetChanged();
    }

    class RecentViewHolder extends RecyclerView.ViewHolder {

        private ContactIconView contactIcon;
        private TextView nameView;
        private TextView timeView;
        private ImageView directionIcon;
        private ImageButton callButton;

        public RecentViewHolder(View view) {
            super(view);
            this.contactIcon = view.findViewById(R.id.list_item_recent_contact_icon);
            this.nameView = view.findViewById(R.id.list_item_recent_name_text_view);
            this.timeView = view.findViewById(R.id.list_item_recent_time_text_view);
            this.callButton = view.findViewById(R.id.list_item_recent_call_image_button);
            this.directionIcon = view.findViewById(R.id.list_item_recent_direciton_image_view);
        }

        /**
         * Shows the button and replaces the listeners left from a previously bound item, so clicks
         * act on this item.
         */
        private void setupCallButton (ConversationItem conversationItem) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(view -> onCallButtonClick(conversationItem, view));
            callButton.setOnLongClickListener(view -> onCallButtonLongClick(conversationItem, view));
        }

        private void onCallButtonClick(ConversationItem conversationItem, View view) {
            if(listener != null) {
                listener.onItemClick(conversationItem, conferences);
            }
        }

        /**
         * Items of type 2 or 3 return false, which leaves the long press unconsumed and shows no
         * dialog. Any other type shows a callback dialog for the item's number and name and
         * consumes the event.
         */
        private static boolean onCallButtonLongClick(ConversationItem conversationItem, View view) {
            if(conversationItem.getType() == 2 || conversationItem.getType() == 3){
                return false;
            } else {
                Context context = view.getContext();
                CallbackDialogs.INSTANCE.createCallbackDialog(context, conversationItem.getNumber(), conversationItem.getName()).create().show();
                return true;
            }
        }

        private void onRowClick(ConversationItem conversationItem, View view) {
            if(listener != null) {
                listener.onCallItemClick(conversationItem, conferences);
            }
        }

        private boolean onRowLongClick(ConversationItem conversationItem, View view) {
            if(listener != null) {
                return listener.onItemLongClick(conversationItem);
            } else {
                return false;
            }
        }

        /**
         * The display name always goes to the letter fallback. Then the first matching rule picks
         * an image: type 0 looks up an avatar URL for the number in the app's contacts cache;
         * otherwise a stored avatar URI is used; otherwise an empty name gets the default avatar.
         * A non-empty name with no avatar keeps just the letter.
         */
        private void bindAvatar(ConversationItem conversationItem) {
            String letter = conversationItem.getDisplayName();
            this.contactIcon.setLetter(letter);
            if(conversationItem.getType() == 0){
                App app = App.getInstance();
                this.contactIcon.setAvatarUrl(app.contactsCache.getAvatarUrl(conversationItem.getNumber()));
            } else if(conversationItem.getAvatar() != null) {
                this.contactIcon.setUri(conversationItem.getAvatar());
            } else if(conversationItem.getName().isEmpty()) {
                this.contactIcon.setImageResource(R.drawable.ic_avatar);
            }
        }

        /**
         * Direction 0, 1 and 2 select the incoming, outgoing and missed icons; any other value
         * hides the icon.
         */
        private void bindCallDirection(ConversationItem conversationItem) {
            if(conversationItem.getDirection() == 0) {
                this.directionIcon.setImageResource(R.drawable.ic_incoming_call);
            } else if(conversationItem.getDirection() == 1) {
                this.directionIcon.setImageResource(R.drawable.ic_outgoing_call);
            } else if(conversationItem.getDirection() == 2) {
                this.directionIcon.setImageResource(R.drawable.ic_missed_call);
            } else {
                this.directionIcon.setVisibility(View.GONE);
            }
        }


        /**
         * Example: a non-conference item with a valid number always gets the button. A conference
         * numbered 100 gets it only once submitConferences has received a conference with number
         * 100. Anything else hides it.
         */
        private void bindCallButtonVisibility(ConversationItem conversationItem) {
            if(!conversationItem.isConference() && conversationItem.hasValidNumber()) {
                setupCallButton(conversationItem);
            } else if(conversationItem.isConference()){
                if(conferences.containsKey(conversationItem.getNumber())) {
                    setupCallButton(conversationItem);
                } else {
                    callButton.setVisibility(View.GONE);
                }
            } else {
                callButton.setVisibility(View.GONE);
            }
        }

        /**
         * Click handlers are set again on every bind so they capture this item, not one that the
         * recycled view showed earlier.
         */
        public void bind(ConversationItem conversationItem) {
            this.bindAvatar(conversationItem);
            this.nameView.setText(conversationItem.getDisplayName());
            this.timeView.setText(TimeFormatter.format(conversationItem.getDate()));
            this.bindCallDirection(conversationItem);
            this.bindCallButtonVisibility(conversationItem);

            itemView.setOnClickListener(view -> onRowClick(conversationItem, view));
            itemView.setOnLongClickListener((view) -> onRowLongClick(conversationItem, view));
        }
    }

    /**
     * Receives row and button actions. Both click callbacks also get the current conference map,
     * and onItemLongClick's return value decides whether the long press is consumed.
     */
    interface RecentItemListener {
        public void onItemClick(ConversationItem conversationItem, HashMap<String, Conference> conferences);
        public void onCallItemClick(Recent conversationItem, HashMap<String, Conference> conferences);
        public boolean onItemLongClick(ConversationItem conversationItem);
    }

    @Override
    public long getItemId(int position){
        Recent recent = getItemOrNull(position);
        if(recent == null) return -1;
        return recent.getDbId();
    }
}
