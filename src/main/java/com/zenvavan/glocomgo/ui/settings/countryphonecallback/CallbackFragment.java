/*
 * Shows the stored callback phone numbers in a list, lets the user pick the active one, and
 * manages the saved "useCallbackAlways" preference behind the force-callback switch. Room LiveData
 * queries feed the adapter and a callback count. Each update works out which labels are visible
 * and whether the switch may be enabled. The preference is cleared whenever the list is empty, the
 * count is zero, or the profile has no phone number. Picking a row writes the choice to Room and
 * the profile, then posts an EventBus event. EventBus registration lasts from onCreate to
 * onDestroy, while the LiveData observers are attached in onActivityCreated, after onViewCreated
 * has found the views they change.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import app.util.Logger;
import app.util.PhoneInfo;
import app.util.AppUtils;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ui.callback.CallbackPhoneNumber;

/**
 * CallbackFragment is responsible for dealing with callback numbers.
 * Available callback numbers are shown in the list where one of them can be selected.
 */
public class CallbackFragment extends Fragment implements CallbackNumbersAdapter.OnNumberSelectedListener {

    public static final String TAG = CallbackFragment.class.getSimpleName();
    private TextView callbackNumberNotSetLabel;
    private TextView noNumbersAddedLabel;
    private TextView addNumberText;
    private SwitchCompat forceCallbackSwitch;
    private CallbackNumbersAdapter numbersAdapter = new CallbackNumbersAdapter(this);
    private RecyclerView numbersRecyclerView;

    /**
     * Starts empty. loadCallbackNumber fills it, it is passed to AddPhoneNumberActivity as the
     * country code, and it is saved as the profile's formatted number when a row is picked.
     */
    private String defaultCallbackNumber = "";

    private void updateCallbackViews() {
        // Also called from onCallbackNumberSelected, so it returns early when no view exists and
        // the view fields cannot be updated.
        if (getView() == null) {
            return;
        }
        // An empty profile phone number means no callback number is chosen. The preference, the
        // checked state and the enabled state are all cleared together so the switch and the
        // preference stay in step.
        if (TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())) {
            callbackNumberNotSetLabel.setVisibility(View.VISIBLE);
            App.getInstance().prefs.edit().putBoolean("useCallbackAlways", false).apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        } else {
            callbackNumberNotSetLabel.setVisibility(View.GONE);
            forceCallbackSwitch.setEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_callback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView selectCallBackNumberInfoImageView = view.findViewById(R.id.selectCallBackNumberInfo);
        ImageView forceCallbackInfo = view.findViewById(R.id.forceCallbackInfo);

        callbackNumberNotSetLabel = view.findViewById(R.id.callBackNumberNotSetLabel);

        noNumbersAddedLabel = view.findViewById(R.id.noNumbersAddedLabel);
        addNumberText = view.findViewById(R.id.addNumberTextView);

        forceCallbackSwitch = view.findViewById(R.id.forceCallbackSwitch);

        final TextView selectNumberLabel = view.findViewById(R.id.selectNumberLabel);
        final TextView forceCallbackLabel = view.findViewById(R.id.forceCallbackLabel);

        selectNumberLabel.setTypeface(null, Typeface.BOLD);
        forceCallbackLabel.setTypeface(null, Typeface.BOLD);

        selectCallBackNumberInfoImageView.setOnClickListener(this::onSelectNumberInfoClicked);
        forceCallbackInfo.setOnClickListener(this::onForceCallbackInfoClicked);
        addNumberText.setOnClickListener(this::onAddNumberClicked);

        // Must follow the findViewById calls above, because it changes the label and switch fields
        // directly.
        updateCallbackViews();
        setupForceCallbackSwitch(view);
        setupNumbersList(view);
    }

    private void setupForceCallbackSwitch(View view) {
        final SharedPreferences sp = App.getInstance().prefs;
        // This finds the same view as the forceCallbackSwitch field. Because updateCallbackViews
        // has already run and may have written false, the switch starts unchecked whenever the
        // profile has no phone number.
        final SwitchCompat forceCallbackSwitch = view.findViewById(R.id.forceCallbackSwitch);

        forceCallbackSwitch.setChecked(sp.getBoolean("useCallbackAlways", false));
        forceCallbackSwitch.setOnClickListener(v -> onForceCallbackToggled(sp, forceCallbackSwitch, v));
    }

    private void setupNumbersList(View view) {
        numbersRecyclerView = view.findViewById(R.id.numbersRecyclerView);
        numbersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        numbersRecyclerView.setAdapter(numbersAdapter);
    }

    /**
     * The Force Callback is turned on only if we have default callback
     * number selected.
     */
    private static void onForceCallbackToggled(SharedPreferences sp, SwitchCompat forceCallbackSwitch, View v) {
        // The new state is the inverse of the stored preference, not of the switch's own checked
        // state. For example, a stored false gives a checked switch and a stored true.
        final boolean useCallbackAlways = sp.getBoolean("useCallbackAlways", false);
        forceCallbackSwitch.setChecked(!useCallbackAlways);
        sp.edit().putBoolean("useCallbackAlways", !useCallbackAlways).apply();

        Logger.log("ForceCallback", "clickListener clicked");

        EventBus.getDefault().post(new PwEvents.CallbackForcedChanged());
    }

    /**
     * Fed by the DAO count query. With a positive count the switch is enabled. With zero, the
     * not-set label shows only if the adapter still has rows, and the preference is forced off.
     */
    private void onCallbackCountChanged(Integer callbackCount) {
        if (callbackCount > 0) {
            callbackNumberNotSetLabel.setVisibility(View.GONE);
            forceCallbackSwitch.setEnabled(true);
        } else {
            if (numbersAdapter.getItemCount() > 0) {
                callbackNumberNotSetLabel.setVisibility(View.VISIBLE);
            } else {
                callbackNumberNotSetLabel.setVisibility(View.GONE);
            }
            App.getInstance().prefs.edit().putBoolean("useCallbackAlways", false).apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        }
    }

    /**
     * The adapter takes this list as its data, and an empty list switches the screen to its
     * empty-state layout.
     */
    private void onNumbersLoaded(List items) {
        numbersAdapter.setItems(items);
        updateNumbersVisibility(items.isEmpty());
    }

    private void onSelectNumberInfoClicked(View view) {
        showInfoDialog(R.string.select_callback_number, R.string.selected_callback_description);
    }

    private void onForceCallbackInfoClicked(View view) {
        showInfoDialog(R.string.force_callback, R.string.force_callback_description);
    }

    private void onAddNumberClicked(View view) {
        final Intent intent = AddPhoneNumberActivity.newIntentWithCountryCode(getContext(), defaultCallbackNumber);
        startActivity(intent);
    }

    /**
     * Shared OK-button handler for every info dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void observeCallbackNumber() {
        final LiveData<Integer> liveData = App.getInstance().roomDb.getCallbackPhoneNumberDao().observeCount();
        // Bound to the view lifecycle owner, so updates stop when the view is destroyed.
        // getViewLifecycleOwner throws if no view exists yet.
        liveData.observe(getViewLifecycleOwner(), this::onCallbackCountChanged);
    }

    private void observeNumbers() {
        final LiveData<List<CallbackPhoneNumber>> liveNumbers = App.getInstance().roomDb.getCallbackPhoneNumberDao().observeAll();
        liveNumbers.observe(getViewLifecycleOwner(), this::onNumbersLoaded);
    }

    private void registerEventBus() {
        // The check keeps registration to a single call, because EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void loadCallbackNumber() {
        // Fallback order is SIM country code, then profile formatted number, then profile phone
        // number, and each later source is used only if all earlier ones are empty. For example,
        // with no SIM country code and an empty formatted number, the profile phone number is
        // used.
        defaultCallbackNumber = PhoneInfo.INSTANCE.getSimCountryCode(requireContext());
        if (TextUtils.isEmpty(defaultCallbackNumber)) {
            defaultCallbackNumber = App.getInstance().profile.getFormattedNumber();
        }
        String localCallbackNumber = App.getInstance().profile.getPhoneNumber();
        if (TextUtils.isEmpty(defaultCallbackNumber) && !TextUtils.isEmpty(localCallbackNumber)) {
            defaultCallbackNumber = localCallbackNumber;
        }
    }

    private void notifyParentNumbersState(Boolean updated) {
        final FragmentActivity activity = getActivity();
        // Only a CountryAndPhoneActivity host is told. Any other host is skipped, so the
        // edit-number menu item is not shown or hidden.
        if (activity instanceof CountryAndPhoneActivity) {
            ((CountryAndPhoneActivity) activity).setEditNumberMenuItemVisible(updated);
        }
    }

    private void showInfoDialog(int titleResId, int infoResId) {
        final Context context = getContext();
        // Returns without showing anything when there is no context, because the dialog builder
        // needs one.
        if (context == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        final AlertDialog dialog = builder.setTitle(titleResId)
                .setMessage(infoResId)
                .setPositiveButton(getString(R.string.ok), CallbackFragment::dismissDialog)
                .create();

        dialog.show();
    }

    private void updateNumbersVisibility(boolean noNumbers) {
        // An empty list hides the list, shows the empty label and the add link, hides the not-set
        // label and forces callback off. A non-empty list applies the same profile-number rule as
        // updateCallbackViews. In both cases the parent's edit-number item is shown only when
        // numbers exist.
        if (noNumbers) {
            notifyParentNumbersState(Boolean.FALSE);
            numbersRecyclerView.setVisibility(View.GONE);
            noNumbersAddedLabel.setVisibility(View.VISIBLE);
            addNumberText.setVisibility(View.VISIBLE);
            callbackNumberNotSetLabel.setVisibility(View.GONE);
            App.getInstance().prefs.edit().putBoolean("useCallbackAlways", false).apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        } else {
            if (TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())) {
                callbackNumberNotSetLabel.setVisibility(View.VISIBLE);
                App.getInstance().prefs.edit().putBoolean("useCallbackAlways", false).apply();
                forceCallbackSwitch.setChecked(false);
                forceCallbackSwitch.setEnabled(false);
            } else {
                callbackNumberNotSetLabel.setVisibility(View.GONE);
                forceCallbackSwitch.setEnabled(true);
            }
            numbersRecyclerView.setVisibility(View.VISIBLE);
            noNumbersAddedLabel.setVisibility(View.GONE);
            addNumberText.setVisibility(View.GONE);
            notifyParentNumbersState(Boolean.TRUE);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onCallbackNumberSelected(CallbackPhoneNumber callbackPhoneNumber) {
        showInfoDialog(R.string.select_callback_number, R.string.on_callback_selected_info);
        // Order matters here. The profile phone number is saved before updateCallbackViews reads
        // it, so the switch becomes enabled. The event then carries the adapter's current row
        // count.
        App.getInstance().roomDb.getCallbackPhoneNumberDao().changeCallbackPhoneNumberAsync(callbackPhoneNumber.getId());
        App.getInstance().profile.setPhoneNumber(callbackPhoneNumber.getPhoneNumber()).save();
        App.getInstance().profile.setFormattedNumber(defaultCallbackNumber).save();
        updateCallbackViews();
        EventBus.getDefault().post(new PwEvents.CallbackPhonesChangedEvent(numbersAdapter.getItemCount()));
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");
        // Runs here because loadCallbackNumber calls requireContext. The observers are attached
        // after the views exist.
        loadCallbackNumber();
        observeNumbers();
        observeCallbackNumber();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, so events can arrive while no view exists.
        registerEventBus();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_callback, menu);
        // Reflects the list as it stands when the menu is created. Later loads update the menu
        // item through updateNumbersVisibility.
        notifyParentNumbersState(numbersAdapter.getItemCount() > 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_add_number:
                final Intent intent = AddPhoneNumberActivity.newIntentWithCountryCode(requireContext(), defaultCallbackNumber);
                startActivity(intent);
                break;
            case R.id.menu_item_about_callback:
                showInfoDialog(R.string.callback, R.string.callback_help_description);
                break;
            case R.id.menu_item_edit_number:
                startActivity(MyPhoneNumbersActivity.Companion.createIntent(getContext(), true));
                break;
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.log(TAG, "onEvent " + event.getClass().getSimpleName());
        // A successful login triggers a request for the mobile phone list through another event.
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(PwEvents.SetPhoneNumbersResponse event) {
        Logger.log(TAG, "onEvent " + event.getClass().getSimpleName());
        // Only failures are shown, as an error alert with the event's message.
        if (!event.success) {
            String title = getContext().getString(R.string.error);
            AppUtils.showAlertDialog(getActivity(), title, event.message);
        }
    }
}
