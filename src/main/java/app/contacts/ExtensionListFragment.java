/*
 * Shows the company extension list in a grid or list, filtered by search text, department and sort
 * order, and lets the user pick several extensions to start a video conference. Filters and view
 * mode live in the "glocomFragment" preferences; the right-drawer controls write them, and each
 * change calls loadExtensions, which asks App.filterExtensions for a new list and hands it to the
 * adapter. EventBus events drive reloads only between onResume and onPause. Long-press selection
 * opens a contextual action mode whose conference item builds a StartConference event, and the
 * StartConferenceResponse handler reports the outcome.
 */
package app.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.snetconnect.mobile6.R;

import app.call.CallsRefreshEvent;
import app.chat.Extension;
import app.drawer.DrawerActivity;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtensionListFragment extends Fragment implements ExtensionAdapter.ItemListener, ExtensionAdapter.ActionListener {

    static String logTag = ExtensionListFragment.class.getSimpleName();
    EventBus bus = EventBus.getDefault();

    /**
     * Cached copy of the "viewMode" preference (default true, grid), refreshed each time the
     * adapter or drawer is set up.
     */
    private boolean gridMode;
    /**
     * Current search text; starts empty, is updated by the search view and is passed to every
     * filterExtensions call.
     */
    private String searchQuery = "";
    /**
     * Parent fragment that owns the right drawer; looked up in onActivityCreated and used to
     * toggle that drawer.
     */
    private MainFragment host;

    private FragmentActivity activity;
    private TextView emptyView;
    private FrameLayout rootLayout;
    private View directoryHeader;
    private View contactsHeader;
    SharedPreferences prefs;
    SharedPreferences defaultPrefs;
    private RecyclerView recyclerView;
    private ExtensionAdapter adapter;
    private List<String> selectedKeys = new ArrayList<>();
    private MenuItem searchMenuItem;
    private int sortMode;
    /**
     * Non-null only while the multi-select action mode is shown; the event handlers check it to
     * skip list reloads during a selection.
     */
    private ActionMode actionMode;
    private LinearLayoutManager layoutManager;

    /**
     * Set while a conference tap is being handled and cleared 200 ms later, so repeated taps in
     * that window are ignored.
     */
    private boolean conferenceInProgress;

    /**
     * Builds a new adapter and layout manager from the stored view mode, replacing whatever the
     * RecyclerView had, so callers must follow it with loadExtensions to fill the list.
     */
    private void setupAdapter() {
        Logger.debug(logTag, "createAndSetAdapter");

        gridMode = prefs.getBoolean("viewMode", true);
        Logger.debug(logTag, "grid on: " + gridMode);

        adapter = new ExtensionAdapter(activity, this, this);
        adapter.setGridMode(gridMode);

        if (gridMode) {
            // Grid mode uses three columns with 7 dp side padding; both modes keep 100 dp of
            // bottom padding.
            layoutManager = new GridLayoutManager(activity, 3);
            recyclerView.setPadding(AppUtils.dpToPx(7), 0, AppUtils.dpToPx(7), AppUtils.dpToPx(100));
        } else {
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setPadding(0, 0, 0, AppUtils.dpToPx(100));
        }
        // With clipping off, items scroll through the bottom padding instead of stopping short of
        // it.
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private static int compareIgnoreCase(String s1, String s2) {
        return s1.toLowerCase().compareTo(s2.toLowerCase(Locale.ROOT));
    }

    /**
     * Reads the department (default: the all-departments string) and sort mode (default 2,
     * alphabetical per the drawer mapping), then replaces the adapter's list; before setupAdapter
     * has run this does nothing.
     */
    private void loadExtensions(String from) {
        Logger.debug(logTag, "loadActiveExtensions from=" + from);

        String department = prefs.getString("department", getString(R.string.all_departments));
        int sortMode = prefs.getInt("extSortMode", 2);

        if (adapter != null) {
            adapter.setExtensions(
                    App.getInstance().filterExtensions(searchQuery, department, sortMode, false, true)
            );
        }
    }

    /**
     * Wires the drawer's department spinner, sort radio group, view radio group and close button
     * to the shared preferences, each change reloading the list.
     */
    private void setupDrawer(ScrollView scrollView) {
        String ALL = getResources().getString(R.string.menu_departments_all);

        gridMode = prefs.getBoolean("viewMode", true);
        sortMode = prefs.getInt("extSortMode", 2);
        String departmentSelected = prefs.getString("department", ALL);

        Spinner departmentSpinner = scrollView.findViewById(R.id.glocom_right_drawer_departmentsSpinner);

        RadioGroup sortRadioGroup = scrollView.findViewById(R.id.glocom_right_drawer_sortRadioGroup);
        RadioGroup viewRadioGourp = scrollView.findViewById(R.id.glocom_right_drawer_viewRadioGroup);

        // Sort mode 1 checks the online-status button; any other value checks alphabetical.
        sortRadioGroup.check(sortMode == 1 ? R.id.glocom_right_drawer_sortByOnlineStatus : R.id.glocom_right_drawer_sortAlphabeticaly);
        viewRadioGourp.check(gridMode ? R.id.glocom_right_drawer_viewGrid : R.id.glocom_right_drawer_viewList);

        // Departments come from the default preferences under the key "deparments"; a missing set
        // yields an empty list, leaving only the all-departments entry.
        Set<String> departmentsSet = defaultPrefs.getStringSet("deparments", new HashSet<>());

        // Null entries and any entry matching the all-departments label (case-insensitive) are
        // dropped so that label appears only once, at position 0.
        List<String> departments = new ArrayList<>();
        for (String department : departmentsSet) {
            if (department != null) {
                if (!department.equalsIgnoreCase(getString(R.string.all_departments))) {
                    departments.add(department);
                }
            }
        }

        // Case-insensitive order: a set of "sales" and "Billing" gives the list all-departments,
        // Billing, sales.
        Collections.sort(departments, ExtensionListFragment::compareIgnoreCase);

        List<String> listItems = new ArrayList<>();
        listItems.add(getString(R.string.all_departments));
        listItems.addAll(departments);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_dropdown_item, listItems);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        departmentSpinner.setAdapter(arrayAdapter);

        // If the saved department is not in the list, position 0 (all departments) is selected.
        int selectedPosition = 0;
        for (int i = 0; i < listItems.size(); i++) {
            if (departmentSelected.equals(listItems.get(i))) {
                selectedPosition = i;
            }
        }
        departmentSpinner.setSelection(selectedPosition);

        // the first selection callback comes from setSelection above and is skipped
        AtomicInteger selected = new AtomicInteger(0);

        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selected.get() == 0){
                    selected.incrementAndGet();
                    return;
                }

                String d = (String) parent.getItemAtPosition(position);

                Logger.debug(logTag, "departmentsSpinner onItemSelected d=" + d);
                // The chosen department name is saved and read back by loadExtensions.
                prefs.edit().putString("department", d).apply();

                loadExtensions("departmentsSpinner");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // The alphabetical button stores 2; any other checked id stores 1.
                int sortMode = i == R.id.glocom_right_drawer_sortAlphabeticaly ? 2 : 1;
                prefs.edit().putInt("extSortMode", sortMode).apply();

                loadExtensions("PREFS_SORT_GROUP");
            }
        });

        viewRadioGourp.setOnCheckedChangeListener((radioGroup, i) -> {
            boolean gridOn = i == R.id.glocom_right_drawer_viewGrid;
            // Switching view mode rebuilds the adapter and layout manager, then refills the new
            // adapter.
            prefs.edit().putBoolean("viewMode", gridOn).apply();

            setupAdapter();
            loadExtensions("PREFS_GRID_ON");
        });

        TextView closeButton = scrollView.findViewById(R.id.glocom_right_drawer_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.toggleRightDrawer();
            }
        });
    }

    private void showMissingPhoneDialog() {
        // Non-cancelable dialog: Cancel only dismisses it, and the positive button opens the
        // country and phone settings screen.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.missing_phone_number)
                .setMessage(R.string.missing_phone_number_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), CountryAndPhoneActivity.class));
                    }
                })
                .show();
    }

    private void startActionMode() {
        // The callback also stores the mode in onCreateActionMode, so actionMode is set there as
        // well as from the return value.
        actionMode = recyclerView.startActionMode(new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                if (item.getItemId() == R.id.menu_fragment_main_context_conference) {
                    if (conferenceInProgress) {
                        Logger.warn(logTag, "Already handling conference action");
                        return true;
                    }

                    // Flag set before the call and the mode finished right after, so the guard
                    // holds while the action mode is being torn down.
                    conferenceInProgress = true;

                    startConferenceCall();
                    actionMode.finish();

                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            conferenceInProgress = false;
                        }
                    }, 200);

                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;

                // The title shows the adapter's current selection count at the moment the mode
                // opens.
                selectedKeys.clear();

                mode.getMenuInflater().inflate(R.menu.fragment_main_context_menu_2, menu);
                mode.setTitle(getString(R.string.selected_, adapter.getSelectedExtensions().size()));
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the field re-enables list reloads from events, and turning multi-select
                // off in the adapter ends the selection UI.
                actionMode = null;
                adapter.setMultiSelect(false);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed on refresh.
                return false;
            }
        });
    }

    /**
     * Collects the selected extensions' numbers in the adapter's order and posts a StartConference
     * event with video on; when the phone-number check fails, nothing is posted.
     */
    private void startConferenceCall() {
        Logger.debug(logTag, "startConferenceCall");

        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        // Mobile mode applies only when on mobile data and "sipOverMobile" is false; with its
        // default true this stays false.
        boolean useMobile = App.getInstance().isMobileConnected() && !sipOverMobile;

        // In mobile mode a missing profile phone number stops the conference and prompts the user
        // to set one.
        if (useMobile && TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())){
            showMissingPhoneDialog();
            return;
        }

        Logger.info(logTag, "selectedExtensions: " + adapter.getSelectedExtensions());

        List<String> participantNumbers = new ArrayList<>();
        for (Extension extension : adapter.getSelectedExtensions()) {
            participantNumbers.add(extension.getExtension());
        }

        PwEvents.StartConference startConference = new PwEvents.StartConference();
        startConference.setParticipantNumbers(participantNumbers);
        startConference.setVideo(true);

        EventBus.getDefault().post(startConference);
    }

    @Override
    public void onCall(Extension extension) {
        startActivity(OngoingCallActivity.createMakeCallIntent(
                getContext(),
                extension.getExtension(),
                extension.getName(),
                false,
                false
        ));

    }

    /**
     * Does nothing before the view and adapter exist or when the list is empty.
     */
    public void scrollToTop() {
        if (recyclerView != null && adapter != null) {
            if (adapter.getItemCount() > 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Order matters: prefs must be loaded before setupAdapter and loadExtensions read them, and
     * host must be found before setupDrawer uses its drawer scroll view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(logTag, "onActivityCreated");

        activity = getActivity();
        App app = (App) activity.getApplicationContext();

        // The cast expects the fragment in activity_main_content to be a MainFragment; any other
        // type throws a ClassCastException.
        host = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);

        prefs = activity.getSharedPreferences("glocomFragment", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        directoryHeader = LayoutInflater.from(activity).inflate(R.layout.view_favorites_header, null);
        TextView title = directoryHeader.findViewById(R.id.view_favorites_header_title);
        title.setText(com.masoudss.lib.R.string.app_name);

        contactsHeader = LayoutInflater.from(activity).inflate(R.layout.view_favorites_header, null);
        TextView titleContacts = contactsHeader.findViewById(R.id.view_favorites_header_title);
        titleContacts.setText(R.string.label_contacts);

        setupAdapter();
        loadExtensions("onActivityCreated");
        setupDrawer(host.rightDrawerScroll);
        // Enables onCreateOptionsMenu, which creates the search item that toggleSearch needs.
        setHasOptionsMenu(true);
    }

    /**
     * Relies on onCreateOptionsMenu having set searchMenuItem; expands the search view if
     * collapsed, otherwise collapses it.
     */
    public void toggleSearch()
    {
        if (searchMenuItem.isActionViewExpanded())
        {
            searchMenuItem.collapseActionView();
        }
        else
        {
            searchMenuItem.expandActionView();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate");
    }

    @Override
    public void onExtensionClicked(int position, Extension extension, View view) {
        startActivity(ExtensionInfoActivity.createExtensionIntent(requireContext(), extension));
    }

    /**
     * Keeps the action-mode title in step with the selection count and hides the first menu item
     * while no extension is selected.
     */
    @Override
    public void onSelectionChanged(Extension extension, boolean selected) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.selected_, adapter.getSelectedExtensions().size()));

            if (actionMode.getMenu() != null && actionMode.getMenu().size() > 0) {
                MenuItem menuItem = actionMode.getMenu().getItem(0);

                if (menuItem != null) {
                    if (adapter.getSelectedExtensions().size() == 0) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Every keystroke and every submit stores the query and reloads the list, so filtering is
        // live.
        inflater.inflate(R.menu.glocom, menu);

        searchMenuItem = menu.findItem(R.id.menu_glocom_search);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.debug(logTag, "onQueryTextSubmit query=" + query);
                searchQuery = query;
                loadExtensions("onQueryTextSubmit");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                loadExtensions("onQueryTextChange");
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing reloads using whatever searchQuery last held.
                loadExtensions("setOnCloseListener");
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        rootLayout = view.findViewById(R.id.fragment_main_root);
        recyclerView = view.findViewById(R.id.fragment_main_recycler);

        // The empty view is inflated with rootLayout as parent only for layout parameters; it is
        // not attached here.
        emptyView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, rootLayout, false);
        emptyView.setText(R.string.no_one_is_online);

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        super.onDestroy();

        // An action mode still open when the fragment is destroyed is finished so its callback
        // resets the adapter.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_glocom_options) {
            host.toggleRightDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the fragment stops being the pager's visible page its menu is hidden, and an open
     * selection mode is ended with it.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (!visible && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Unregistering here pairs with registering in onResume, so the handlers below run only while
     * the fragment is resumed.
     */
    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
        Logger.debug(logTag, "onPause");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.debug(logTag, "onEvent " + event.getClass().getSimpleName());

        // A successful login triggers a call-list refresh for other subscribers.
        EventBus.getDefault().post(new CallsRefreshEvent());
    }

    /**
     * Starts the action mode when multi-select turns on and none is open; otherwise finishes any
     * open mode, whose destroy callback turns multi-select off in the adapter.
     */
    @Override
    public void onMultiSelectActive(boolean groupActive) {
        Logger.debug(logTag, "onMultiSelectActive groupActive=" + groupActive);

        if (groupActive && actionMode == null) {
            startActionMode();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.debug(logTag, "onPrepareoptionsMenu");

        // The drawer options item is shown and enabled only when the host is MainActivity.
        boolean isMainActivity = getActivity() instanceof MainActivity;

        MenuItem item = menu.findItem(R.id.menu_glocom_options);
        item.setEnabled(isMainActivity);
        item.setVisible(isMainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume");
        bus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsLoaded event) {
        Logger.debug(logTag, "onEvent " + event.getClass().getSimpleName());

        // Only reloads while no selection is in progress; otherwise the update is ignored.
        if (actionMode == null) {
            loadExtensions("PwEvents.ExtensionsLoaded");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarsDownloaded event) {
        Logger.debug(logTag, "onEvent " + event.getClass().getSimpleName());

        if (actionMode == null) {
            loadExtensions("PwEvents.AvatarsDownloaded");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DrawerActivity.SearchKeyEvent event) {
        Logger.debug(logTag, "onEvent SearchButtonClickedEvent");
        toggleSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PhoneNumbersChanged event) {
        Logger.debug(logTag, "onEvent PhoneNumbersChangedEvent");

        if (actionMode == null) {
            loadExtensions("PwEvents.PhoneNumbersChanged");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartConferenceResponse response) {
        Logger.debug(logTag, "onEvent: " + response);

        // Success shows a short toast; failure shows an alert with the response's error message.
        if (response.isSuccess()) {
            Toast.makeText(getContext(), R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.showAlertDialog(getContext(),  getString(R.string.error_starting_conference), response.getErrorMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(List<Extension> extensions) {
        Logger.debug(logTag, "onEvent extensions, size+" + extensions.size());

        emptyView.setVisibility(extensions.size() > 0 ? View.GONE : View.VISIBLE);

        adapter.getExtensions().clear();
        adapter.getExtensions().addAll(extensions);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        loadExtensions("ExtensionsPresenceRefreshed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        // Same reload as above; loadExtensions already skips a null adapter.
        if (adapter != null) {
            loadExtensions("ExtensionsPresenceRefreshed");
        }
    }
}
