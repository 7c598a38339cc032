/*
 * Lets the user pick extensions, contacts, favorites and typed phone numbers from tabs, collecting
 * the choice in a ContactPickerViewModel and returning it as the activity result. Static factories
 * set intent extras for each flow; onCreate reads them, builds the toolbar, tabs and the row of
 * selected items, and observes the view model's base contact list. Tabs and the add-number dialog
 * change the view model; the invite button then either returns the lists or, in chat flows, opens
 * a group chat sheet whose answer returns a group result. The result stays RESULT_CANCELED unless
 * one of the return methods runs, and the screen also closes when call info arrives for the call
 * it was opened for.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import app.util.Logger;

import app.contacts.ContactPickerViewModel;
import app.contacts.ContactPickerViewModelFactory;
import app.contacts.ExtensionPhoneNumber;
import app.contacts.ExtensionsDepartmentsFragment;
import app.contacts.NamedItem;
import app.contacts.PhoneNumberItem;
import app.contacts.PickContactsCallback;

import app.conference.FavoritesFragment;

import app.contacts4.ContactInfo;
import app.contacts4.ContactsFragment;

import app.chat.Extension;

import chat.message.MessageType;
import chat.message.MessageTypeKt;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.call.CallInfo;

public class PickContactsActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallInfoListener, SelectedContactAdapter.OnContactClickListener, AddPhoneNumberDialog.PhoneNumberListener, GroupChatCreateSheet.GroupChatCreateCallback {

    public static final String TAG = PickContactsActivity.class.getSimpleName();

    private static final String EXTRA_EXCLUDE_EXTENSIONS = "EXTRA_EXCLUDE_EXTENSIONS";
    private static final String EXTRA_CONFERENCE_NUMBER = "EXTRA_CONFERENCE_NUMBER";
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    private static final String EXTRA_SHOW_ONLY_EXTENSIONS = "EXTRA_SHOW_ONLY_EXTENSIONS";
    private static final String EXTRA_FROM_CHAT = "EXTRA_FROM_CHAT";
    private static final String EXTRA_EXCLUDE_CONTACTS = "EXTRA_EXCLUDE_CONTACTS";
    private static final String EXTRA_SHOW_ONLY_CONTACTS = "EXTRA_SHOW_ONLY_CONTACTS";
    private static final String EXTRA_MULTISELECT = "EXTRA_MULTISELECT";
    private static final String EXTRA_PICKERMODE = "EXTRA_PICKERMODE";
    private static final String EXTRA_CHAT_LAUNCH_INTENT_SCREEN = "EXTRA_CHAT_LAUNCH_INTENT_SCREEN";

    public static final String EXTRA_GROUP_CHAT_NAME = "EXTRA_GROUP_CHAT_NAME";
    public static final String EXTRA_SELECTED_EXTENSIONS = "EXTRA_SELECTED_EXTENSIONS";
    public static final String EXTRA_SELECTED_CONTACTS = "EXTRA_SELECTED_CONTACTS";
    public static final String EXTRA_SELECTED_NUMBERS = "EXTRA_SELECTED_NUMBERS";
    public static final String EXTRA_SELECTED_EXTENSION_NUMBERS = "EXTRA_SELECTED_EXTENSION_NUMBERS";
    public static final String EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY = "EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY";

    private LinearLayout selectedLayout;
    private RecyclerView selectedRecycler;
    private TextView inviteButton;
    private TextView deselectAllButton;
    private SelectedContactAdapter adapter;

    /**
     * Start empty so tabs get an empty list when the intent carries no exclusions.
     */
    private ArrayList<String> excludeExtensions = new ArrayList<>();
    private ArrayList<String> excludeContacts = new ArrayList<>();
    private boolean multiSelect;
    private boolean pickerMode;
    private String conferenceNumber = "";

    private boolean showOnlyExtensions = false;
    private boolean showOnlyContacts = false;

    private boolean fromChat = false;

    // From chat intent launch screen, to modify flow
    private PickContactsActivity.ChatLaunchScreen chatLaunchScreen;

    /**
     * -1 means no call is tracked; onCallInfo compares incoming call ids against it.
     */
    private int callId = -1;

    /**
     * Shared with the tab fragments through getViewModel(); every selection list lives here, not
     * in the activity.
     */
    private ContactPickerViewModel viewModel;

    public PickContactsActivity() {
    }

    /**
     * Always sets show-only-extensions, so the tab strip and options menu are hidden. The launch
     * screen is sent as its ordinal and read back by index, so ChatLaunchScreen order must not
     * change.
     */
    public static Intent newChatIntent(Context context, ArrayList<String> excludeExtensions, boolean fromChat, boolean multiSelect, ChatLaunchScreen fromChatLaunchIntentScreen) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_EXTENSIONS, excludeExtensions);
        intent.putExtra(EXTRA_MULTISELECT, multiSelect);
        intent.putExtra(EXTRA_FROM_CHAT, fromChat);
        intent.putExtra(EXTRA_SHOW_ONLY_EXTENSIONS, true);
        intent.putExtra(EXTRA_CHAT_LAUNCH_INTENT_SCREEN, fromChatLaunchIntentScreen.ordinal());
        return intent;
    }

    /**
     * Carries no exclude list, so readIntentExtras skips its guarded block and fromChat stays
     * false.
     */
    public static Intent newCallIntent(Context context, int callId) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putExtra(EXTRA_MULTISELECT, false);
        intent.putExtra(EXTRA_PICKERMODE, true);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    /**
     * Includes EXTRA_EXCLUDE_EXTENSIONS, so the guarded block in readIntentExtras runs and reads
     * the conference number that returnSelection later echoes back.
     */
    public static Intent newConferenceIntent(Context context, ArrayList<String> excludeExtensions, ArrayList<String> excludeContacts, String conferenceNumber, int callId, boolean showOnlyExt) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_EXTENSIONS, excludeExtensions);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_CONTACTS, excludeContacts);
        intent.putExtra(EXTRA_MULTISELECT, true);
        intent.putExtra(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.putExtra(EXTRA_SHOW_ONLY_EXTENSIONS, showOnlyExt);
        intent.putExtra(EXTRA_PICKERMODE, true);
        return intent;
    }

    /**
     * Sets show-only-contacts, which gives two tabs and makes any typed number end the picker at
     * once.
     */
    public static Intent newContactsIntent(Context context, ArrayList<String> excludeContacts) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_CONTACTS, excludeContacts);
        intent.putExtra(EXTRA_MULTISELECT, false);
        intent.putExtra(EXTRA_SHOW_ONLY_CONTACTS, true);
        intent.putExtra(EXTRA_PICKERMODE, true);
        return intent;

    }

    /**
     * Horizontal list of selected items; each click on one reaches onSelectionAction.
     */
    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        adapter = new SelectedContactAdapter(this, this);
        selectedRecycler.setAdapter(adapter);
        selectedRecycler.setLayoutManager(layoutManager);
    }

    /**
     * Reads showOnlyExtensions, so readIntentExtras must run first. With a single page the tab
     * strip is hidden.
     */
    private void setupTabs() {

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.activity_pick_contacts_invite_view_pager);

        if (showOnlyExtensions) {
            tabLayout.setVisibility(View.GONE);
        }

        viewPager.setAdapter(new PickerPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        AppUtils.configureTabFont(tabLayout, App.getInstance().regularTypeface);
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * The selected row starts hidden and deselect-all disabled until the first selection arrives
     * through the observer.
     */
    private void initViews() {
        selectedLayout = findViewById(R.id.layout_activity_pick_contacts_selected_numbers);
        selectedRecycler = findViewById(R.id.recyclerview_activity_pick_contacts_selected_numbers);
        deselectAllButton = findViewById(R.id.activity_pick_contacts_deselect_all);
        inviteButton = findViewById(R.id.activity_pick_contacts_invite_selected);

        selectedLayout.setVisibility(View.GONE);
        setupTabs();
        deselectAllButton.setEnabled(false);

        inviteButton.setOnClickListener(PickContactsActivity.this);
        deselectAllButton.setOnClickListener(PickContactsActivity.this);
    }

    private boolean onAddNumberSelected(MenuItem item) {
        AddPhoneNumberDialog cpdialog = AddPhoneNumberDialog.newInstance(getString(R.string.add_phone_number), getString(R.string.enter_phone_number));
        cpdialog.show(getSupportFragmentManager(), "fragment_add_phone_number");
        return true;
    }

    /**
     * Runs on each change of the base contact list. It returns early until setupRecycler has made
     * the adapter.
     */
    private void updateSelection(List<NamedItem> selection) {

        if (adapter != null) {

            if (selection.size() > 0) {
                selectedLayout.setVisibility(View.VISIBLE);

                deselectAllButton.setEnabled(true);
                inviteButton.setEnabled(true);
                String dynamicInviteText = getString(R.string.invite) + " (" + selection.size() + ") ";

                // In chat flows chatLaunchScreen is set by readIntentExtras. Example: DASHBOARD
                // with 1 item gives "start chat", DASHBOARD with 3 gives the add-contacts text
                // with 3, SINGLE_CHAT with 1 gives "add contact".
                if (fromChat) {
                    String buttonText = dynamicInviteText;

                    if (!(selection.size() >= 2 || chatLaunchScreen.equals(PickContactsActivity.ChatLaunchScreen.SINGLE_CHAT) || chatLaunchScreen.equals
                            (PickContactsActivity.ChatLaunchScreen.GROUP_CHAT))) {
                        buttonText = getString(R.string.start_chat);
                    } else if (selection.size() > 1) {
                        buttonText = getString(R.string.add_contacts, selection.size());
                    } else {
                        buttonText = getString(R.string.add_contact);
                    }

                    inviteButton.setText(buttonText);

                } else {
                    inviteButton.setText(dynamicInviteText);
                }

            } else {
                selectedLayout.setVisibility(View.GONE);
                deselectAllButton.setEnabled(false);
                inviteButton.setEnabled(false);
            }

            adapter.setContacts(selection);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Everything in this block is read only when EXTRA_EXCLUDE_EXTENSIONS is present. Without it,
     * the exclude lists stay empty, fromChat stays false and chatLaunchScreen stays null.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra(EXTRA_EXCLUDE_EXTENSIONS)) {
            excludeExtensions = getIntent().getStringArrayListExtra(EXTRA_EXCLUDE_EXTENSIONS);
            excludeContacts = getIntent().getStringArrayListExtra(EXTRA_EXCLUDE_CONTACTS);
            multiSelect = true;
            conferenceNumber = getIntent().getStringExtra(EXTRA_CONFERENCE_NUMBER);
            callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
            showOnlyExtensions = getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_EXTENSIONS, false);
            fromChat = getIntent().getBooleanExtra(EXTRA_FROM_CHAT, false);
            if (fromChat) {
                int fromChatLaunchScreen = getIntent().getIntExtra(EXTRA_CHAT_LAUNCH_INTENT_SCREEN, 0);
                // Values are taken by ordinal; a number outside the enum's four values throws
                // ArrayIndexOutOfBoundsException.
                chatLaunchScreen = PickContactsActivity.ChatLaunchScreen.values()[fromChatLaunchScreen];
            }
        }
        // Read after the block, so these always reflect the intent, with -1 or false as the
        // default.
        callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
        showOnlyContacts = getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CONTACTS, false);
        multiSelect = getIntent().getBooleanExtra(EXTRA_MULTISELECT, false);
        pickerMode = getIntent().getBooleanExtra(EXTRA_PICKERMODE, false);
    }

    private void openGroupChatDialog() {
        // The full-history option is offered only when the profile's feature flags include
        // SHARED_GROUPS.
        Boolean canAllowFullGroupHistory = MessageTypeKt.isInMask(MessageType.SHARED_GROUPS, App.getInstance().profile.getFeatureFlags());

        // The count passed to the sheet is one more than the number of selected extensions, e.g. 2
        // picked gives 3.
        GroupChatCreateSheet sheet = GroupChatCreateSheet.Companion.newInstance(viewModel.getExtensionList()
                .getValue().size() + 1, new PickContactsCallback(this), canAllowFullGroupHistory);
        sheet.show(getSupportFragmentManager(), null);
    }

    private void observeSelection() {
        // Bound to this activity's lifecycle, so updates stop once it is destroyed.
        viewModel.getBaseContactList().observe(this, this::updateSelection);
    }

    @Override
    public void onPhoneNumberEntered(String value) {
        // An empty string passes validatePhoneNumber, and it is dropped here without a change.
        if (TextUtils.isEmpty(value))
            return;


        // Only digit strings as long as the user's own extension are looked up as extensions.
        // Example: own extension "1234" and input "5678" found in extensionsByNumber is added as
        // an extension. "+15551234", or a 4-digit number not in the map, becomes a plain phone
        // number.
        if (!showOnlyContacts && TextUtils.isDigitsOnly(value) && App.getInstance().profile.getExtension().length() == value.length()) {
            Extension ext = App.getInstance().extensionsByNumber.get(value);
            if (ext != null) {
                if(!excludeExtensions.contains(ext.getExtension())) {
                    // Adding selected extension
                    viewModel.addExtension(ext);

                    if (!showOnlyContacts)
                        viewModel.addBaseContact(ext);
                }
                // A found extension returns here whether or not it was excluded, so this path
                // never ends the picker, even in single-select mode.
                return;
            }
        }

        PhoneNumberItem ph = new PhoneNumberItem(value);

        //Add phone number
        if (!viewModel.getPickerPhoneNumberList().getValue().contains(ph)) {
            viewModel.addPickerPhoneNumber(ph);

            if (!showOnlyContacts)
                viewModel.addBaseContact(ph);
        }

        // In single-select or contacts-only mode, the typed number finishes the picker with the
        // current selection.
        if (!multiSelect || showOnlyContacts) {
            returnSelection();
        }
    }

    public ContactPickerViewModel getViewModel() {
        return viewModel;
    }

    public void hideSelectedLayout() {
        selectedLayout.setVisibility(View.GONE);
    }

    /**
     * A tab changed the selection: a single pick ends the picker at once, otherwise the buttons
     * follow the new count.
     */
    public void onSelectionChanged() {
        if (!multiSelect) {
            returnSelection();
        } else {
            updateInviteButton();
        }
    }

    /** The selected row makes room for the search results while a search is open. */
    public void onSearchExpanded() {
        hideSelectedLayout();
    }

    public void onSearchCollapsed() {
        updateInviteButton();
    }

    @Override
    public String validatePhoneNumber(String number) {
        // Empty text is accepted here and ignored later in onPhoneNumberEntered, so the dialog
        // simply closes.
        if (TextUtils.isEmpty(number))
            return null;

        // Optional leading + followed by digits only
        final String PHONE_REGEX = "^\\+?[0-9]+$";

        // Example: "+4915" and "0800" pass; "12-34", "+" and "1+2" give the digits-only error.
        if (!number.matches(PHONE_REGEX))
            return getString(R.string.error_phone_number_only_digits);

        PhoneNumberItem ph = new PhoneNumberItem(number);

        if (viewModel.getPickerPhoneNumberList().getValue().contains(ph)) {
            return getString(R.string.error_phone_number_already_added);
        }

        //Start actual validation

        Extension newExtension = new Extension();
        newExtension.setExtension(number);

        List<Extension> extensionList = viewModel.getExtensionList().getValue();
        if (extensionList.contains(newExtension)) {

            return getString(R.string.error_phone_number_already_added);
        }

        ContactInfo newContact = new ContactInfo();
        newContact.setNumber(number);

        List<ContactInfo> contactList = viewModel.getContactInfoList().getValue();
        if (contactList.contains(newContact)) {
            return getString(R.string.error_phone_number_already_added);
        }

        //End actual validation

        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity loads resources, so strings follow the locale
        // chosen by LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Hooks the add-number item in the given menu to the same dialog as the options menu; does
     * nothing when the item is absent.
     */
    public void setupMenu(Menu menu) {

        MenuItem addItemMenu = menu.findItem(R.id.menu_pick_contacts_add_numbers);
        if (addItemMenu != null)
            addItemMenu.setOnMenuItemClickListener(item -> onAddNumberSelected(item));
    }

    @Override
    public void onSelectionAction(int pos, NamedItem selectedItem) {
        // The index tells which list the item belongs to, and the casts rely on it: 0 contact, 1
        // extension, 2 typed number, 3 extension number. Any other index only leaves the base
        // list.
        if (selectedItem.getIndex() == 0)
            viewModel.removeContactInfo((ContactInfo) selectedItem);
        else if (selectedItem.getIndex() == 1)
            viewModel.removeExtension((Extension) selectedItem);
        else if (selectedItem.getIndex() == 2)
            viewModel.removePickerPhoneNumber((PhoneNumberItem) selectedItem);
        else if (selectedItem.getIndex() == 3)
            viewModel.removeExtensionPhoneNumber((ExtensionPhoneNumber) selectedItem);

        // The base list drives the selected row, so removal from it is what updates the row
        // through the observer.
        viewModel.removeBaseContact(selectedItem);
    }

    /**
     * Copies all four lists into ArrayLists for the result Intent, adds the conference number
     * (null or empty in flows that never set it), then replaces the default RESULT_CANCELED with
     * RESULT_OK and finishes.
     */
    public void returnSelection() {
        Intent intent = new Intent();

        intent.putParcelableArrayListExtra(EXTRA_SELECTED_EXTENSIONS, new ArrayList<>(viewModel.getExtensionList().getValue()));
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_CONTACTS, new ArrayList<>(viewModel.getContactInfoList().getValue()));
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_NUMBERS, new ArrayList<>(viewModel.getPickerPhoneNumberList().getValue()));
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_EXTENSION_NUMBERS, new ArrayList<>(viewModel.getExtensionPhoneNumberList().getValue()));
        intent.putExtra(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onGroupChatCreate(boolean isShared, String name) {
        returnGroupChatResult(isShared, name);
    }

    /**
     * Returns only the extension list plus the group name and history flag; contacts and numbers
     * are left out of this result.
     */
    public void returnGroupChatResult(Boolean allowFullHistory, String groupName) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_EXTENSIONS, new ArrayList<>(viewModel.getExtensionList().getValue()));
        intent.putExtra(EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY, allowFullHistory);
        intent.putExtra(EXTRA_GROUP_CHAT_NAME, groupName);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the base list again instead of using an observed value. With zero items the counted
     * text is replaced by the plain label and both buttons are disabled.
     */
    public void updateInviteButton() {
        int size = viewModel.getBaseContactList().getValue().size();

        String dynamicInviteText = getString(R.string.invite) + " (" + size + ") ";
        inviteButton.setText(dynamicInviteText);

        if (size == 0) {
            selectedLayout.setVisibility(View.GONE);
            inviteButton.setText(R.string.invite);
            inviteButton.setEnabled(false);
            deselectAllButton.setEnabled(false);
        } else {
            selectedLayout.setVisibility(View.VISIBLE);
            inviteButton.setEnabled(true);
            deselectAllButton.setEnabled(true);
        }
    }

    /**
     * Passed between screens as an ordinal, so adding or reordering values changes what an
     * existing number means.
     */
    public enum ChatLaunchScreen {
        DASHBOARD,
        FAB,
        SINGLE_CHAT,
        GROUP_CHAT
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.activity_pick_contacts_deselect_all:
                // clearAll empties the lists in the view model; updateInviteButton then resets the
                // row at once.
                viewModel.clearAll();
                updateInviteButton();
                break;

            case R.id.activity_pick_contacts_invite_selected:
                Logger.log(TAG, "onClick: invite");
                boolean noExts = viewModel.getExtensionList().getValue().isEmpty();
                boolean noContacts = viewModel.getContactInfoList().getValue().isEmpty();
                boolean noNumbs = viewModel.getPickerPhoneNumberList().getValue().isEmpty();
                boolean noExtNumbers = viewModel.getExtensionPhoneNumberList().getValue().isEmpty();

                // Checks the four result lists, not the base list, before allowing a return.
                if ((noExts
                        && noContacts
                        && noNumbs
                        && noExtNumbers)) {
                    Toast.makeText(this, R.string.select_contacts_to_invite, Toast.LENGTH_SHORT).show();
                } else {
                    if (fromChat) {
                        // Only extensions are counted here. Example: DASHBOARD with 2 extensions
                        // opens the group sheet, with 1 it returns the selection; SINGLE_CHAT
                        // opens the sheet even with 1.
                        switch (chatLaunchScreen) {
                            case FAB:
                            case DASHBOARD:
                                if (viewModel.getExtensionList().getValue().size() >= 2) {
                                    openGroupChatDialog();
                                } else {
                                    returnSelection();
                                }
                                break;
                            case SINGLE_CHAT:
                                openGroupChatDialog();
                                break;
                            case GROUP_CHAT:
                                returnSelection();
                                break;
                        }
                    } else {
                        returnSelection();
                    }
                }
                break;
        }
    }

    /**
     * Order matters: the view model must exist before observers and tabs use it, extras must be
     * read before initViews builds the tabs, and setupRecycler must follow initViews, which finds
     * the recycler view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contacts);

        ContactPickerViewModelFactory factory = new ContactPickerViewModelFactory(App.getInstance().profile);
        viewModel = new ViewModelProvider(this, factory).get(ContactPickerViewModel.class);

        readIntentExtras();
        setupToolbar();
        initViews();
        // Set early so that leaving by back or by a call event returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setupRecycler();
        observeSelection();

        if (App.getInstance().pwService != null) {
            // Registered only when the service exists; onDestroy and onCallInfo undo it the same
            // way.
            App.getInstance().pwService.registerCallStateListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // In extensions-only mode no menu is inflated, so the add-number action is not offered.
        if (showOnlyExtensions)
            return true;

        getMenuInflater().inflate(R.menu.pick_contacts, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (App.getInstance().pwService != null)
            App.getInstance().pwService.unregisterCallStateListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_pick_contacts_add_numbers) {
            AddPhoneNumberDialog cpdialog = AddPhoneNumberDialog.newInstance(getString(R.string.add_phone_number), getString(R.string.enter_phone_number));
            cpdialog.show(getSupportFragmentManager(), "fragment_add_phone_number");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCallInfo(CallInfo callInfo) {
        Logger.log(TAG, "onCallStateChanged " + callInfo);
        // Any info for the tracked call closes the picker, which then returns RESULT_CANCELED.
        // With no call id, -1 only matches a call that reports -1.
        if (callInfo.getId() == callId) {
            if (App.getInstance().pwService != null)
                App.getInstance().pwService.unregisterCallStateListener(this);
            PickContactsActivity.this.finish();
        }
    }


    /**
     * Pages only the visible fragment into the resumed state, so hidden tabs stay started but not
     * resumed.
     */
    private class PickerPagerAdapter extends FragmentPagerAdapter {

        public PickerPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            Logger.log(TAG, "getCount()");
            // Positions are fixed: 0 directory, 1 contacts, 2 favorites. Contacts-only mode
            // therefore shows directory and contacts, and extensions-only shows just the
            // directory.
            return showOnlyExtensions ? 1 : (showOnlyContacts ? 2 : 3);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Logger.log(TAG, "getPageTitle()");
            switch (position) {
                case 0:
                    return getString(R.string.directory);
                case 1:
                    return getString(R.string.contacts);
                case 2:
                    return getString(R.string.favorites);
            }
            return "N/A";
        }

        @Override
        public Fragment getItem(int position) {
            Logger.log(TAG, "getItem()");
            switch (position) {
                case 0:
                    // The third argument to the directory fragment is showOnlyContacts itself.
                    if (showOnlyContacts) {
                        return ExtensionsDepartmentsFragment.newInstance(excludeExtensions, fromChat, true,
                                multiSelect);
                    } else {
                        return ExtensionsDepartmentsFragment.newInstance(excludeExtensions, fromChat, false,
                                multiSelect);
                    }
                case 1:
                    if (showOnlyContacts) {
                        return ContactsFragment.newInstance(excludeContacts, multiSelect, pickerMode);
                    } else {
                        return ContactsFragment.newInstance(excludeContacts, multiSelect, pickerMode);
                    }
                case 2:
                    // Not reached in contacts-only mode, because getCount returns 2 there.
                    if (showOnlyContacts) {
                        return null;
                    }
                    return FavoritesFragment.newInstance(pickerMode, multiSelect, excludeExtensions,
                            excludeContacts);
            }
            return null;
        }
    }
}
