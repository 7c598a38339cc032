/*
 * Shows the user's favorite phone contacts and favorite directory extensions in one list, each
 * group headed by an inflated section-title row, and in picker mode lets a hosting
 * PickContactsActivity collect the checked entries. onCreate initializes the favorites manager,
 * onCreateView inflates the list, and onActivityCreated reads the arguments, builds the adapter
 * and observes the FavoritesViewModel. Each favorites emission goes to onFavoriteEntriesLoaded,
 * which splits entries into contact ids and extension numbers and then fills the list from two
 * sources: the contacts provider, once READ_CONTACTS is granted, and the Room extension DAO. The
 * popup's add and remove actions write to the database and post a FavoritesChangedEvent. The
 * manager is released in onDestroy unless the activity is only changing configuration.
 */
package app.conference;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.FavoritesComponent;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.snetconnect.mobile6.R;

import app.chat.Extension;
import app.contacts4.ContactInfo;
import app.favorites.Favorite;
import app.util.AppUtils;
import app.util.Logger;
import app.util.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the adapter's FavoritesListener, so row taps, checkbox changes and call buttons all come
 * back here as callbacks.
 */
public class FavoritesFragment extends BlankFragment implements FavoritesAdapter.FavoritesListener {
    /**
     * Carries no data; it only signals on the default EventBus that a favorite was inserted or
     * deleted.
     */
    public static class FavoritesChangedEvent {
    }

    public static String TAG = FavoritesFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private TextView emptyView;
    /**
     * Each group keeps its own rows, header included, and both loaders rebuild the adapter list
     * from both groups, so whichever loader runs last still shows contacts first and the directory
     * second.
     */
    private List<FavoritesAdapter.FavoriteItem> directoryItems = new ArrayList<>();
    private List<FavoritesAdapter.FavoriteItem> favoriteItems = new ArrayList<>();
    /**
     * Stays null until the first favorites emission arrives; onContactTapped reads it to decide
     * between the add and remove menu items.
     */
    private List<Long> favoriteContactIds;
    private ArrayList<String> favoriteExtensions = new ArrayList<>();
    /**
     * Read from the arguments and may be null when the caller passed none; handed to the adapter
     * only in picker mode.
     */
    private ArrayList<String> excludeContacts;
    private ArrayList<String> excludeExtensions;
    private boolean pickerMode;
    private boolean multiSelect;
    private FavoritesViewModel viewModel;
    private FavoritesViewModelFactory dataSource;

    /**
     * Gives the adapter a new list built from the observed one, so the adapter's list is separate
     * from the list held by the view model.
     */
    private void setSelectedContacts(List<ContactInfo> contactInfos) {
        adapter.setContacts(new ArrayList<>(contactInfos));
    }

    private void setSelectedExtensions(List<Extension> extensions) {
        adapter.setEntries(new ArrayList<>(extensions));
    }

    /**
     * Queries phone data rows whose _ID is in favoriteContactIds, sorted by display name, and
     * rebuilds the contacts group from them.
     */
    private void loadFavoriteContacts() {
        final SharedPreferences prefs = App.getInstance().prefs;
        // The preference decides whether projection slot 2 reads the normalized number or the
        // number as entered.
        final boolean normalize = prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false);

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID, // 0
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 1
                normalize ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER :
                        ContactsContract.CommonDataKinds.Phone.NUMBER,// 2
                ContactsContract.CommonDataKinds.Phone.TYPE, // 3
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI // 4
        };

        // Adds one placeholder per id, with a comma before every one but the last; three ids give
        // "_ID IN (?,?,?)".
        String selection = ContactsContract.CommonDataKinds.Phone._ID + " IN (";
        for (int i = 0; i < favoriteContactIds.size(); i++) {
            selection += '?';
            if (i < favoriteContactIds.size() - 1) {
                selection += ',';
            }
        }

        selection += ')';

        // The ids become string arguments in the same order as the placeholders, so id 42 is bound
        // as "42".
        String[] args = new String[favoriteContactIds.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = "" + favoriteContactIds.get(i);
        }
        Logger.log(TAG, "selection=" + selection + " selectionArgs=" + Arrays.asList(args));

        Cursor crs = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                args,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        );

        // Cleared before refilling so a repeated favorites emission does not add duplicate rows.
        favoriteItems.clear();

        // Indices are looked up by the projection's column names, so the reads below follow
        // whichever number column was chosen.
        int idCol = crs.getColumnIndex(projection[0]);
        int nameCol = crs.getColumnIndex(projection[1]);
        int numCol = crs.getColumnIndex(projection[2]);
        int typeCol = crs.getColumnIndex(projection[3]);
        int thumbCol = crs.getColumnIndex(projection[4]);

        while (crs.moveToNext()) {
            ContactInfo ci = new ContactInfo();
            ci.setContactId(crs.getLong(idCol));
            ci.setName(crs.getString(nameCol));
            ci.setNumber(crs.getString(numCol));
            // The stored type code is turned into a label text before being kept on the
            // ContactInfo.
            ci.setNumberType(AppUtils.getPhoneTypeLabel(getContext(), crs.getInt(typeCol)));
            ci.setAvatarUri(crs.getString(thumbCol));

            favoriteItems.add(new FavoritesAdapter.FavoriteItem(ci));
        }
        crs.close();


        Logger.log(TAG, "favorite contacts count: " + favoriteItems.size());

        // The header goes to position 0 only when at least one contact was found, so an empty
        // group shows no title.
        if (favoriteItems.size() > 0) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.view_section_title,
                    recyclerView, false);
            ((TextView)v.findViewById(R.id.view_section_title_name)).setText(R.string.contacts);
            favoriteItems.add(0, new FavoritesAdapter.FavoriteItem(v));
        }

        // The adapter's list is replaced with contacts then directory; directoryItems holds the
        // result of the last directory load, or nothing before one has run.
        adapter.getFavorites().clear();
        adapter.getFavorites().addAll(favoriteItems);
        adapter.getFavorites().addAll(directoryItems);
        adapter.notifyDataSetChanged();

        // The empty view shows only when neither group has any row, headers included.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the stored extensions whose numbers are in favoriteExtensions and rebuilds the
     * directory group from them.
     */
    private void loadExtensionDirectory() {
        List<Extension> extensions = App.getInstance().roomDb.getExtensionsDao()
                .getByExtensionList(favoriteExtensions);

        directoryItems.clear();
        for (Extension extension : extensions) {
            directoryItems.add(new FavoritesAdapter.FavoriteItem(extension));
        }

        if (directoryItems.size() > 0) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.view_section_title,
                    recyclerView, false);
            ((TextView)v.findViewById(R.id.view_section_title_name)).setText(R.string.directory);
            directoryItems.add(0, new FavoritesAdapter.FavoriteItem(v));
        }

        adapter.getFavorites().clear();
        adapter.getFavorites().addAll(favoriteItems);
        adapter.getFavorites().addAll(directoryItems);

        // Only when hosted by PickContactsActivity does the adapter get the activity's current
        // contact and extension selections, so the check marks follow that view model.
        if(pickerMode) {
            if(getActivity() instanceof PickContactsActivity) {
                ((PickContactsActivity) getActivity()).getViewModel().getContactInfoList()
                        .observe(getViewLifecycleOwner(), this::setSelectedContacts);

                ((PickContactsActivity) getActivity()).getViewModel().getExtensionList()
                        .observe(getViewLifecycleOwner(), this::setSelectedExtensions);
            }

            // Passes the excluded extension ids and contact numbers to the adapter.
            adapter.setAlreadyAddedIds(excludeExtensions);
            adapter.setAlreadyAddedNumbers(excludeContacts);
        }

        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Packs the options into the argument bundle; the key strings must match the ones read back in
     * onActivityCreated.
     */
    public static FavoritesFragment newInstance(boolean pickerMode, boolean multiSelect,
                                                ArrayList<String> excludedExtensions,
                                                ArrayList<String> excludedContacts) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle callInfo = new Bundle();
        callInfo.putBoolean("EXTRA_PICKER_MODE", pickerMode);
        callInfo.putBoolean("EXTRA_MULTISELECT", multiSelect);
        callInfo.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS",
                excludedExtensions);
        callInfo.putStringArrayList("EXTRA_EXCLUDE_CONTACTS",
                excludedContacts);
        fragment.setArguments(callInfo);
        return fragment;
    }

    /**
     * Request code 100 is the one onRequestPermissionsResult checks before loading contacts.
     */
    private void requestContactsPermission() {

        // When the system asks for an explanation, a dialog is shown first, and its OK button
        // makes the same request.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

            String message = getString(R.string.rationale_read_contacts_,
                    getString(com.masoudss.lib.R.string.app_name));

            showPermissionRationale(message);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
        }
    }

    private void showPermissionRationale(String message) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Splits the favorites by type. A contact's reference id goes through Long.decode, so "42"
     * becomes 42 and a non-numeric id throws NumberFormatException. Entries of any other type are
     * skipped.
     */
    private void onFavoriteEntriesLoaded(List<Favorite> favorites) {
        List<Long> contactIds = new ArrayList<>();
        ArrayList<String> extensionIds = new ArrayList<>();

        for (Favorite f : favorites) {
            if (f.getType() == Favorite.FavoriteType.CONTACT) {
                contactIds.add(Long.decode(f.getReferenceId()));
            } else if (f.getType() == Favorite.FavoriteType.EXTENSION) {
                extensionIds.add(f.getReferenceId());
            }
        }

        this.favoriteContactIds = contactIds;
        this.favoriteExtensions = extensionIds;

        // Without the permission the contacts group is left as it was, and
        // onRequestPermissionsResult fills it once access is granted. The directory is loaded
        // either way.
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
            loadFavoriteContacts();
        } else {
            requestContactsPermission();
        }

        loadExtensionDirectory();
    }

    @Override
    public void onEntryRemoved(Extension contactExtension) {
        startActivity(ExtensionInfoActivity.createExtensionIntent(requireContext(), contactExtension));
    }

    /**
     * Runs after onCreateView, so recyclerView and emptyView already exist when the adapter is
     * attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");

        // Without arguments both flags stay false and the exclusion lists stay null.
        if(getArguments() != null) {
            pickerMode = getArguments().getBoolean("EXTRA_PICKER_MODE", false);
            multiSelect = getArguments().getBoolean("EXTRA_MULTISELECT", false);
            excludeExtensions = getArguments().getStringArrayList("EXTRA_EXCLUDE_EXTENSIONS");
            excludeContacts = getArguments().getStringArrayList("EXTRA_EXCLUDE_CONTACTS");
        }

        Logger.log(TAG, "excludeExtensions="+excludeExtensions);

        adapter = new FavoritesAdapter(getActivity(), this);
        adapter.setPickerMode(pickerMode);
        adapter.setSelectionVisible(multiSelect);
        recyclerView.setAdapter(adapter);

        setHasOptionsMenu(true);

        // Throws if the favorites manager is missing; onCreate calls initFavoritesManager before
        // this point.
        FavoritesComponent component = Objects.requireNonNull(App.getInstance().pjsipManager.getFavoritesManager());
        dataSource = new FavoritesViewModelFactory(component);
        // Scoped to the activity, so the view model outlives this fragment's view and is shared
        // with anything else in the same activity that asks for it.
        viewModel = new ViewModelProvider(requireActivity(), dataSource)
                .get(FavoritesViewModel.class);

        // Observed with the view lifecycle owner, so emissions stop once the view is destroyed and
        // resume with a new view.
        viewModel.getFavorites().observe(
                getViewLifecycleOwner(),
                this::onFavoriteEntriesLoaded
        );
    }

    /**
     * Starts a call to the extension's number, with its name as the display name.
     */
    @Override
    public void onEntryCallRequested(Extension contactExtension) {
        startActivity(OngoingCallActivity.createMakeCallIntent(getActivity(),
                contactExtension.getExtension(), contactExtension.getName(), false, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");

        App.getInstance().pjsipManager.initFavoritesManager();
    }

    /**
     * Checking adds the extension to both the extension and base-contact selections. Unchecking
     * removes it from the extension selection; in single-select mode the selection is then
     * returned to the caller at once, and in multi-select mode the base contact is removed as
     * well.
     */
    @Override
    public void onEntryChecked(Extension extension, boolean isChecked) {
        if(getActivity() instanceof PickContactsActivity) {
            if(isChecked) {
                ((PickContactsActivity) getActivity()).getViewModel().addExtension(extension);
                ((PickContactsActivity) getActivity()).getViewModel().addBaseContact(extension);
            } else {
                ((PickContactsActivity) getActivity()).getViewModel().removeExtension(extension);
                if(!multiSelect) {
                    ((PickContactsActivity) getActivity()).returnSelection();
                } else {
                    ((PickContactsActivity) getActivity()).getViewModel().removeBaseContact(extension);
                }
            }
        }
    }

    /**
     * Inflates the list layout and keeps its list and empty view for the loaders.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        recyclerView = v.findViewById(R.id.fragment_favorites_recycler);
        emptyView = v.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_favorites);
        return v;
    }

    @Override
    public void onContactCallRequested(ContactInfo contactInfo) {
        startActivity(OngoingCallActivity.createMakeCallIntent(getActivity(),
                contactInfo.getNumber(), contactInfo.getName(), false, false));
    }

    /**
     * Skipping the release during a configuration change keeps the manager alive for the
     * activity-scoped view model; otherwise this pairs with initFavoritesManager in onCreate.
     */
    @Override
    public void onDestroy() {
        if (!requireActivity().isChangingConfigurations()) {
            App.getInstance().pjsipManager.releaseFavoritesManager();
        }

        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    /**
     * Builds the contact popup and shows only one of its two actions: remove when the contact id
     * is already a favorite, add otherwise.
     */
    @Override
    public void onContactTapped(ContactInfo contactInfo, View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.getMenuInflater().inflate(
                R.menu.list_item_phone_contact_popup, popupMenu.getMenu());

        MenuItem addItem = popupMenu.getMenu().findItem(
                R.id.list_item_phone_contact_popup_add_to_favorites);
        MenuItem removeItem = popupMenu.getMenu().findItem(
                R.id.list_item_phone_contact_popup_remove_from_favorites);

        if (favoriteContactIds.contains(contactInfo.getContactId())) {
            addItem.setEnabled(false);
            addItem.setVisible(false);
        } else {
            removeItem.setEnabled(false);
            removeItem.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.list_item_phone_contact_popup_add_to_favorites:
                        Logger.log(TAG, "Analytics: addFavoriteContactEvent");
                        FavoritesFragment.this.viewModel.getAnalyticsRepository().addFavoriteContact();

                        // The contact id is stored as a decimal string, which Long.decode in
                        // onFavoriteEntriesLoaded reads back.
                        Favorite favoriteItem = new Favorite(
                                String.valueOf(contactInfo.getContactId()),
                                Favorite.FavoriteType.CONTACT);

                        App.getInstance().getRoomDb().getAttachmentDao().insert(favoriteItem);
                        // Posted after the database write, so anything reacting to the event sees
                        // the new row.
                        EventBus.getDefault().post(new FavoritesChangedEvent());

                        return true;
                    case R.id.list_item_phone_contact_popup_remove_from_favorites:
                        App.getInstance().getRoomDb().getAttachmentDao().delete(
                                String.valueOf(contactInfo.getContactId()));
                        EventBus.getDefault().post(new FavoritesChangedEvent());

                        return true;
                }

                // Any other menu item is left unhandled.
                return false;
            }
        });

        popupMenu.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG, "onDetach");
    }

    /**
     * Works the same way as onEntryChecked, but with the contact-info selection in place of the
     * extension selection.
     */
    @Override
    public void onContactChecked(ContactInfo contactInfo, boolean isChecked) {
        if(getActivity() instanceof PickContactsActivity) {
            if(isChecked) {
                ((PickContactsActivity) getActivity()).getViewModel().addContactInfo(contactInfo);
                ((PickContactsActivity) getActivity()).getViewModel().addBaseContact(contactInfo);
            } else {
                ((PickContactsActivity) getActivity()).getViewModel().removeContactInfo(contactInfo);
                if(!multiSelect) {
                    ((PickContactsActivity) getActivity()).returnSelection();
                } else {
                    ((PickContactsActivity) getActivity()).getViewModel().removeBaseContact(contactInfo);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log(TAG, "onRequestPermissionsResult");
        // Acts only on this fragment's request code and only when the first permission was
        // granted; a denial leaves the contacts group unloaded.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFavoriteContacts();

            // The service may be null here, so a registration retry happens only when it exists.
            if (App.getInstance().pwService != null) {
                App.getInstance().pwService.retryRegisterIfNeeded(TAG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log(TAG, "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(TAG, "onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(TAG, "onViewCreated");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.log(TAG, "onViewStateRestored");
    }
}
