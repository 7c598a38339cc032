/*
 * Paged RecyclerView adapter that shows chat sessions, both one-to-one and group. Each row shows a
 * name, avatar, preview text, optional muted and pinned icons, and an unread badge.
 * PagedListAdapter diffs incoming pages with SESSION_DIFF_CALLBACK and only rebinds rows whose
 * compared fields changed. onBindViewHolder combines the session data with app-wide state:
 * presence by number and typing drafts from ChatSyncManager. onViewRecycled clears avatar,
 * presence and shared-group state so a reused row does not keep the previous session's visuals.
 * Clicks and long clicks go to the ChatSessionListener, which may be null.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;

import app.chat.ChatWithRelations;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.snetconnect.mobile6.R;

import java.util.AbstractList;
import java.util.Objects;

public class ChatSessionsAdapter extends PagedListAdapter<ChatWithRelations, ChatSessionsAdapter.ChatSessionViewHolder> {
    private ChatSessionListener listener;
    /**
     * When false, bindMutedIcon is never called, so the muted icon keeps the visibility set in the
     * row layout.
     */
    private boolean showMutedIcon;
    private boolean showPinnedIcon;

    public ChatSessionsAdapter(
            ChatSessionListener listener,
            boolean showPinnedIcon,
            boolean showMutedIcon
    ) {
        super(SESSION_DIFF_CALLBACK);

        this.listener = listener;
        this.showPinnedIcon = showPinnedIcon;
        this.showMutedIcon = showMutedIcon;
    }

    /**
     * Two rows count as the same session when their sessionId values are equal. Any field left out
     * of areContentsTheSame, such as type, remoteExtensionName, remoteExtensionAvatar or active,
     * does not trigger a rebind when only that field changes.
     */
    private static DiffUtil.ItemCallback<ChatWithRelations> SESSION_DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatWithRelations>() {
        @Override
        public boolean areItemsTheSame(@NonNull ChatWithRelations oldItem, @NonNull ChatWithRelations newItem) {
            return oldItem != null
                    && newItem != null
                    && Objects.equals(oldItem.sessionId, newItem.sessionId);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ChatWithRelations oldItem, @NonNull ChatWithRelations newItem) {
            // The three null branches return true only when both items are null. The final return
            // true is reached only in that same case.
            if(oldItem == null && newItem == null) {
                return true;
            } else if(oldItem == null && newItem != null) {
                return false;
            } else if(oldItem != null && newItem == null) {
                return false;
            }

            if(oldItem != null && newItem != null) {
                return Objects.equals(oldItem.sessionId, newItem.sessionId)
                        && Objects.equals(oldItem.remote, newItem.remote)
                        && Objects.equals(oldItem.lastMsgId, newItem.lastMsgId)
                        && Objects.equals(oldItem.groupName, newItem.groupName)
                        && Objects.equals(oldItem.lastActivityAt, newItem.lastActivityAt)
                        && Objects.equals(oldItem.pinnedTimestamp, newItem.pinnedTimestamp)
                        && Objects.equals(oldItem.lastMsgStatus, newItem.lastMsgStatus)
                        && Objects.equals(oldItem.lastMsgBody, newItem.lastMsgBody)
                        && oldItem.unread == newItem.unread
                        && oldItem.isDeletedMessage == newItem.isDeletedMessage
                        && oldItem.isMuted == newItem.isMuted
                        && oldItem.markedAsUnread == newItem.markedAsUnread;
            }

            return true;
        }
    };

    /**
     * Does nothing for a null or empty remote. Otherwise it builds a probe with only remote set
     * and looks it up with indexOf, so any match depends on ChatWithRelations.equals. On a match
     * the row at that index is only rebound; the list itself is not changed.
     */
    public void removeSessionByRemote(String remote) {
        if(TextUtils.isEmpty(remote)) {
            return;
        }

        ChatWithRelations chatWithRelations = new ChatWithRelations();
        chatWithRelations.remote = remote;

        AbstractList<ChatWithRelations> list = getCurrentList();
        if(list != null) {
            int index = list.indexOf(chatWithRelations);
            if(index != -1) {
                // getItem can return null for a placeholder in a paged list, in which case no
                // change is notified.
                ChatWithRelations byIndex = getItem(index);
                if (byIndex != null) {
                    notifyItemChanged(index);
                }
            }
        }
    }

    private void bindMutedIcon(ChatSessionViewHolder holder, ChatWithRelations chatWithRelations) {
        // The icon is shown only when isMuted is exactly 1 and the session is active; a muted but
        // inactive session hides it.
        if(chatWithRelations.isMuted == 1 && chatWithRelations.active) {
            holder.mutedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mutedIcon.setVisibility(View.GONE);
        }
    }

    private void bindPinnedIcon(ChatSessionViewHolder holder, ChatWithRelations chatWithRelations) {
        // Any positive pinnedTimestamp counts as pinned; 0 or negative hides the icon.
        if(chatWithRelations.pinnedTimestamp > 0) {
            holder.pinnedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.pinnedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A row whose last message is outgoing or "seen" and not marked unread gets normal text, with
     * italic preview text when the last message was deleted. Other rows get bold text, except
     * inactive group chats, which stay normal. If lastMsgId or lastMsgStatus is null, no typeface
     * is set, so a recycled row keeps its previous style.
     */
    private void bindTextStyle(ChatWithRelations chatWithRelations, ChatSessionViewHolder holder) {
        // check if last message is seen, if true, set lastMsgText style to normal
        if(chatWithRelations.lastMsgId != null && chatWithRelations.lastMsgStatus != null) {
            if ((chatWithRelations.lastMsgIsOutgoing || chatWithRelations.lastMsgStatus.equals("seen")) && !chatWithRelations.markedAsUnread) {
                if (chatWithRelations.isDeletedMessage) {
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                    holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
                } else {
                    holder.lastMessageView.setTypeface(null, Typeface.NORMAL);
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                if ("group_chat".equals(chatWithRelations.type) && !chatWithRelations.active) {
                    holder.lastMessageView.setTypeface(null, Typeface.NORMAL);
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                } else {
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                    holder.nameView.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChatSessionViewHolder holder, final int position) {
        // getItem returns null for rows not yet loaded by the paged list, and such rows are left
        // unbound.
        final ChatWithRelations chatWithRelations = getItem(position);
        if (chatWithRelations != null) {
            /**
             * refresh avatar icon to avoid unwanted avatar images
             */
            holder.avatarView.refreshAvatar();

            // letter stays null for group chats and for one-to-one chats without an extension
            // name; in those cases the avatar letter comes from nameStr.
            String nameStr = "", letter = null;
            if (chatWithRelations.type.equals("group_chat")) {
                nameStr = chatWithRelations.groupName;
                // A group without a name falls back to the localized "group" string.
                if (nameStr == null) nameStr = App.getInstance().getString(R.string.group);

                holder.avatarView.setGroupImage(GroupChatIconUtils.INSTANCE.getIconUri(App.getInstance().getApplicationContext(), chatWithRelations.sessionId));

                if("shared".equals(chatWithRelations.remoteExtensionNumber)) {
                    holder.sharedGroupIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.sharedGroupIcon.setVisibility(View.GONE);
                }
            } else if (chatWithRelations.type.equals("chat")) {
                nameStr = chatWithRelations.remoteExtensionName;
                if (nameStr != null) {
                    // The letter is taken from the plain extension name, before the
                    // deleted-extension prefix is added to nameStr.
                    letter = chatWithRelations.remoteExtensionName;
                    if (chatWithRelations.extensionDeleted)
                        nameStr = App.getInstance().getString(R.string.extension_deleted) + " " + chatWithRelations.remoteExtensionName;

                } else {
                    // Falls back to the display number, then to the localized "unknown" string.
                    nameStr = chatWithRelations.remoteExtensionNumberDisplay;
                    if (nameStr == null)
                        nameStr = App.getInstance().getString(R.string.unknown);
                }

                if (chatWithRelations.remoteExtensionAvatar != null) {
                    holder.avatarView.setAvatarUrl(chatWithRelations.remoteExtensionAvatar);
                }
            }

            holder.nameView.setText(nameStr);

            if(letter != null) {
                holder.avatarView.setLetter(letter);
            } else {
                holder.avatarView.setLetter(nameStr);
            }

            if ("chat".equals(chatWithRelations.type) && !TextUtils.isEmpty(chatWithRelations.remoteExtensionNumberDisplay)){
                // A presence icon is set only when the app-wide map has an entry for the display
                // number. A row without one keeps icon 0 from onViewRecycled.
                ExtensionPresence extensionPresence = App.getInstance().presenceByNumber.get(chatWithRelations.remoteExtensionNumberDisplay);
                if(extensionPresence != null) {
                    holder.avatarView.setPresenceIcon(extensionPresence.getStatusIcon());
                }
            }
            // This must run before the draft check below so that a typing draft's italic style
            // overrides the read-state style.
            bindTextStyle(chatWithRelations, holder);

            String msgText = chatWithRelations.getPreviewText();
            // A non-empty typing draft for this session replaces the last-message preview and is
            // shown in italics.
            String syncTextDraft = ChatSyncManager.getInstance().syncState.getTypingText(chatWithRelations.sessionId);
            if(!TextUtils.isEmpty(syncTextDraft)) {
                msgText = syncTextDraft;
                holder.lastMessageView.setText(msgText);
                holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.lastMessageView.setText(msgText);
            }

            if(showMutedIcon) {
                bindMutedIcon(holder, chatWithRelations);
            }

            if(showPinnedIcon){
                bindPinnedIcon(holder, chatWithRelations);
            }

           int unreadCount = chatWithRelations.unread;
            // The badge shows the count when it is positive. For example, an unread count of 3
            // shows "3", while 0 combined with markedAsUnread shows "*". Otherwise the badge
            // container is hidden.
            if (unreadCount > 0 || chatWithRelations.markedAsUnread) {
                if (unreadCount > 0) {
                    holder.unreadCountView.setText(String.valueOf(unreadCount));
                } else {
                    holder.unreadCountView.setText("*");
                }
                holder.unreadContainer.setVisibility(View.VISIBLE);
            } else {
                holder.unreadContainer.setVisibility(View.GONE);
            }

            // The position captured here is the one at bind time, so it can be stale after items
            // move without a rebind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onSessionClick(position, chatWithRelations);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false, leaving the long click unconsumed, unless there is a
                    // listener, a positive id, a non-empty sessionId and a chat or group_chat
                    // type. Short-circuiting means the listener is called only when all of these
                    // checks pass, and its result decides consumption.
                    return listener != null && chatWithRelations.id > 0
                            && !TextUtils.isEmpty(chatWithRelations.sessionId)
                            && ("chat".equals(chatWithRelations.type) || "group_chat".equals(chatWithRelations.type))
                            && listener.onSessionLongClick(position, chatWithRelations);
                }
            });
        }
    }

    @Override
    public ChatSessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.list_item_chat_sesion, parent, false);
        return new ChatSessionViewHolder(contactView);
    }

    @Override
    public void onViewRecycled(ChatSessionViewHolder holder) {
        // Any exception from the avatar reset is swallowed, but the shared-group icon is still
        // hidden afterwards.
        super.onViewRecycled(holder);
        if(holder.avatarView != null) {
            try {
                holder.avatarView.refreshAvatar();
                holder.avatarView.setPresenceIcon(0);
            } catch (Exception e) {
                // do nothing
            }
        }
        holder.sharedGroupIcon.setVisibility(View.GONE);
    }

    /**
     * Holds the row's child views, looked up once at creation so that binding avoids repeated
     * findViewById calls.
     */
    public class ChatSessionViewHolder extends RecyclerView.ViewHolder {
        ContactIconView avatarView;
        TextView nameView;
        TextView lastMessageView;
        LinearLayout unreadContainer;
        TextView unreadCountView;
        ImageView mutedIcon;
        ImageView pinnedIcon;
        ImageView sharedGroupIcon;

        public ChatSessionViewHolder(View itemView) {
            super(itemView);

            avatarView = (ContactIconView)itemView.findViewById(R.id.avatarContactIconView);
            nameView = (TextView)itemView.findViewById(R.id.nameTextView);
            lastMessageView = (TextView)itemView.findViewById(R.id.lastMessageTextView);
            unreadContainer = (LinearLayout) itemView.findViewById(R.id.llUnread);
            unreadCountView = (TextView)itemView.findViewById(R.id.textview_chat_session_item_unread_count);
            mutedIcon = (ImageView) itemView.findViewById(R.id.imageview_chat_session_item_muted);
            pinnedIcon = (ImageView) itemView.findViewById(R.id.imageview_chat_session_item_pinned);
            sharedGroupIcon = (ImageView) itemView.findViewById(R.id.sharedGroupIconImageView);
        }
    }

    /**
     * onSessionClick is called on every click when a listener is set. onSessionLongClick is called
     * only for rows that pass the long-click checks, and its return value decides whether the long
     * click is consumed.
     */
    public interface ChatSessionListener {
        void onSessionClick(int position, ChatWithRelations chat);
        boolean onSessionLongClick(int position, ChatWithRelations chat);
    }

}
