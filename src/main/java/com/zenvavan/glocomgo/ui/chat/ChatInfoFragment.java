/*
 * Shows the settings and member list for one chat as rows in a RecyclerView, and turns taps on
 * those rows into dialogs, context menus, EventBus posts and meeting starts. onCreate reads the
 * chat id, and onActivityCreated builds a ChatViewModel and observes its session, permission mask
 * and meeting results. The first usable session starts the participant observer. Each participant
 * update goes through refreshList to loadItems, which builds the rows on a background executor and
 * then binds or refreshes the adapter on the UI thread. The rows list, participants, chatSession,
 * adapter and showAllMembers are shared across these steps, so rows are rebuilt whenever the
 * session's admin, the mask or the expand flag changes.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import utils.ConfirmDialogFragment;
import app.util.Logger;

import app.chat.Chat;
import app.chat.ChatDisplay;
import app.chat.ChatParticipantInfo;
import app.chat.Extension;
import app.chat.actions2.AssignAdminAction;

import app.chatinfo.AddParticipantItem;
import app.chatinfo.AssignButtonItem;
import app.chatinfo.ChatInfoAdapter;
import app.chatinfo.ChatInfoItem;
import app.chatinfo.ChatTitleItem;
import app.chatinfo.CreateConferenceItem;
import app.chatinfo.DeleteItem;
import app.chatinfo.DividerItem;
import app.chatinfo.EditTextDialogFragment;
import app.chatinfo.FullHistoryItem;
import app.chatinfo.LeaveItem;
import app.chatinfo.MemberItem;
import app.chatinfo.ShowAllParticipantsItem;
import app.chatinfo.SubjectItem;
import app.chatinfo.SwitchItem;

import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuUtil;

import meeting.MeetingResult;

import chat.message.MessageType;
import chat.message.MessageTypeKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class ChatInfoFragment extends Fragment implements ChatInfoAdapter.ItemClickListener {
    private static final String TAG = ChatInfoFragment.class.getSimpleName();
    /**
     * Stays -1 unless the "CHATID" argument is present, and is passed to the view model factory in
     * onActivityCreated.
     */
    long chatId = -1L;
    private RecyclerView recyclerView;
    private ChatViewModel viewModel;
    private ChatDisplay chatSession;
    /**
     * Null until viewModel.participantList first emits; isAdmin and buildGroupItems iterate it,
     * and refreshList will not do the first load while it is null.
     */
    ArrayList<ChatParticipantInfo> participants;
    /**
     * Filled on a background thread and read by the adapter on the UI thread; a copy-on-write list
     * lets iteration run on a snapshot while a rebuild clears and refills it. The adapter is
     * handed this same instance, so later rebuilds only need a notify.
     */
    CopyOnWriteArrayList<ChatInfoItem> items;
    /**
     * Created lazily by the first buildItems that has an activity; its presence tells refreshList
     * that the first load is finished.
     */
    ChatInfoAdapter adapter;
    private FrameLayout progressLayout;
    /**
     * While false, group member rows are capped at two followed by a "show all" row; the show-all
     * click sets it, and the first load in refreshList resets it.
     */
    private boolean showAllMembers = false;

    /**
     * On confirm, posts a LeaveChatSession event for the current session id; the negative and
     * neutral buttons do nothing.
     */
    private ConfirmDialogFragment.Listener leaveListener = new ConfirmDialogFragment.Listener() {
        @Override
        public void onPositiveClick() {
            if (chatSession != null && chatSession.chat != null) {
                EventBus.getDefault().post(new PwEvents.LeaveChatSession(chatSession.chat.sessionId));
            }
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onNeutralClick() {
        }
    };

    /**
     * On confirm, posts a DeleteChatSession event with the current session's id; the other buttons
     * do nothing.
     */
    private ConfirmDialogFragment.Listener deleteListener = new ConfirmDialogFragment.Listener() {
        @Override
        public void onPositiveClick() {
            if (chatSession != null) {
                EventBus.getDefault().post(new PwEvents.DeleteChatSession(chatSession.chat.sessionId));
            }
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onNeutralClick() {
        }
    };


    /**
     * For the current user, builds the row from the profile with a localized "(you)" suffix. For
     * anyone else, looks up the Extension by user id in the Room DAO and returns null when no
     * record exists.
     */
    private ChatInfoItem createMemberItem(Profile user, String id) {
        if (id.equals(user.getUserId())) {
            String title = user.getName() + " (" + App.getInstance().getString(R.string.you) + ")";
            return new MemberItem(user.getUserId(), title, user.getExtension(),
                    user.getAvatarFileName(), false, true);
        } else {
            Extension contact = App.roomDb.getExtensionsDao().getByUserId(id);
            if (contact != null) {
                return new MemberItem(contact.getUserId(), contact.getName(), contact.getExtension(),
                        contact.getAvatar(), contact.isArchived(), true);
            }
        }
        return null;
    }

    /**
     * Compares the row's user id with the signed-in profile's user id.
     */
    private boolean isSelf(MemberItem item) {
        return item.getUserId().equals(App.getInstance().profile.getUserId());
    }

    private void hideKeyboard(Context context) {
        if (context != null) {
            AppUtils.hideKeyboard(context);
        }
    }

    /**
     * Check if there is chat participant with given user id
     *
     * @return true if there is participant with given user id
     */
    private boolean isAdmin(String id) {
        // Returns on the first participant whose userId equals id; Objects.equals means a null id
        // matches a participant whose userId is also null.
        for (ChatParticipantInfo i : participants) {
            if (Objects.equals(i.participant.userId, id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The member argument is not read: the result is true only when the session is a "group_chat"
     * whose admin is the signed-in user.
     */
    private boolean isCurrentUserOwner(MemberItem member) {
        if (chatSession != null && chatSession.chat.type.equals("group_chat") && chatSession.chat.admin.equals(App.getInstance().profile.getUserId())) {
            return true;
        } else
            return false;
    }

    /**
     * The cast requires the observed list to be an ArrayList at runtime; each update triggers a
     * full list refresh.
     */
    private void setParticipants(List<ChatParticipantInfo> participants) {
        this.participants = (ArrayList<ChatParticipantInfo>) participants;
        this.refreshList();
    }

    /**
     * On the first session that has a chat, stores it, sets the toolbar title and starts observing
     * participants, so that observer is registered once. Afterwards it diffs the stored session
     * against the new one. A name change patches the title and the subject row in place, a mute
     * change patches the switch row, and an admin change rebuilds everything.
     */
    private void onChatSessionChanged(ChatDisplay session) {
        if (chatSession == null && session != null && session.chat != null) {
            chatSession = session;

            // set title and data
            setToolbarTitle();
            // Participants start arriving only after a session exists, which is what refreshList
            // needs before its first load.
            viewModel.participantList.observe(getViewLifecycleOwner(), participants -> {
                setParticipants(participants);
            });
        } else if (chatSession != null) {
            // check changes
            if (chatSession.chat != null && session != null && session.chat != null) {
                boolean participantsChanged = false;

                if (!Objects.equals(chatSession.chat.groupName, session.chat.groupName)) {
                    // title changes, update toolbar title
                    setToolbarTitle();

                    // rename participant
                    updateNameItem(session.chat.groupName);
                }
                if (chatSession.chat.muted != session.chat.muted) {
                    // update mute setting item
                    updateMuteItem(session.chat.muted);
                }
                if (!Objects.equals(chatSession.chat.admin, session.chat.admin)) {
                    participantsChanged = true;
                    // admin changed, update participant set
                }

                // Skipped before the first load, when items is still null; refreshList creates the
                // list then.
                if (participantsChanged && items != null) {
                    items.clear();
                    loadItems(session );
                }
            }
        }

        // Assigned after the diff so the comparisons above still see the previous session; a null
        // session is stored too.
        chatSession = session;
    }

    /**
     * Fires when the mask LiveData changes; the rows depend on it, so they are rebuilt from the
     * stored session. The id value itself is not used.
     */
    private void onChatIdChanged(Long id) {
        if (items != null && chatSession != null && chatSession.chat != null) {
            items.clear();
            loadItems(chatSession );
        }
    }

    /**
     * With an intent, optionally sends the result's message into the chat before launching the
     * intent; without one, shows a failure toast. Both paths hide the spinner shown by
     * onStartMeetingConfirmed.
     */
    private void onMeetingResult(MeetingResult result) {
        if (result == null) {
            return;
        }
        if (result.getIntent() != null) {
            if (result.getMessage() != null) {
                viewModel.sendTextMessage(result.getMessage(), requireContext());
            }
            startActivity(result.getIntent());
        } else {
            Toast.makeText(requireContext(), R.string.failed_to_start_meeting, Toast.LENGTH_LONG).show();
        }

        progressLayout.setVisibility(View.GONE);
    }

    /**
     * The spinner stays visible until meetingConfig emits a result and onMeetingResult hides it.
     */
    private void onStartMeetingConfirmed(DialogInterface dialog, int which) {
        viewModel.startMeeting();
        progressLayout.setVisibility(View.VISIBLE);
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Makes the signed-in user the admin, and only for an active group chat; other sessions ignore
     * the confirmation.
     */
    private void onAssignAdminConfirmed(DialogInterface dialog, int which) {
        if (chatSession != null
                && chatSession.chat != null
                && "group_chat".equals(chatSession.chat.type)
                && chatSession.chat.groupActive) {

            new AssignAdminAction(chatSession.chat.sessionId, App.getInstance().profile.getUserId()).post();
        }
    }

    private static void onDismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void bindAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        // A full redraw, because every build clears and refills the whole list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Build list items based on session data
     */
    private synchronized void buildItems(String name, String type, ChatDisplay session, String admin, boolean muted, boolean isActive, int count, Extension extension) {
        items.clear();
        if (name == null) {
            return;
        }

        Profile user = App.getInstance().profile;

        // Any type other than "group_chat" gets the one-to-one layout.
        if (type.equals("group_chat")) {
            buildGroupItems(session, user, admin, muted, isActive, count);
        } else {
            buildSingleChatItems(session, user, extension);
        }

        // Without an activity there is no UI thread to post to, so the rows stay built but are not
        // shown until a later build.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The first build creates the adapter over the shared list and attaches it; later builds
        // only notify, because the adapter already holds the same list.
        if (adapter == null) {
            adapter = new ChatInfoAdapter(items, this);
            activity.runOnUiThread(() -> bindAdapter());
        } else {
            activity.runOnUiThread(() -> refreshAdapter());
        }
    }

    /**
     * Mute toggles only while connected; otherwise a network toast is shown.
     */
    private void onMuteClicked() {
        if (App.getInstance().connectionStatus.isConnected()) {
            postMuteEvent(chatSession.chat);
        } else {
            this.showNetworkError();
        }
    }

    /**
     * Each permission defaults to true and, when the mask is present, comes from its bit in the
     * mask via isInMask. Row order: subject, optional full history, optional mute switch,
     * conference, optional divider, admin header with the admin or an assign button, participants
     * header, add button, members, optional show-all, and leave/delete.
     */
    private void buildGroupItems(ChatDisplay session, Profile user, String admin, boolean muted, boolean isActive, int count) {
        boolean canMute = true,
                canAssignAdmin = true,
                canAddParticipant = true,
                canLeave = true, canDelete = true;

        Long mask = viewModel.ownerId.getValue();
        if (mask != null) {
            canMute = MessageTypeKt.isInMask(MessageType.MUTE_GROUP, mask);
            canAssignAdmin = MessageTypeKt.isInMask(MessageType.ASSIGN_ADMIN, mask);
            canAddParticipant = MessageTypeKt.isInMask(MessageType.ADD_PARTICIPANTS_TO_GROUP, mask);
            canLeave = MessageTypeKt.isInMask(MessageType.LEAVE_GROUP, mask);
            canDelete = MessageTypeKt.isInMask(MessageType.DELETE_SESSIONS, mask);
        }

        // subject
        items.add(new SubjectItem(session.getDisplayName()));

        // full history for shared group
        if (chatSession.chat.isShared()) {
            items.add(new FullHistoryItem());
        }

        // mute setting
        if (canMute) {
            // Sits at index 1, or 2 after a full-history row, which is where updateMuteItem looks
            // for it.
            items.add(new SwitchItem(getString(R.string.mute_notifications), muted, isActive));
        }

        // start/join conference
        if (count <= 20) {
            items.add(new CreateConferenceItem());
        }

        // Casts the flow's current value to Boolean; the divider appears only when meetings are
        // enabled.
        if ((Boolean) App.getInstance().profile.callSettings.meetingEnabledFlow().getValue()) {
            // divider
            items.add(new DividerItem());
        }

        // admin
        boolean hasAdmin = isAdmin(admin);
        ChatTitleItem adminTitle = new ChatTitleItem(getString(R.string.chat_admin));
        adminTitle.setAdminLevel(R.drawable.ic_admin);
        if (!hasAdmin) {
            adminTitle.setSubtitle(getString(R.string.no_admin_assigned));
        }
        items.add(adminTitle);
        if (hasAdmin) {
            // create participant
            items.add(createMemberItem(user, admin));
        } else if (canAssignAdmin) {
            items.add(new AssignButtonItem(isActive));
        }

        // check if self is in participant list
        boolean containsSelf = false;

        // participants
        ArrayList<MemberItem> members = new ArrayList<>();
        // Participants with no contact, the admin and the signed-in user are left out of the
        // member rows. Among the skipped ones, the signed-in user is detected by participant
        // userId so they can be added back as a "(you)" row.
        for (ChatParticipantInfo i : participants) {
            if (i.contact == null
                    || i.contact.getUserId().equals(admin)
                    || i.contact.getUserId().equals(App.getInstance().profile.getUserId())) {
                if (i.participant != null
                        & i.participant.userId != null
                        && !i.participant.userId.equals(admin)
                        && i.participant.userId.equals(App.getInstance().profile.getUserId())) {
                    containsSelf = true;
                }
            } else {
                members.add(new MemberItem(i.contact.getUserId(), i.contact.getName()
                        , i.contact.getExtension(), i.contact.getAvatar()
                        , i.contact.isArchived(), false));
            }
        }
        // Sorted by MemberItem's own ordering, and the self row is inserted afterward so it always
        // stays first.
        Collections.sort(members);
        if (containsSelf) {
            String title = user.getName() + " (" + App.getInstance().getString(R.string.you) + ")";
            MemberItem item = new MemberItem(user.getUserId(), title, user.getExtension(),
                    user.getAvatarFileName(), false, false);
            members.add(0, item);
        }
        // The count covers the other members plus self but not the admin. Example: 5 participants
        // with contacts, one of them the admin and one self, gives 3 others plus self, so "(4)".
        items.add(new ChatTitleItem(getString(R.string.chat_participants) + " (" + members.size() + ")"));

        if (canAddParticipant) {
            // add participant button
            items.add(new AddParticipantItem());
        }

        // Collapsed with 5 members, rows 0 and 1 are shown; with exactly 2 or fewer, every member
        // is shown.
        if (!showAllMembers && members.size() >= 2) {
            // show max 2 entries
            List<MemberItem> subList = members.subList(0, 2);
            // add all members
            items.addAll(subList);
        } else {
            // don't show "Show All Participants" view
            items.addAll(members);
        }

        // The strict > keeps the show-all row away when exactly 2 members are all visible already.
        if (!showAllMembers && members.size() > 2) {
            // add "Show All ..." item
            items.add(new ShowAllParticipantsItem());
        }

        // An active group can offer both leave and delete; an inactive one only delete.
        if (isActive) {
            // leave and delete
            if (canLeave) {
                items.add(new LeaveItem(getString(R.string.leave_group)));
            }
            if (canDelete) {
                items.add(new DeleteItem(getString(R.string.delete_group)));
            }
        } else {
            // delete group
            if (canDelete) {
                items.add(new DeleteItem(getString(R.string.delete_group)));
            }
        }
    }

    /**
     * The header count is fixed at "(2)", and the self title reads "You (name)", the reverse of
     * the group format. The other participant is the session's extension as passed in by
     * loadItems, and its avatar is read from session.extension.
     */
    private void buildSingleChatItems(ChatDisplay session, Profile user, Extension participant) {
        boolean canDelete = true, canAddParticipants = true, canCreateGroup = true;

        Long mask = viewModel.ownerId.getValue();
        if (mask != null) {
            canAddParticipants = MessageTypeKt.isInMask(MessageType.ADD_PARTICIPANTS_TO_GROUP, mask);
            canDelete = MessageTypeKt.isInMask(MessageType.DELETE_SESSIONS, mask);
            canCreateGroup = MessageTypeKt.isInMask(MessageType.CREATE_GROUP, mask);
        }

        if ((Boolean) App.getInstance().profile.callSettings.meetingEnabledFlow().getValue()) {
            // divider
            items.add(new DividerItem());
        }

        // participants
        ChatTitleItem participantsTitle = new ChatTitleItem(getString(R.string.chat_participants) + " (2)");
        items.add(participantsTitle);

        // Adding participants here needs both the add-participants and the create-group bits.
        if (canAddParticipants && canCreateGroup) {
            items.add(new AddParticipantItem());
        }

        // self
        String title = App.getInstance().getString(R.string.you) + " (" + user.getName() + ")";
        MemberItem item = new MemberItem(user.getUserId(), title, user.getExtension(),
                user.getAvatarFileName(), false, false);
        items.add(item);
        // other chat participant
        if (participant != null) {
            item = new MemberItem(participant.getUserId(), participant.getName(), participant.getExtension(),
                    session.extension.getAvatar(), participant.isArchived(), false);
            items.add(item);
        }

        // delete
        if (canDelete) {
            items.add(new DeleteItem(getString(R.string.delete_chat)));
        }
    }

    /**
     * Only a ChatActivity host gets the title, which is the fixed "chat info" string rather than
     * the group name.
     */
    private void setToolbarTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (chatSession != null && activity instanceof ChatActivity) {
            ((ChatActivity) activity).setToolbarTitle(getString(R.string.chat_info));
        }
    }

    private void refreshList() {
        // First load: needs both the session and the participants, creates the list and collapses
        // the member list. Later calls rebuild only once the adapter exists, so calls made while
        // the first background build has not yet made the adapter change nothing.
        if (items == null && adapter == null && chatSession != null && participants != null) {
            // load items
            items = new CopyOnWriteArrayList<>();
            showAllMembers = false;
            loadItems(chatSession);
        } else if (adapter != null && chatSession != null) {
            // refresh list
            items.clear();
            loadItems(chatSession);
        }
    }

    private void showNetworkError() {
        Context c = getContext();
        if (c != null) {
            Toast.makeText(c, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The delete listener posts the delete event only after the user confirms; the title and
     * message vary by chat type.
     */
    private void showDeleteDialog(String title, String message) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ConfirmDialogFragment dialogDelete = ConfirmDialogFragment.newInstance(title, message,
                getString(R.string.delete), getString(R.string.cancel), null);
        dialogDelete.setListener(deleteListener);
        dialogDelete.show(fm, "fragment_delete");
    }

    private void showEditNameDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Pre-filled with the current group name; no listener is attached here.
        EditTextDialogFragment dialogEdit = EditTextDialogFragment.newInstance(getString(R.string.edit_chat_name)
                , null, chatSession.chat.groupName);
        dialogEdit.show(fm, "fragment_edit_name");
    }

    private void showLeaveDialog() {
        // The leave listener posts the leave event on confirm.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ConfirmDialogFragment dialogDelete = ConfirmDialogFragment.newInstance(getString(R.string.leave_group),
                getString(R.string.leave_chat_confirm), getString(R.string.leave), getString(R.string.cancel), null);
        dialogDelete.setListener(leaveListener);
        dialogDelete.show(fm, "fragment_leave");
    }

    private void showMemberMenu(MemberItem item) {
        // no menu for the current user, nor for the admin entry unless the current user owns the group
        if (isSelf(item) || (item.isAdmin() && !isCurrentUserOwner(item))) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        ContextMenuDialogFragment menuDialogFragment = new ContextMenuDialogFragment();
        ContextMenuUtil factory = ContextMenuUtil.INSTANCE;

        // Ordinary members get call, view and callback-call actions, plus "chat with" inside group
        // chats.
        if (!item.isAdmin()) {
            // call
            menuDialogFragment.addItem(factory.callParticipantItem(context, item));

            // view
            menuDialogFragment.addItem(factory.viewParticipantItem(context, item));

            // call using callback
            menuDialogFragment.addItem(factory.callUsingCallbackItem(context, item));

            if (chatSession != null && chatSession.chat.type.equals("group_chat")) {
                // chat with
                menuDialogFragment.addItem(factory.chatWithItem(context, item));
            }
        }

        // Owner-only actions; isCurrentUserOwner does not depend on the row. A missing mask
        // permits both assign and remove.
        if (isCurrentUserOwner(item) && chatSession != null && chatSession.chat != null) {
            // assign admin
            if (!item.isAdmin()) {
                Long mask = viewModel.ownerId.getValue();
                boolean canAssignAdmin = mask != null
                        ? MessageTypeKt.isInMask(MessageType.ASSIGN_ADMIN, mask)
                        : true;

                if (canAssignAdmin) {
                    menuDialogFragment.addItem(factory
                            .assignAdminItem(context, item, chatSession.chat.sessionId));
                }
            }

            // remove participant
            Long mask = viewModel.ownerId.getValue();
            boolean canRemove = mask != null
                    ? MessageTypeKt.isInMask(MessageType.REMOVE_FROM_GROUP, mask)
                    : true;
            if (canRemove) {
                menuDialogFragment.addItem(factory
                        .kickParticipantItem(context, item, chatSession.chat.sessionId));
            }
        }

        menuDialogFragment.show(getParentFragmentManager(), ChatInfoFragment.class.getSimpleName());
    }

    private void postMuteEvent(Chat chat) {
        if (chat != null) {
            PwEvents.MuteChatSession muteEvent = new PwEvents.MuteChatSession(
                    chat.sessionId, !chat.muted);
            EventBus.getDefault().post(muteEvent);
        }
    }

    /////////////////////////////
    ///// Lifecycle methods /////
    /////////////////////////////

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create view model using factory
        viewModel = new ViewModelProvider(this, ChatViewModel.createFactory(requireActivity().getApplication(), chatId,
                2, App.getInstance().profile, App.getInstance().pjsipManager.getChatActivityContainer(requireActivity())))
                .get(ChatViewModel.class);
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed.
        viewModel.sessionData.observe(getViewLifecycleOwner(), session -> onChatSessionChanged(session));
        viewModel.ownerId.observe(getViewLifecycleOwner(), val -> onChatIdChanged(val));
        viewModel.meetingConfig.observe(getViewLifecycleOwner(), res -> onMeetingResult(res));

        // refresh menu
        getActivity().invalidateOptionsMenu();

        hideKeyboard(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get argument
        Bundle args = getArguments();
        // -1 stands for no id when there are no arguments or the key is missing.
        chatId = -1;
        if (args != null) {
            chatId = args.getLong("CHATID", -1);
        }

        // set has options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the host's menu items so only the blank menu remains.
        menu.clear();
        inflater.inflate(R.menu.blank, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");

        // inflating chat info layout
        View view = inflater.inflate(R.layout.fragment_chat_info, container, false);

        // setup recyclerview
        recyclerView = view.findViewById(R.id.recyclerview_chat_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // get progress bar
        progressLayout = view.findViewById(R.id.recyclerview_progress_layout);

        return view;
    }

    /**
     * Reads every field on the calling thread and hands the copies to the background build, so the
     * build does not read the session's mutable chat fields later.
     */
    public void loadItems(ChatDisplay session) {
        if (session == null || session.chat == null) {
            return;
        }

        String type = session.chat.type;
        String name = session.getDisplayName();
        String admin = session.chat.admin;
        boolean muted = session.chat.muted;
        boolean isActive = session.chat.groupActive;
        int count = session.chat.participantCount;
        Extension participant = session.extension;

        // create appropriate items in other thread
        App.getInstance().getExecutors().background().execute(() -> buildItems(name, type, session, admin, muted, isActive, count, participant));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // handle back arrow
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The home arrow pops this fragment off the activity's back stack at once.
                fragmentManager.popBackStackImmediate();
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updateMuteItem(boolean muted) {
        // Works out where the switch row lives: 2 when sharing is "shared" (after subject and full
        // history), 1 for other groups, 0 otherwise. If the row at that index is not a SwitchItem,
        // for example when permissions removed the switch, nothing changes.
        int pos = 0;
        if ("shared".equals(chatSession.chat.sharing)) {
            pos = 2;
        } else if ("group_chat".equals(chatSession.chat.type)) {
            pos = 1;
        }

        if (items != null && items.size() > 1 && adapter != null) {
            ChatInfoItem item = items.get(pos);

            if (item instanceof SwitchItem) {
                ((SwitchItem) item).setEnabled(muted);

                // update item
                adapter.notifyItemChanged(pos);
            }
        }
    }

    public void updateNameItem(String title) {
        int pos = 0; // only first item can be of SubjectItem type
        if (items != null && items.size() > pos && adapter != null) {
            ChatInfoItem item = items.get(pos);

            if (item != null && item instanceof SubjectItem) {
                // update group name
                ((SubjectItem) item).setName(title);

                // update adapter
                adapter.notifyItemChanged(pos);
            }
        }
    }

    ///////////////////////////
    ///// Click listener /////
    /////////////////////////

    @Override
    public void onItemClick(ChatInfoItem item, int position) {
        if (item == null) {
            return;
        }

        // Dispatches on the row's numeric type code; codes with no case here are ignored.
        switch (item.getItemType()) {
            case 1: {
                // subject
                Long mask = viewModel.ownerId.getValue();
                // Renaming needs the rename bit (allowed when there is no mask) and the signed-in
                // user as admin; an inactive group gets a toast instead of the dialog.
                boolean canRename = mask != null
                        ? MessageTypeKt.isInMask(MessageType.RENAME_GROUP, mask)
                        : true;

                if (canRename && chatSession != null
                        && chatSession.chat != null
                        && chatSession.chat.admin.equals(App.getInstance().profile.getUserId())) {
                    if (chatSession.chat.groupActive) {
                        showEditNameDialog();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.rename_forbidden_group_left), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 2: {
                // mute switch
                onMuteClicked();
                break;
            }
            case 4: {
                // member
                MemberItem member = (MemberItem) item;
                showMemberMenu(member);
                break;
            }
            case 5: {
                // add participant
                androidx.fragment.app.FragmentActivity a = getActivity();
                if (a != null && a instanceof ChatActivity) {
                    ((ChatActivity) a).openContactPicker();
                }
                break;
            }
            case 6: {
                // show all participants
                showAllMembers = true;
                refreshList();
                break;
            }
            case 7: {
                // leave
                if (App.getInstance().connectionStatus.isConnected()) {
                    showLeaveDialog();
                } else {
                    showNetworkError();
                }
                break;
            }
            case 8: {
                // delete
                if (App.getInstance().connectionStatus.isConnected()) {
                    // Only type "chat" gets the single-chat wording; anything else gets the group
                    // wording.
                    if (chatSession.chat.type.equals("chat")) {
                        // single chat
                        showDeleteDialog(getString(R.string.delete_chat), getString(R.string.delete_single_chat_confirm));
                    } else {
                        // group chat
                        showDeleteDialog(getString(R.string.delete_group), getString(R.string.delete_chat_confirm));
                    }
                } else {
                    showNetworkError();
                }
                break;
            }
            case 9: {
                // full history
                ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null) {
                    // Hands the current session to the activity's header-click handling.
                    activity.handleChatHeaderClick(chatSession );
                }
                break;
            }
            case 10: {
                // assign admin button
                String yourself = requireContext().getString(R.string.yourself);

                new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                        .setTitle(R.string.chat_admin)
                        .setMessage(requireContext().getString(R.string.assign_admin_confirmation, yourself))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelDialog(dialog, which))
                        .setPositiveButton(R.string.assign, (dialog, which) -> onAssignAdminConfirmed(dialog, which))
                        .create().show();

                break;
            }
            case 11: {
                // start meeting
                Chat c = chatSession.chat;
                // An inactive group only gets an error dialog; any other chat asks for
                // confirmation before onStartMeetingConfirmed starts the meeting.
                if (!c.groupActive && c.type.equals("group_chat")) {
                    new AlertDialog.Builder(requireContext(), R.style.AlertDialog).setCancelable(true)
                            .setTitle(getString(R.string.error))
                            .setMessage(R.string.meeting_error_not_participant)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                } else {
                    new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                            .setTitle(R.string.chat_info_start_meeting)
                            .setMessage(R.string.chat_info_alert_dialog_start_meeting)
                            .setNegativeButton(R.string.no, (dialog, which) -> onDismissDialog(dialog, which))
                            .setPositiveButton(R.string.yes, (dialog, which) -> onStartMeetingConfirmed(dialog, which))
                            .create().show();
                }
                break;
            }
        }
    }
}
