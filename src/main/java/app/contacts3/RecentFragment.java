/*
 * Shows the call history list with search and a clear-history action, and handles taps, long
 * presses, permission results and activity results on its entries. Once the host activity is
 * created, the view model's paged list of conversation items and its conference list both feed the
 * adapter, which calls back into this fragment on clicks. Views are looked up in onViewCreated and
 * must exist before onActivityCreated wires up the list, toolbar and notification area. Search
 * text reaches the view model's searchQuery wrapped in percent signs. pendingNumber carries the
 * number from a long press through to the later permission result.
 */
package app.contacts3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.recent.RecentInfoActivity;
import com.snetconnect.mobile6.R;

import org.greenrobot.eventbus.EventBus;

import app.drawer.DrawerActivity;

import app.util.AppUtils;
import app.util.Logger;

import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuTitles;
import app.contextmenu.ContextMenuUtil;

import app.conference.BlankFragment;

import app.chat.ConversationItem;
import app.chat.Recent;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentFragment extends BlankFragment implements RecentAdapter.RecentItemListener {
    private static final String TAG = "RecentFragment";

    /**
     * Request code shared by the add-to-contacts menu item, the intent started after a permission
     * grant and the check in onActivityResult; all three must use the same value.
     */
    private static final int ADD_TO_CONTACTS_REQUEST = 512;

    private FrameLayout notifWrapper;
    private Toolbar toolbar;
    private RecyclerView recentsList;
    private TextView emptyView;

    private RecentViewModel viewModel;
    private RecentAdapter adapter;

    /**
     * Number from the last long-pressed regular number, kept so onRequestPermissionsResult can
     * build the insert-contact intent after a grant; null until such a long press happens.
     */
    private String pendingNumber = null;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * A menu is built only for a non-conference item with a valid number. Add-to-contacts appears
     * only for regular numbers, send-message only when chat is enabled and the number is a known
     * extension, and email only when the item has addresses; edit-and-call and copy are always
     * added. Returns true in every case, so the long press counts as handled even when no menu
     * opens.
     */
    @Override
    public boolean onItemLongClick(final ConversationItem conversationItem) {
        boolean isConference = conversationItem.isConference();

        final Context context = getContext();
        if (context != null && !isConference && conversationItem.hasValidNumber()) {
            ContextMenuDialogFragment contextMenuDialogFragment = new ContextMenuDialogFragment();
            contextMenuDialogFragment.setHeaderView(ContextMenuTitles.INSTANCE.recentTitleView(context, conversationItem));

            if (AppUtils.isRegularNumber(conversationItem)) {
                // Stored before the menu opens because the add-to-contacts item may first ask for
                // a permission, and that result arrives in onRequestPermissionsResult without the
                // item.
                pendingNumber = conversationItem.getNumber();
                contextMenuDialogFragment.addItem(ContextMenuUtil.INSTANCE.addToContactsItem(this, conversationItem, ADD_TO_CONTACTS_REQUEST));
            }

            if (!App.getInstance().profile.isDisableChat() && App.getInstance().extensionsByNumber.containsKey(conversationItem.getNumber())) {
                contextMenuDialogFragment.addItem(ContextMenuUtil.INSTANCE.sendMessageItem(context, conversationItem.getNumber()));
            }

            if (!conversationItem.getEmails().isEmpty()) {
                contextMenuDialogFragment.addItem(ContextMenuUtil.INSTANCE.emailItem(context, getParentFragmentManager(), conversationItem.getEmails()));
            }

            // The edited number goes back through the host activity, which must implement
            // OnNumberSelectedListener or the cast in notifyNumberSelected throws
            // ClassCastException.
            OnNumberChosenCallback onNumberChosenCallback = RecentFragment.this::notifyNumberSelected;
            contextMenuDialogFragment.addItem(ContextMenuUtil.INSTANCE.editAndCallItem(onNumberChosenCallback, this, conversationItem));
            contextMenuDialogFragment.addItem(ContextMenuUtil.INSTANCE.copyItem(context, conversationItem.getNumber(), getString(R.string.number_copied_to_clipboard)));

            contextMenuDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "RecentAdapter");
        }

        return true;
    }

    private void notifyNumberSelected(String number) {
        ((OnNumberSelectedListener) requireActivity()).onNumberSelected(number);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add-to-contacts request is processed; other codes and
        // cancelled results stop after the superclass call.
        if (ADD_TO_CONTACTS_REQUEST == requestCode && resultCode == Activity.RESULT_OK) {
            InsertContactUtil.INSTANCE.processAndUpdateReceivedData(getContext(), data, viewModel);
        }
    }

    public interface OnNumberSelectedListener {
        void onNumberSelected(String number);
    }

    public interface OnNumberChosenCallback {
        void onNumberChosen(String number);
    }

    /**
     * A conference item joins only if the conference found under the item's number is still in the
     * store's active list; otherwise a toast reports that it ended. Any other item opens the call
     * screen with its number and display name, and the last flag is true only when the item's type
     * equals 2.
     */
    @Override
    public void onItemClick(ConversationItem conversationItem, HashMap<String, Conference> conferenceMap) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        boolean isConference = conversationItem.isConference();

        if (isConference) {
            // A number missing from conferenceMap gives null here, and that null is what the
            // active-conference check then receives.
            Conference conference = conferenceMap.get(conversationItem.getNumber());
            if (App.getInstance().contactsStore.getActiveConferences().contains(conference)) {
                Logger.log(TAG, "Conference active trying to join");
                joinConference(context, conference);
            } else {
                Logger.log(TAG, "Conference ended");
                Toast.makeText(context, R.string.conference_ended, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent conversationIntent = OngoingCallActivity.createMakeCallIntent(
                context,
                conversationItem.getNumber(),
                conversationItem.getDisplayName(),
                false,
                conversationItem.getType() == 2);
            context.startActivity(conversationIntent);
        }
    }

    /**
     * Opens the detail screen for a call entry. The number is always passed, the emails only when
     * there are any, and the conference flag only when the entry is a conference whose number is a
     * key in conferenceMap.
     */
    @Override
    public void onCallItemClick(Recent item, HashMap<String, Conference> conferenceMap) {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, RecentInfoActivity.class);
            intent.putExtra("EXTRA_RECENT_NUMBER", item.getNumber());

            if (!item.getEmails().isEmpty()) {
                intent.putStringArrayListExtra("EXTRA_EMAILS", new ArrayList<>(item.getEmails()));
            }

            if (item.isConference() && conferenceMap.containsKey(item.getNumber())) {
                intent.putExtra("EXTRA_ACTIVE_CONFERENCE", true);
            }

            context.startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before loadRecents and observeRecents run, because their
        // observers hand data straight to it.
        viewModel = new ViewModelProvider(this).get(RecentViewModel.class);
        setupRecyclerView();

        loadRecents();
        observeRecents();

        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.recents);

        // Only a drawer host receives the notification area view; other hosts skip this step.
        if (requireActivity() instanceof DrawerActivity) {
            DrawerActivity drawerActivity = (DrawerActivity) requireActivity();
            drawerActivity.setNotificationArea(notifWrapper);
        }

        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onOptionsItemSelected below.
        setHasOptionsMenu(true);

        // Missed calls are cleared every time this method runs, that is, each time the fragment's
        // view is set up in a host.
        viewModel.clearMissedCalls(requireContext());
    }

    private void setupRecyclerView() {
        adapter = new RecentAdapter(this);
        recentsList.setAdapter(adapter);
        Context context = getContext();
        if (context != null) {
            recentsList.setLayoutManager(new LinearLayoutManager(context));
            recentsList.addItemDecoration(new RecentItemDecoration(context));
        }
    }

    private void loadRecents() {
        LiveData<PagedList<ConversationItem>> pagedListLiveData = viewModel.getRecents();
        if (pagedListLiveData != null) {
            // The observer is tied to the view lifecycle, so it stops when the view is destroyed
            // and is registered again for a new view; a null LiveData is only logged and no list
            // is submitted.
            pagedListLiveData.observe(getViewLifecycleOwner(), this::onPagedListChanged);
        } else {
            Logger.log(TAG, "retrieveRecents: livePagedList is null");
        }

        // Starts with an empty query once observation is in place, the same value the search
        // view's close listener posts.
        viewModel.searchQuery.setValue("");
    }

    private void observeRecents() {
        viewModel.getConferences().observe(getViewLifecycleOwner(), this::updateConferences);
    }

    private void updateConferences(ArrayList<Conference> conferenceList) {
        adapter.submitConferences(conferenceList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recentsList = view.findViewById(R.id.fragment_recents_list);
        emptyView = view.findViewById(R.id.fragment_recents_empty_view);
        toolbar = view.findViewById(R.id.activity_module_toolbar);
        notifWrapper = view.findViewById(R.id.notif_wrapper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recents, menu);
        MenuItem menuItem = menu.findItem(R.id.recent_search);
        setupSearch(menuItem);
    }

    /**
     * With no search item in the menu this returns early. Submitting and each text change both
     * post the text with a percent sign on each side: typing "12" posts "%12%" and clearing the
     * text posts "%%". postValue delivers the change to observers on the main thread.
     */
    private void setupSearch(final MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + queryText + "%");
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + newText + "%");
                }
                return true;
            }
        });
        searchView.setOnCloseListener(this::clearSearchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than clear gets the default handling; clear opens a confirmation dialog
        // and reports the item as handled.
        if (menuItem.getItemId() != R.id.menu_recents_clear) {
            return super.onOptionsItemSelected(menuItem);
        }

        showClearHistoryDialog();

        return true;
    }

    private void showClearHistoryDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Only the positive button acts; the negative button has no listener, so cancel just
        // dismisses the dialog.
        new AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.delete_call_history)
            .setMessage(R.string.are_you_sure_delete_call_history)
            .setPositiveButton(R.string.delete, this::onDeleteConfirmed)
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
    }

    private boolean clearSearchQuery() {
        if (viewModel != null) {
            viewModel.searchQuery.postValue("");
        }
        return true;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        clearHistory();
    }

    /**
     * When the profile's call history setting is on, deletion is requested by an event for a
     * subscriber to handle. Otherwise the local table is emptied on the disk executor, off the
     * main thread.
     */
    private void clearHistory() {
        if (App.getInstance().profile.isCallHistoryEnabled()) {
            EventBus.getDefault().post(new PwEvents.DeleteCallHistory());
        } else {
            App.getInstance().getExecutors().diskIO().execute(RecentFragment::clearCallHistoryDb);
        }
    }

    /**
     * Being static, the background task holds no reference to the fragment; it deletes every row
     * through the SMS DAO.
     */
    private static void clearCallHistoryDb() {
        App.getInstance().roomDb.getSmsDao().deleteAll();
    }

    /**
     * The empty view follows the size of each new paged list before the list is handed to the
     * adapter.
     */
    private void onPagedListChanged(PagedList<ConversationItem> recents) {
        updateEmptyState(recents.size());
        if (adapter != null) {
            adapter.submitList(recents);
        }
    }

    private void updateEmptyState(int size) {
        if (size > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joining needs network and a logged-in profile, and each failure shows its own toast and
     * stops. Otherwise a join event carrying the conference number and its dynamic conference id
     * is posted for a subscriber to handle.
     */
    private void joinConference(Context context, Conference c) {
        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, R.string.cant_make_call_without_network, Toast.LENGTH_LONG).show();
            return;
        }
        if (App.getInstance().profile.isLoggedOut()) {
            Toast.makeText(context, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG).show();
            return;
        }

        PwEvents.JoinConference join = new PwEvents.JoinConference(c.getNumber());
        join.setDynamicConferenceId(c.getDynamicConferenceId());
        EventBus.getDefault().post(join);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4123 is handled. When the first result is a grant and a long press has
        // stored a number, the insert-contact intent starts with the add-to-contacts code, so its
        // result reaches onActivityResult. A denial shows a toast, and an empty results array does
        // nothing.
        if (requestCode == 4123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingNumber != null) {
                    startActivityForResult(InsertContactUtil.INSTANCE.createInsertIntent(pendingNumber), ADD_TO_CONTACTS_REQUEST);
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(requireContext(), getString(R.string.permission_needed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
