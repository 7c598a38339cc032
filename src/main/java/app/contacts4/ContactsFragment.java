/*
 * Lists device contacts from a ContactsProvider cursor in ContactListAdapter, followed in one
 * ConcatAdapter by the phone book that SolsaBexViewModel fetches. loadContacts rebuilds the device
 * query from the search text, the excluded numbers and a number-format preference, and runs on
 * every resume once READ_CONTACTS is granted. Taps on either list come in through the listener
 * methods: in the picker they change the PickContactsActivity view model's selection, otherwise
 * they open the contact or hand it to SolsaBexViewModel.
 */
package app.contacts4;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactPickerViewModel;
import app.util.Logger;
import app.util.PermissionUtils;
import solsabex.SolsaBexContactWithNumber;
import ui.contacts.solsabex.SolsaBexAdapter;
import ui.contacts.solsabex.SolsaBexViewModel;
import ui.contacts.solsabex.SolsaBexViewModelFactory;

/**
 * The phone's own contacts and below them the server's phone book (the "Contacts" page of the
 * directory and of the contact picker): one row per phone number, sorted by name. In picker mode a
 * tap selects the number for PickContactsActivity; numbers in excludeContacts are left out.
 */
public class ContactsFragment extends Fragment implements ContactListAdapter.OnContactActionListener, SolsaBexAdapter.ContactClickListener {
    public static final String TAG = ContactsFragment.class.getSimpleName();
    private static final String EXTRA_EXCLUDE_CONTACTS = "EXTRA_EXCLUDE_CONTACTS";
    private static final String EXTRA_MULTISELECT = "EXTRA_MULTISELECT";
    private static final String EXTRA_PICKER_MODE = "EXTRA_PICKER_MODE";
    private static final int REQUEST_CONTACTS_PERMISSION = 110;

    /**
     * Numbers to leave out of the device list, matched exactly against the chosen number column in
     * loadContacts.
     */
    private ArrayList<String> excludeContacts = new ArrayList<>();
    private boolean multiSelect;
    private boolean pickerMode;
    private ContactListAdapter adapter;
    private SolsaBexAdapter phoneBookAdapter;
    private SolsaBexViewModel phoneBook;
    private TextView emptyView;
    private String searchQuery = "";
    /**
     * Makes onResume ask for the permission only once per fragment instance; after a refusal it
     * only shows the hint.
     */
    private boolean permissionRequested;

    /**
     * Arguments go into a Bundle so they survive the system recreating the fragment.
     */
    public static ContactsFragment newInstance(ArrayList<String> excludeContacts, boolean multiSelect, boolean pickerMode) {
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_EXCLUDE_CONTACTS, excludeContacts);
        args.putBoolean(EXTRA_MULTISELECT, multiSelect);
        args.putBoolean(EXTRA_PICKER_MODE, pickerMode);
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<String> exclude = getArguments().getStringArrayList(EXTRA_EXCLUDE_CONTACTS);
            // A missing list keeps the empty default, so loadContacts adds no exclusion
            // conditions.
            if (exclude != null) excludeContacts = exclude;
            multiSelect = getArguments().getBoolean(EXTRA_MULTISELECT);
            pickerMode = getArguments().getBoolean(EXTRA_PICKER_MODE);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        emptyView = new TextView(inflater.getContext());
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // A new adapter is made for each view; onDestroyView closes its cursor before the view
        // goes.
        adapter = new ContactListAdapter(getActivity(), this, null, multiSelect);
        adapter.setPickerMode(pickerMode);
        phoneBookAdapter = new SolsaBexAdapter(this, pickerMode, multiSelect);
        // ConcatAdapter puts all device rows first and the phone book rows after them in one list.
        list.setAdapter(new ConcatAdapter(adapter, phoneBookAdapter));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The phone book's components are built on first use and kept; it is fetched once per screen.
        App.getInstance().pjsipManager.initNotificationHelper();
        phoneBook = new ViewModelProvider(this, new SolsaBexViewModelFactory(App.getInstance().pjsipManager.getNotificationHelper()))
                .get(SolsaBexViewModel.class);
        phoneBook.getContacts().observe(getViewLifecycleOwner(), phoneBookAdapter::submitList);
        // firstLoad lives in the ViewModel, which outlives the view, so rebuilding the view after
        // rotation or navigation does not fetch again.
        if (phoneBook.getFirstLoad()) {
            phoneBook.setFirstLoad(false);
            phoneBook.refreshContacts();
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        ((SearchView) menu.findItem(R.id.menu_item_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchQuery(newText);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_CONTACTS)) {
            // Querying on every resume picks up changes made in the contacts app while this screen
            // was away.
            loadContacts();
        } else {
            // This hint stays until a later resume or a grant loads the list.
            emptyView.setText("Allow access to contacts to see them here");
            emptyView.setVisibility(View.VISIBLE);
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; a refusal leaves
        // the hint in place.
        if (requestCode == REQUEST_CONTACTS_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // The adapter hands back the cursor it held; closing it here releases the query along
            // with the view.
            Cursor old = adapter.swapCursor(null);
            if (old != null) old.close();
        }
        super.onDestroyView();
    }

    /**
     * Filters the list by name or number; an empty query lists everything.
     */
    public void setSearchQuery(String query) {
        // A null query counts as empty and surrounding spaces are cut, so "  ann " filters by
        // "ann".
        searchQuery = query == null ? "" : query.trim();
        // phoneBook and adapter are null until onCreateView; until then the query is only stored
        // and applies on the next load.
        if (phoneBook != null) phoneBook.setSearchQuery(searchQuery);
        if (adapter != null) {
            adapter.setSearchQuery(searchQuery);
            // When not resumed, onResume runs the query later with this text.
            if (isResumed()) loadContacts();
        }
    }

    private void loadContacts() {
        boolean normalized = App.getInstance().prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false);
        // For phone rows DATA1 is the number as entered and DATA4 its normalized form; DATA2 below
        // is the phone type.
        String numberColumn = normalized ? ContactsContract.Data.DATA4 : ContactsContract.Data.DATA1;
        String[] projection = {
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                numberColumn,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.CONTACT_ID,
        };
        // Rows with no value in the chosen column are never listed.
        StringBuilder selection = new StringBuilder(numberColumn + " IS NOT NULL");
        List<String> args = new ArrayList<>();
        if (!searchQuery.isEmpty()) {
            selection.append(" AND (" + ContactsContract.Data.DISPLAY_NAME + " LIKE ? OR " + numberColumn + " LIKE ?)");
            args.add("%" + searchQuery + "%");
            args.add("%" + searchQuery + "%");
        }
        // Example: query "ann" and excluded ["101"] give number IS NOT NULL AND (name LIKE ? OR
        // number LIKE ?) AND number != ? with args ["%ann%", "%ann%", "101"].
        for (String excluded : excludeContacts) {
            selection.append(" AND " + numberColumn + " != ?");
            args.add(excluded);
        }
        Cursor cursor;
        try {
            cursor = requireContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection.toString(),
                    args.toArray(new String[0]), ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC");
        } catch (RuntimeException e) {
            // A failing query leaves an empty list with the "No contacts" text instead of
            // crashing.
            Logger.warn(TAG, "loadContacts failed: " + e);
            cursor = null;
        }
        // The old cursor is closed only after the adapter has let go of it.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) old.close();
        // The hint reflects only the device contacts; phone book rows may still show below it.
        boolean empty = cursor == null || cursor.getCount() == 0;
        emptyView.setText(empty ? "No contacts" : "");
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onContactClick(ContactInfo contact, View contactView) {
        Uri uri = ContactsContract.Contacts.getLookupUri(contact.getContactId(), null);
        // If no lookup URI comes back, the contact's URI is built from its id.
        if (uri == null) {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getContactId()));
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException e) {
            // ActivityNotFoundException, thrown when no app handles ACTION_VIEW, is a
            // RuntimeException and is only logged here.
            Logger.warn(TAG, "no contacts app: " + e);
        }
    }

    @Override
    public void onCallClick(ContactInfo contact) {
        // The phone-book components are built on first use and kept.
        phoneBook.addToContacts(requireContext(), contact.getNumber(), contact.getName());
    }

    @Override
    public void onContactClicked(long contactId) {
        phoneBook.openContact(requireContext(), contactId);
    }

    @Override
    public void onContactDetailsClicked(long contactId) {
        // Same action as a row tap: both open the contact by id.
        phoneBook.openContact(requireContext(), contactId);
    }

    @Override
    public boolean onNumberSelected(ContactInfo item) {
        // Number taps in the device list share the picker logic of onContactSelect.
        return onContactSelect(item);
    }

    @Override
    public boolean onContactLongClicked(SolsaBexContactWithNumber item) {
        phoneBook.updateContact(requireContext(), item.getContactNumber().getNumber(), String.valueOf(item.getContact().getFullName()));
        // Returning true consumes the long tap.
        return true;
    }

    @Override
    public void onPhoneIconClicked(SolsaBexContactWithNumber item) {
        phoneBook.addToContacts(requireContext(), item.getContactNumber().getNumber(), String.valueOf(item.getContact().getFullName()));
    }

    /**
     * A tap adds the number to the picker's selection, or takes it out again; with single
     * selection the picker returns at once.
     */
    @Override
    public boolean onContactSelect(ContactInfo contact) {
        // Outside PickContactsActivity nothing is selected and false is returned.
        if (!(getActivity() instanceof PickContactsActivity)) return false;
        PickContactsActivity activity = (PickContactsActivity) getActivity();
        ContactPickerViewModel viewModel = activity.getViewModel();
        // Boolean.TRUE.equals treats a null answer from containsContactInfo as not selected.
        boolean selected = Boolean.TRUE.equals(viewModel.containsContactInfo(contact));
        if (selected) {
            viewModel.removeContactInfo(contact);
            // The contact is kept in both the ContactInfo list and the base contact list, so both
            // change together.
            viewModel.removeBaseContact(contact);
        } else {
            viewModel.addContactInfo(contact);
            viewModel.addBaseContact(contact);
            if (!multiSelect) {
                // Single selection ends the picker on the first pick; a removal never returns.
                activity.returnSelection();
            }
        }
        // Both adapters are redrawn from the view model's list so they show the same marks; a null
        // list clears them.
        List<ContactInfo> current = viewModel.getContactInfoList().getValue();
        adapter.setSelectedContacts(current == null ? new ArrayList<>() : current);
        phoneBookAdapter.setItems(current == null ? new ArrayList<>() : current);
        // True when the number was just added, false when it was taken out; e.g. tapping an
        // unselected number in multi-select adds it and returns true.
        return !selected;
    }
}
