/*
 * Shows a searchable, department-filtered list of extensions inside the contact picker and records
 * the user's picks in the activity-scoped ContactPickerViewModel. onCreateView finds the views.
 * onActivityCreated then reads the arguments, builds the spinner and the ExtensionsAdapter in
 * setupAdapter, and performs the first load. Every later filter change or EventBus event calls
 * reloadExtensions, which refilters through App and replaces the adapter contents. The view
 * model's LiveData lists flow back into the adapter to drive the checked indicators, and clicks
 * follow one of three paths: SMS number picking, single selection, or multi-select toggling.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.adapters.NumberListAdapter;
import app.chat.Extension;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuItem;
import app.drawer.DrawerActivity.SearchKeyEvent;
import app.settings.PhoneNumber;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtensionsDepartmentsFragment extends Fragment
    implements ExtensionsAdapter.OnExtensionClickListener {

  static String TAG = "ExtensionsDepartmentsFragment";

  private RecyclerView recyclerView;
  private ExtensionsAdapter adapter;
  private TextView emptyView;
  private FragmentActivity activity;
  /**
   * Extension numbers that cannot be picked; this stays null when the fragment has no arguments.
   */
  private List<String> excdExts;
  private Spinner departmentSpinner;
  /**
   * Null until the spinner reports a selection.
   */
  private String selectedDept;
  private MenuItem searchMenuItem;
  /**
   * Starts empty, so a load made before any typing uses an empty query.
   */
  private String searchQuery = "";
  private boolean allowAll = false;
  /**
   * Switches the whole fragment to picking phone numbers: the adapter shows numbers and clicks go
   * through handleSmsClick.
   */
  private boolean fromSms = false;
  private boolean multiSelect = false;
  /**
   * Scoped to the activity, so selections are shared with PickContactsActivity and any other page
   * that uses the same model.
   */
  private ContactPickerViewModel viewModel = null;

  /**
   * Collapses the search field if it is open, then tells the picker activity that search has
   * closed. The null check covers calls made before the options menu exists.
   */
  private void collapseSearch() {
    if (searchMenuItem != null) {
      if (searchMenuItem.isActionViewExpanded()) {
        searchMenuItem.collapseActionView();
      }
    }
    if (getActivity() instanceof PickContactsActivity) {
      ((PickContactsActivity) getActivity()).onSearchCollapsed();
    }
  }

  /**
   * Builds the department spinner and the list adapter, then wires the view model observers.
   * Department names come from a preference string set. Any entry equal to the localized
   * all-departments label, ignoring case, is dropped, the rest are sorted, and the label is put
   * back first, so it appears exactly once. Example: stored entries Sales, Dev and the label
   * itself yield the label, Dev, Sales.
   */
  private void setupAdapter() {
    Logger.debug(TAG, "createAndSetAdapter");
    Set<String> ds = App.getInstance().prefs.getStringSet("deparments", new HashSet<String>());
    List<String> dl = new ArrayList<>();
    for (String d : ds) {
      if (!d.equalsIgnoreCase(getString(R.string.all_departments))) {
        dl.add(d);
      }
    }
    Collections.sort(dl);
    List<String> departments = new ArrayList<>();
    departments.add(getString(R.string.all_departments));
    departments.addAll(dl);

    ArrayAdapter<String> dataAdapter =
        new ArrayAdapter<String>(activity, R.layout.department_spinner_dropdown_item, departments);
    dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    departmentSpinner.setAdapter(dataAdapter);
    // A spinner also reports its initial selection, so selectedDept is normally set to the first
    // entry and a reload follows.
    departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        selectedDept = (String) parent.getItemAtPosition(pos);
        // Reload extensions because the filter changed
        reloadExtensions("mDepartmentSpinner onItemSelected");
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // fromSms is passed as the adapter's showNumbers flag, so SMS mode displays phone numbers
    // instead of extension numbers.
    adapter = new ExtensionsAdapter(new ArrayList<Extension>(), excdExts, this, allowAll, fromSms,
        (PickContactsActivity) activity, multiSelect);

    // The observers are bound to the view lifecycle, so they stop with the view. The number-key
    // list is observed only in SMS mode.
    if (activity != null && activity instanceof PickContactsActivity) {
      ((PickContactsActivity) activity).getViewModel()
          .getExtensionList()
          .observe(getViewLifecycleOwner(), extensions -> onCheckedExtensionsChanged(extensions));
      if (fromSms) {
        ((PickContactsActivity) activity).getViewModel()
            .getExtensionPhoneNumberList()
            .observe(getViewLifecycleOwner(), extensionKeys -> onCheckedKeysChanged(extensionKeys));
      }
    }

    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    recyclerView.setClipToPadding(false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Runs after onCreateView, so the views setupAdapter needs have already been found. setupAdapter
   * must come before reloadExtensions because the reload writes into the adapter.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.debug(TAG, "onActivityCreated");
    activity = getActivity();
    viewModel = new ViewModelProvider(requireActivity()).get(ContactPickerViewModel.class);
    if (getArguments() != null) {
      excdExts = getArguments().getStringArrayList("EXTRA_EXCLUDE_EXTENSIONS");
      allowAll = getArguments().getBoolean("", false);
      fromSms = getArguments().getBoolean("EXTRA_FROM_SMS", false);
      multiSelect = getArguments().getBoolean("EXTRA_MULTISELECT", false);
      Logger.debug(TAG, "excludeExtensions=" + excdExts);
    }

    setupAdapter();

    reloadExtensions("onActivityCreated");
    // Requests the options menu, which creates the search item that toggleSearch and
    // collapseSearch rely on.
    setHasOptionsMenu(true);
  }

  /**
   * Requires onCreateOptionsMenu to have run first, since searchMenuItem is used directly.
   */
  public void toggleSearch() {
    if (searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    } else {
      searchMenuItem.expandActionView();
    }
  }

  /**
   * Picks the click path. SMS mode picks numbers, single-select adds the extension and notifies
   * the activity at once, and multi-select toggles membership. The selected argument is not
   * consulted; the view model's current contents decide between add and remove.
   */
  @Override
  public void onExtensionClick(Extension extension, final boolean selected) {
    if (fromSms) {
      handleSmsClick(extension);
    } else if (!multiSelect) {
      viewModel.addExtension(extension);
      ((PickContactsActivity) requireActivity()).onSelectionChanged();
    } else {
      // Excluded extensions are ignored in multi-select mode.
      if (excdExts.contains(extension.getExtension())) {
        return;
      }

      // Own extension can't be selected together with other extensions
      Extension own = App.getInstance().getExtensionByNumber(App.getInstance().profile.getExtension());
      // Example: with the own extension checked, tapping any other row shows a toast and changes
      // nothing. With it unchecked, tapping it while other extensions are selected is refused the
      // same way. Tapping the own extension while it is checked still unchecks it.
      if (own != null) {
        boolean checked = viewModel.containsExtension(own);
        if (checked && !extension.equals(own)) {
          Toast.makeText(getContext(), getString(R.string.deselect_own_ext), Toast.LENGTH_SHORT).show();
          return;
        } else if (!checked && extension.equals(own) && viewModel.hasExtensions()) {
          Toast.makeText(getContext(), getString(R.string.deselect_other_extensions_to_add_own), Toast.LENGTH_SHORT)
              .show();
          return;
        }
      }

      // Extensions and base contacts are added and removed together, so both view model lists stay
      // in step.
      if (viewModel.containsExtension(extension)) {
        viewModel.removeExtension(extension);
        viewModel.removeBaseContact(extension);
      } else {
        viewModel.addExtension(extension);
        viewModel.addBaseContact(extension);
      }
      collapseSearch();
    }
  }

  /**
   * Inflates the menu and keeps the search item for toggleSearch and collapseSearch. The activity
   * then adds its own items.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.extensions_departments, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_extensions_departments_search);
    final androidx.appcompat.widget.SearchView searchView =
        (androidx.appcompat.widget.SearchView) searchItem.getActionView();

    searchMenuItem = searchItem;

    // Expansion and collapse are both forwarded to the picker activity. Returning true lets the
    // action view change state.
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override public boolean onMenuItemActionExpand(MenuItem menuItem) {
        Logger.debug(TAG, "SHOW MENU ACTION");
        if (activity instanceof PickContactsActivity) {
          ((PickContactsActivity) activity).onSearchExpanded();
        }
        return true;
      }

      @Override public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        Logger.debug(TAG, "HIDE MENU ACTION");
        if (activity instanceof PickContactsActivity) {
          ((PickContactsActivity) activity).onSearchCollapsed();
        }
        return true;
      }
    });

    searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        Logger.debug(TAG, "onQueryTextSubmit query=" + query);
        searchQuery = query;
        // Reload extensions because the filter changed
        reloadExtensions("onQueryTextSubmit");
        return true;
      }

      // Every keystroke refilters, so the list follows the query as it is typed.
      @Override public boolean onQueryTextChange(String query) {
        searchQuery = query;
        // Reload extensions because the filter changed
        reloadExtensions("onQueryTextChange");
        return true;
      }
    });
    // Closing reloads using the last stored query, since searchQuery is not changed here.
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override public boolean onClose() {
        reloadExtensions("setOnCloseListener");
        return true;
      }
    });

    if (getActivity() instanceof PickContactsActivity) {
      ((PickContactsActivity) getActivity()).setupMenu(menu);
    }
  }

  /**
   * Only looks up views. The empty-state text view is inflated against the root for its layout
   * parameters but is not attached to it.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Logger.debug(TAG, "onCreateView");
    View v = inflater.inflate(R.layout.fragment_extensions_departments, container, false);

    LinearLayout root = (LinearLayout) v.findViewById(R.id.fragment_extensions_departments_root);
    recyclerView = (RecyclerView) v.findViewById(R.id.fragment_extensions_departments_recycler);
    emptyView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, root, false);
    emptyView.setText(R.string.no_one_is_online);
    departmentSpinner =
        (Spinner) v.findViewById(R.id.spinner_fragment_extensions_departments_department);

    return v;
  }

  /**
   * Passes a copy, so the adapter never holds the view model's own list instance.
   */
  private void onCheckedExtensionsChanged(List<Extension> extensions) {
    adapter.setCheckedExtensions(new ArrayList<>(extensions));
  }

  private void onCheckedKeysChanged(List<ExtensionPhoneNumber> keys) {
    adapter.setCheckedKeys(new ArrayList<>(keys));
  }

  /**
   * Unregistering here pairs with registration in onResume, so the subscribers below receive
   * events only while the fragment is resumed.
   */
  @Override public void onPause() {
    EventBus.getDefault().unregister(this);
    super.onPause();
    Logger.debug(TAG, "onPause");
  }

  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(PwEvents.ExtensionsLoaded event) {
    // Extensions may be loaded after this fragment was made visible.
    Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    reloadExtensions("PwEvents.ExtensionsLoaded");
  }

  /**
   * Toggles one number of an extension in the view model. The entry is built from the number
   * together with the extension's name, number and avatar. The dialog row's indicator is updated
   * directly. Only additions notify the activity; a removal also drops the matching base contact.
   */
  private void toggleNumber(String number, Extension extension, View root) {
    ExtensionPhoneNumber ephone = new ExtensionPhoneNumber(number, extension.getName(),
        extension.getExtension(), extension.getAvatar());
    View indicator = root.findViewById(R.id.list_item_extension_checked_indicator);
    if (!viewModel.containsExtensionPhoneNumber(ephone)) {
      viewModel.addExtensionPhoneNumber(ephone);
      indicator.setSelected(true);
      ((PickContactsActivity) getActivity()).onSelectionChanged();
    } else {
      viewModel.removeExtensionPhoneNumber(ephone);
      viewModel.removeBaseContact(ephone);
      indicator.setSelected(false);
    }
    collapseSearch();
  }

  private ContextMenuItem.ClickListener createNumberClickListener(final String number,
      final Extension extension) {
    // Captures the number and the extension, so each dialog row toggles its own entry.
    return root -> toggleNumber(number, extension, root);
  }

  /**
   * Counts numbers the same way as the adapter's number line: the SMS DID, when present, counts in
   * addition to the phone numbers. Exactly one number is toggled directly, and any other count,
   * including zero, opens the numbers dialog. Example: no DID and one phone number toggles that
   * number; a DID plus one phone number gives two and opens the dialog.
   */
  private void handleSmsClick(Extension extension) {
    int numbersCount = extension.getPhoneNumbers().size();
    String cellNum = null;
    if (fromSms) {
      if (extension.getSmsDid() != null && (!extension.getSmsDid().isEmpty())) {
        numbersCount++;
        cellNum = extension.getSmsDid();
      } else if (numbersCount > 0) {
        cellNum = extension.getPhoneNumbers().get(0).phoneNumber;
      }
    } else {
      if (numbersCount > 0) {
        cellNum = extension.getPhoneNumbers().get(0).phoneNumber;
      }
    }
    if (numbersCount == 1) {
      ExtensionPhoneNumber ephone =
          new ExtensionPhoneNumber(cellNum, extension.getName(), extension.getExtension(),
              extension.getAvatar());
      if (!viewModel.containsExtensionPhoneNumber(ephone)) {
        viewModel.addExtensionPhoneNumber(ephone);
        ((PickContactsActivity) getActivity()).onSelectionChanged();
      } else {
        viewModel.removeExtensionPhoneNumber(ephone);
        viewModel.removeBaseContact(ephone);
      }
    } else {
      showNumbersDialog(extension);
    }
  }

  /**
   * Lists the SMS DID first, when present, under the SMS number label, then each phone number
   * under its own label. Each item is both added to the dialog and given to its NumberListAdapter.
   */
  private void showNumbersDialog(Extension extension) {
    ContextMenuDialogFragment numbersDialog = new ContextMenuDialogFragment();
    numbersDialog.setHeaderView(createNumbersTitle(getContext(), extension));

    List<ContextMenuItem> items = new ArrayList<>();
    if (fromSms) {
      if (extension.getSmsDid() != null && (!extension.getSmsDid().isEmpty())) {
        ContextMenuItem item =
            createNumberItem(extension, getString(R.string.sms_number), extension.getSmsDid());
        items.add(item);
        numbersDialog.addItem(item);
      }
    }
    for (PhoneNumber number : extension.getPhoneNumbers()) {
      ContextMenuItem item =
          createNumberItem(extension, number.label, number.phoneNumber);
      items.add(item);
      numbersDialog.addItem(item);
    }

    NumberListAdapter adapter = new NumberListAdapter(getContext(), items);
    numbersDialog.setAdapter(adapter);
    numbersDialog.show(getParentFragmentManager(), TAG);
  }

  /**
   * Checked state is read once, when the dialog is built; later toggles update the row indicator
   * through toggleNumber.
   */
  private ContextMenuItem createNumberItem(Extension extension, String label, String number) {
    ExtensionPhoneNumber ephone =
        new ExtensionPhoneNumber(number, extension.getName(), extension.getExtension(),
            extension.getAvatar());
    boolean checked = viewModel.containsExtensionPhoneNumber(ephone);
    ContextMenuItem item = new ContextMenuItem(number);
    item.setSubtitle(label);
    item.setSelected(checked);
    item.setClickListener(createNumberClickListener(number, extension));
    return item;
  }

  /**
   * Inflated without a parent because it becomes the dialog header. The letter icon is used only
   * when the avatar URL is null or empty.
   */
  private View createNumbersTitle(Context context, Extension extension) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.extension_numbers_title, null);
    TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
    TextView infoTextView = (TextView) v.findViewById(R.id.informationTextView);
    ContactIconView contactIconView = (ContactIconView) v.findViewById(R.id.contactIconView);
    nameTextView.setText(extension.getName());
    infoTextView.setTypeface(null, Typeface.BOLD);
    if ((extension.getAvatar() == null) || extension.getAvatar().isEmpty()) {
      contactIconView.setLetter(extension.getName());
    } else {
      contactIconView.setAvatarUrl(extension.getAvatar());
    }

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.debug(TAG, "onResume");

    // Counterpart of the unregister in onPause; events posted while the fragment is paused are not
    // delivered here.
    EventBus.getDefault().register(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(final SearchKeyEvent event) {
    Logger.debug(TAG, "onEvent SearchButtonClickedEvent");
    // A search key event from the drawer activity opens or closes the search field.
    toggleSearch();
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(PwEvents.PhoneNumbersChanged event) {
    Logger.debug(TAG, "onEvent PhoneNumbersChangedEvent");
    reloadExtensions("PwEvents.PhoneNumbersChanged");
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(StartConferenceResponse event) {
    Logger.debug(TAG, "onEvent: " + event);
    // Reports the outcome of starting a conference: a short toast on success, otherwise an alert
    // that carries the event's error message.
    if (event.isSuccess()) {
      Toast.makeText(getContext(), R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
    } else {
      AppUtils.showAlertDialog(getContext(), getString(R.string.error_starting_conference), event.getErrorMessage());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
    // Presence changes trigger a reload, so the rebound rows pick up the new presence icons.
    reloadExtensions("ExtensionsPresenceRefreshed");
  }

  /**
   * Delegates filtering to App.filterExtensions using the current query, the department, the SMS
   * flag and the inverse of allowAll, then replaces the adapter contents with the result. It must
   * not run before setupAdapter has created the adapter.
   */
  private void reloadExtensions(String reason) {
    List<Extension> extensions =
        App.getInstance().filterExtensions(searchQuery, selectedDept, 2, fromSms, !allowAll);
    adapter.replaceAll(extensions);
  }

  /**
   * The argument keys here must match the ones read in onActivityCreated. The exclude list is
   * stored as given and may be null.
   */
  public static ExtensionsDepartmentsFragment newInstance(ArrayList<String> excludeExtensions,
      boolean allowAll, boolean fromSms, boolean multiSelect) {
    final ExtensionsDepartmentsFragment f = new ExtensionsDepartmentsFragment();
    final Bundle args = new Bundle();
    args.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS", excludeExtensions);
    args.putBoolean("", allowAll);
    args.putBoolean("EXTRA_FROM_SMS", fromSms);
    args.putBoolean("EXTRA_MULTISELECT", multiSelect);
    f.setArguments(args);
    return f;
  }
}
