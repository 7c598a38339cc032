/*
 * Shows the user's chat sessions as a paged, searchable list and sends taps, long-press menus and
 * the new-chat button to the matching chat actions. onCreateView builds the views, then
 * onActivityCreated wires the view model, adapter and the searchResults observer, which needs the
 * RecyclerView created earlier. Search text goes into the view model's searchQuery wrapped in %
 * wildcards, and results come back through the observer into the adapter. Between onStart and
 * onStop the fragment is registered on EventBus and recorded in the app's fragment tracker. While
 * registered, events open newly created group chats, refresh presence, report mark-unread failures
 * and scroll to the top after a pin.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import app.chat.ChatWithRelations;
import app.chat.Extension;
import app.chat.actions2.CreateSharedGroupAction;
import app.conference.DividerDecoration;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuItem;
import app.contextmenu.ContextMenuTitles;
import app.contextmenu.ContextMenuUtil;
import app.drawer.DrawerActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.chat.reorder.ReorderDialogFragment;

public class ChatListFragment extends Fragment implements ChatSessionsAdapter.ChatSessionListener {

    private MenuItem searchMenuItem;
    private RecyclerView chatListRecyclerView;
    private ChatSessionsAdapter adapter;
    private TextView emptyChatListView;
    private SessionListViewModel viewModel;
    private FloatingActionButton floatingActionButton;
    /**
     * Session the user just asked to pin. A matching ChatSessionsPinChanged with a positive pin
     * time clears it and triggers a scroll to the top.
     */
    private String pinnedSessionId = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Drawer wiring happens only inside a DrawerActivity, which receives this layout's
        // notification area.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).drawerToggle.syncState();
            ((DrawerActivity) getActivity()).setNotificationArea(getView().findViewById(R.id.notif_wrapper));
        }

        // The factory hands the chat DAO and the user profile to SessionListViewModel.
        ChatViewModelFactory factory = new ChatViewModelFactory(
                App.getInstance().getRoomDb().getChatDao(),
                App.getInstance().profile);
        viewModel = new ViewModelProvider(this, factory).get(SessionListViewModel.class);
        // The adapter is told up front whether pinning and group muting are allowed.
        adapter = new ChatSessionsAdapter(this, viewModel.canPinSession(), viewModel.canMuteGroup());
        viewModel.searchResults.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatWithRelations>>() {
            @Override
            public void onChanged(PagedList<ChatWithRelations> chatWithRelations) {
                // The placeholder appears only when the list is empty, a sync state exists and is
                // idle, and the chat service is connected. An empty page while syncing or offline
                // keeps the list visible instead. When the placeholder is shown, the adapter keeps
                // its previous list because submitList is skipped.
                if (chatWithRelations.isEmpty() && App.getInstance().chatSyncInProgressState != null && !App.getInstance().chatSyncInProgressState.isActive() && App.getInstance().chatSyncInProgressState != null && !App.getInstance().chatSyncInProgressState.isActive() && App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
                    showEmptyView();
                } else {
                    showChatList();
                    adapter.submitList(chatWithRelations);
                }

            }
        });
        chatListRecyclerView.setAdapter(adapter);
        chatListRecyclerView.addItemDecoration(new DividerDecoration(getContext()));
        // Sets the initial empty query, the same value onSearchClosed restores.
        viewModel.searchQuery.setValue("");

    }

    /**
     * Request code 1 comes from openContactPicker. One selected extension opens a one-to-one chat
     * by user id, and more than one starts a group chat. A null or empty selection, or a cancelled
     * result, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {

            if (data != null) {
                List<Extension> selectedItemTypes = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
                Boolean allowFullHistory = data.getBooleanExtra("EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY", false);
                String name = data.getStringExtra("EXTRA_GROUP_CHAT_NAME");
                if (selectedItemTypes != null)
                    if (selectedItemTypes.size() == 1) {
                        ChatActivity.startChatByName(getContext(), selectedItemTypes.get(0).getUserId());
                    } else if (selectedItemTypes.size() > 1) {
                        startGroupChat(selectedItemTypes, allowFullHistory, name);
                    }
            }
        }
    }

    /**
     * Does nothing before the view and adapter exist or when the list is empty.
     */
    public void scrollToTop() {
        if (chatListRecyclerView == null || adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        chatListRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    /**
     * Restores the empty query. postValue delivers it to observers on the main thread.
     */
    private boolean onSearchClosed() {
        if (viewModel != null) {
            viewModel.searchQuery.postValue("");
        }
        return true;
    }

    /**
     * Without a chat service or a server connection it only shows a toast. Otherwise it collects
     * the user ids. With full history allowed it posts a CreateSharedGroupAction; without it, it
     * posts StartGroupSession on EventBus.
     */
    private void startGroupChat(List<Extension> selectedItemTypes, Boolean allowFullHistory, String name) {
        if (App.getInstance().pwService == null || !App.getInstance().settingsManager.isConnected()) {
            Toast.makeText(getContext(), R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
        } else {
            List<String> userIdList = new ArrayList<>();
            for (Extension ext : selectedItemTypes) {
                userIdList.add(ext.getUserId());
            }
            if (allowFullHistory) {
                new CreateSharedGroupAction(name, userIdList).post();
            } else {
                PwEvents.StartGroupSession startGroupSession = new PwEvents.StartGroupSession(userIdList, name);
                EventBus.getDefault().post(startGroupSession);
            }
        }
    }

    /**
     * The host must be an AppCompatActivity, because the toolbar is installed as its support
     * action bar with home and up enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        Toolbar toolbar = view.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.chats);
        toolbar.setSubtitle(null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        emptyChatListView = view.findViewById(R.id.emptyChatListTextView);
        floatingActionButton = view.findViewById(R.id.chatListFloatingActionButton);
        floatingActionButton.setOnClickListener(v -> openContactPicker(v));
        chatListRecyclerView = view.findViewById(R.id.chatListRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        chatListRecyclerView.setLayoutManager(layoutManager);

        return view;
    }


    /**
     * Passes an empty exception list, allows group creation only if the view model permits it, and
     * uses request code 1, which onActivityResult checks for.
     */
    private void openContactPicker(View view) {
        ArrayList<String> exceptionList = new ArrayList<>();
        startActivityForResult(PickContactsActivity.newChatIntent(getContext(), exceptionList, true, viewModel.canCreateGroup(), PickContactsActivity.ChatLaunchScreen.FAB), 1);
    }

    /**
     * Typed and submitted text are handled the same way: typing "ann" posts "%ann%" to
     * searchQuery. If the menu has no search item, no listeners are set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);

        if (searchMenuItem == null) {
            return;
        }
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + s + "%");
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + newText + "%");
                }
                return true;
            }
        });

        searchView.setOnCloseListener(this::onSearchClosed);
    }

    /**
     * A positive id is a stored session: group chats open through the group-icon path and others
     * by id. Otherwise the chat opens by remote name, or nothing happens if remote is null.
     */
    @Override
    public void onSessionClick(int p, ChatWithRelations session) {
        if (session.id > 0) {
            if (session.type.equals("group_chat")) {
                ChatActivity.startChatCreatingGroupIcon(getContext(), session.id);
            } else {
                ChatActivity.startChat(getContext(), session.id);
            }
        } else {
            if (session.remote != null) {
                ChatActivity.startChatByName(getContext(), session.remote);
            }
        }
    }

    /**
     * Builds the menu from the view model's permissions. Mark-unread is offered for one-to-one
     * chats but only for active groups. Mute is offered only for active groups. Reorder appears
     * only on a pinned session. It returns true only when at least one item was added and the
     * activity is alive to show the dialog.
     */
    @Override
    public boolean onSessionLongClick(int p, ChatWithRelations session) {
        final Context context = getContext();
        if (context == null) {
            return false;
        }

        ContextMenuDialogFragment menuDialog = new ContextMenuDialogFragment();
        menuDialog.setHeaderView(ContextMenuTitles.INSTANCE.chatTitleView(context, session));

        if (viewModel.canPinSession()) {
            // The pin callback remembers the session so the later pin-changed event can scroll to
            // it.
            menuDialog.addItem(ContextMenuUtil.INSTANCE.pinChatItem(context, session, () -> rememberPinnedSession(session)));
        }

        if (viewModel.canMarkUnread()) {
            if (session.type.equals("group_chat")) {
                if (session.active) {
                    addActionItem(menuDialog, context, session);
                }

            } else {
                addActionItem(menuDialog, context, session);
            }
        }

        if (session.type.equals("group_chat") && session.active && viewModel.canMuteGroup()) {
            menuDialog.addItem(ContextMenuUtil.INSTANCE.muteItem(context, session));
        }

        if (viewModel.canDeleteSessions()) {
            menuDialog.addItem(ContextMenuUtil.INSTANCE.deleteChatItem(context, session));
        }

        if (session.pinnedTimestamp > 0 && viewModel.canPinSession() && viewModel.canReorderPinned()) {
            menuDialog.addItem(new ContextMenuItem(getString(R.string.reorder_pinned_chats), v -> showReorderPinnedDialog(v)));
        }


        if (menuDialog.getItemCount() > 0) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                menuDialog.show(getActivity().getSupportFragmentManager(), "ChatLongClickDialog");
                return true;
            }
        }

        return false;
    }

    /**
     * The mark-unread item runs removeSession when chosen.
     */
    private void addActionItem(ContextMenuDialogFragment dialogFragment, final Context context, ChatWithRelations session) {
        dialogFragment.addItem(ContextMenuUtil.INSTANCE.markUnreadItem(context, session, () -> removeSession(session)));
    }


    /**
     * Returns Void and null to fit the callback the pin menu item takes.
     */
    private Void rememberPinnedSession(ChatWithRelations session) {
        pinnedSessionId = session.sessionId;
        return null;
    }

    private void showReorderPinnedDialog(View v) {
        new ReorderDialogFragment().show(getParentFragmentManager(), "ChatListFragment");
    }

    /**
     * Null checks allow calls before the views exist.
     */
    private void showEmptyView() {
        if (chatListRecyclerView != null)
            chatListRecyclerView.setVisibility(View.GONE);
        if (emptyChatListView != null)
            emptyChatListView.setVisibility(View.VISIBLE);
    }

    private void showChatList() {
        if (chatListRecyclerView != null)
            chatListRecyclerView.setVisibility(View.VISIBLE);
        if (emptyChatListView != null)
            emptyChatListView.setVisibility(View.GONE);
    }

    /**
     * Opens the newly created group chat by its id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyGroupChatCreated chatCreated) {
        ChatActivity.startChat(getContext(), chatCreated.chatId);
    }

    /**
     * The registration check keeps EventBus from rejecting a second register. The adapter then
     * redraws every row.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        setCurrentScreen();
        App.getInstance().pjsipManager.getDialogManager().scheduleShortcutUpdate(
                App.getInstance().getExecutors().mainThread(),
                App.getInstance().getRoomDb().getExtensionsDao(),
                App.getInstance().getRoomDb().getVoicemailDao(),
                App.getInstance().getRoomDb().getPresenceDao(),
                App.getInstance().getRoomDb().getChatDao());

        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters on every stop, matching the registration in onStart.
        EventBus.getDefault().unregister(this);
        clearCurrentScreen();

    }

    /**
     * Clears the tracker only if it still names this fragment, so a screen that has already set
     * itself is not overwritten.
     */
    private void clearCurrentScreen() {
        if (App.getInstance().fragmentTracker != null && App.getInstance().fragmentTracker.current().equals("ChatListFragment"))
            App.getInstance().fragmentTracker.set("");
    }

    private void setCurrentScreen() {
        if (App.getInstance().fragmentTracker != null) {
            App.getInstance().fragmentTracker.set("ChatListFragment");
        }
    }

    // Toggles the session between marked unread and seen.
    private static Void removeSession(ChatWithRelations sessionWithRelations) {
        // Marks the session unread only if it is not already marked and its unread count is 0 or
        // less. Otherwise it posts seen with the last message uid, its timestamp and the current
        // marked flag. For example, unread = 3 leads to postSeen.
        if (!sessionWithRelations.markedAsUnread && sessionWithRelations.unread <= 0)
            ChatSyncManager.getInstance().markSessionUnread(sessionWithRelations.sessionId);
        else
            ChatSyncManager.getInstance().postSeen(sessionWithRelations.sessionId, sessionWithRelations.lastMsgUid, sessionWithRelations.lastMsgSentTimestamp, sessionWithRelations.markedAsUnread);
        return null;
    }

    /**
     * Reacts only to the session pinned from this fragment and only when the pin time is positive.
     * The scroll runs 500 ms later on the main thread's looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatSessionsPinChanged chatSessionsPinChanged) {
        if (Objects.equals(pinnedSessionId, chatSessionsPinChanged.getSessionId()) && chatSessionsPinChanged.getPinTime() > 0) {
            pinnedSessionId = null;
            new Handler().postDelayed(this::scrollToTopDelayed, 500);
        }
    }

    private void scrollToTopDelayed() {
        scrollToTop();
    }

    /**
     * Success does nothing. Error code 1000 shows a "not supported" dialog, and any other failure
     * shows a short toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MarkAsUnreadResponse response) {
        if (!response.isSuccess()) {
            if (response.getErrorCode() == 1000) {

                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setTitle(R.string.action_not_supported)
                        .setMessage(R.string.action_not_yet_supported)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dismissDialog(dialog, which);
                        }).show();
            } else
                Toast.makeText(getContext(), R.string.session_mark_unread_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Presence for all extensions changed, so every row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Skipped when no extension matches the event's number; otherwise the adapter receives that
     * extension's user id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        Extension ext = App.getInstance().getExtensionByNumber(event.getExtensionNumber());
        if (adapter != null && ext != null)
            adapter.removeSessionByRemote(ext.getUserId());

    }

    /**
     * Same handling for the user's own presence, using the profile's user id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated event) {
        if (adapter != null)
            adapter.removeSessionByRemote(App.getInstance().profile.getUserId());
    }
}
