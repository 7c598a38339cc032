/*
 * Shows an AlertDialog for choosing a presence status, a free-text message, an expiry and
 * do-not-disturb. The status spinner lists four built-in codes plus the profile's custom statuses;
 * picking a custom one hides the message field. OK posts a ChangePresence event with the code,
 * message and expiry minutes. The DND switch calls the service and the dashboard directly. The
 * fragment listens on the event bus between onStart and onStop, and when a DndSettingsUpdated
 * event reports dndEnabled false, it flips the switch back. A one-shot flag keeps that flip from
 * being sent to the service again.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PresenceDialogFragment extends DialogFragment {

    private Spinner statusSpinner;
    private TextView messageHint;
    private EditText messageInput;
    private Spinner expireSpinner;
    private SwitchCompat dndSwitch;
    private View dndRow;


    /**
     * Gate for the DND listener: a toggle is forwarded only while this is true. Starting true
     * means the first user toggle is sent; setting it to false skips exactly one toggle.
     */
    private AtomicBoolean dndCallbackSuppressed = new AtomicBoolean(true);

    /**
     * getAndSet reads the gate and turns it back on in one step, so a programmatic flip made after
     * set(false) is swallowed and the next user toggle goes through.
     */
    private void onDndToggled(CompoundButton b, boolean checked) {
        if (dndCallbackSuppressed.getAndSet(true)) {

            App.getInstance().pwService.setDndStatus(checked);
            App.getInstance().dashboard.setDndEnabled(checked);
        }
    }

    public static PresenceDialogFragment newInstance() {

        PresenceDialogFragment fragment = new PresenceDialogFragment();
        return fragment;
    }

    private PresenceAdapter statusAdapter;
    private DurationAdapter expireAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both adapters are built before the layout is inflated; their constructors read the
        // profile and the current time.
        statusAdapter = new PresenceAdapter(getContext());
        expireAdapter = new DurationAdapter(getContext());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_presence, null);
        statusSpinner = (Spinner) dialogView.findViewById(R.id.spinner_status);
        messageInput = (EditText) dialogView.findViewById(R.id.edit_text_presence_msg);
        expireSpinner = (Spinner) dialogView.findViewById(R.id.spinner_expire_time);
        messageHint = (TextView) dialogView.findViewById(R.id.textview_alert_dialog_edit_presence_msg);
        dndSwitch = (SwitchCompat) dialogView.findViewById(R.id.editPresenceDialogFragmentSwitchCompatDnd);
        dndRow = dialogView.findViewById(R.id.editPresenceDialogFragmentFrameDnd);
        statusSpinner.setAdapter(statusAdapter);
        expireSpinner.setAdapter(expireAdapter);
        // A status that carries its own message makes the free-text field pointless, so the field
        // and its hint are hidden. Built-in statuses have an empty message and show the field.
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (statusAdapter != null) {
                    ExtensionPresenceCustomStatus item = statusAdapter.getItem(position);
                    if (item != null) {
                        if (!item.getStatusMessage().equals("")) {
                            messageInput.setVisibility(View.GONE);
                            messageHint.setVisibility(View.GONE);
                        } else {
                            messageInput.setVisibility(View.VISIBLE);
                            messageHint.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the profile's current status. It first looks for an exact code-and-message
        // match, which covers a custom status. If that fails, it looks for the built-in status
        // with the same code and puts the message into the text field.
        if (App.getInstance().profile.getPresenceStatusMessage() != null) {
            ExtensionPresenceCustomStatus statusToFind = new ExtensionPresenceCustomStatus(App.getInstance().profile.getPresenceStatusCode(), App.getInstance().profile.getPresenceStatusMessage());
            int indexFound = statusAdapter.indexOfStatus(statusToFind);

            // Matching relies on the status class's equals, through contains and indexOf.
            if (indexFound != -1) {
                messageInput.setVisibility(View.GONE);
                messageHint.setVisibility(View.GONE);
                messageInput.setText("");
                statusSpinner.setSelection(indexFound);
            } else {
                // Clearing the message turns the probe into the built-in entry for that code, for
                // example code 3 with "At lunch" becomes (3, "").
                statusToFind.setStatusMessage("");
                indexFound = statusAdapter.indexOfStatus(statusToFind);
                if (indexFound != -1) {
                    messageInput.setVisibility(View.GONE);
                    messageHint.setVisibility(View.GONE);
                    messageInput.setText(App.getInstance().profile.getPresenceStatusMessage());
                    statusSpinner.setSelection(indexFound);
                } else {
                    // When no entry matches, the spinner keeps its default first position and the
                    // message stays editable.
                    messageInput.setVisibility(View.VISIBLE);
                    messageHint.setVisibility(View.VISIBLE);
                    messageInput.setText(App.getInstance().profile.getPresenceStatusMessage());
                }
            }
        } else {
            messageInput.setText("");
        }

        // The row is shown only when the dnd enhanced service is enabled and a dashboard exists.
        // Otherwise the switch is forced off and disabled so it cannot fire.
        if (PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("dnd") && App.getInstance().dashboard != null) {
            dndRow.setVisibility(View.VISIBLE);
            dndSwitch.setChecked(App.getInstance().dashboard.isDndEnabled());
        } else {
            dndRow.setVisibility(View.GONE);
            dndSwitch.setChecked(false);
            dndSwitch.setEnabled(false);
        }
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not call the service.
        dndSwitch.setOnCheckedChangeListener((b, c) -> {
            onDndToggled(b, c);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);

        AlertDialog dialog = builder.setTitle(R.string.personal_status)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Builds the presence change from the selected status, the message and the
                    // chosen expiry, then posts it on the event bus.
                    public void onClick(DialogInterface dialog, int which) {
                        String customMsg = messageInput.getText().toString().trim();

                        int selectedStatus = 0;
                        ExtensionPresenceCustomStatus statusToChange;
                        statusToChange = (ExtensionPresenceCustomStatus) statusSpinner.getSelectedItem();
                        if (statusToChange != null) {
                            selectedStatus = statusToChange.getStatusCode();
                            // A custom status's own message replaces whatever was typed. For
                            // built-in statuses the trimmed text is sent.
                            if (!statusToChange.getStatusMessage().isEmpty()) {
                                customMsg = statusToChange.getStatusMessage();
                            }
                        }

                        // Zero is the fallback when nothing is selected; the "always" option also
                        // maps to 0 minutes.
                        int expire = 0;
                        DurationOption expireDuration = (DurationOption) expireSpinner.getSelectedItem();
                        if (expireDuration != null) {
                            expire = expireDuration.getMinutes();
                        }

                        EventBus.getDefault()
                                .post(new PwEvents.ChangePresence(selectedStatus, customMsg, expire));

                        if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDndSettingsUpdated(PwEvents.DndSettingsUpdated event) {
        if (!event.dndEnabled) {
            Toast.makeText(getContext(), R.string.dnd_change_failed, Toast.LENGTH_SHORT).show();
            // Must come before setChecked, so the resulting listener call returns early instead of
            // sending the reverted value to the service.
            dndCallbackSuppressed.set(false);
            dndSwitch.setChecked(!dndSwitch.isChecked());
            App.getInstance().dashboard.setDndEnabled(dndSwitch.isChecked());
        }
    }

    /**
     * Registration is tied to onStart and onStop, so DND results that arrive while the fragment is
     * stopped are not received.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * One expiry choice: minutes until expiry and the label shown in the spinner.
     */
    private static class DurationOption {
        private int minutes;
        private String label;

        public DurationOption(int minutes, String label) {
            this.minutes = minutes;
            this.label = label;
        }

        public int getMinutes() {
            return minutes;
        }

        public String getLabel() {
            return label;
        }
    }

    private static class DurationAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<DurationOption> options;

        /**
         * Builds the expiry choices once, when the dialog is created. The "today" and "this week"
         * values are computed from the clock at that moment.
         */
        public DurationAdapter(Context context) {
            this.context = context;

            long currentInMinutes;
            Calendar currentTime = Calendar.getInstance();
            // Minutes since local midnight, for example 22:30 gives 1350, so minutesToMidnight is
            // 1439 − 1350 = 89.
            currentInMinutes = currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTime.get(Calendar.MINUTE);
            int minutesToMidnight = 24 * 60 - 1 - (int) currentInMinutes;
            if (minutesToMidnight < 0) {
                minutesToMidnight = minutesToMidnight + 24 * 60;
            }

            // Minutes until the start of next Monday
            long duration;
            Calendar weekEnd = (Calendar) currentTime.clone();
            // DAY_OF_WEEK runs from Sunday = 1, so Wednesday gives 2 − 4 = −2, which steps back to
            // this week's Monday. Sunday gives +1, which becomes −6, the Monday six days earlier.
            // Adding 7 days then lands on the next Monday.
            int daysBack = Calendar.MONDAY - weekEnd.get(Calendar.DAY_OF_WEEK);
            if (daysBack > 0) {
                daysBack -= 7;
            }
            weekEnd.add(Calendar.DAY_OF_MONTH, daysBack);
            weekEnd.add(Calendar.DAY_OF_MONTH, 7);
            weekEnd.set(Calendar.HOUR_OF_DAY, 0);
            weekEnd.set(Calendar.MINUTE, 0);
            // Example: Wednesday at 10:00 gives 4 days and 14 hours until Monday 00:00, that is
            // 5760 + 840 = 6600 minutes.
            duration = (int) ((weekEnd.getTimeInMillis() - currentTime.getTimeInMillis()) / (60 * 1000));

            options = new ArrayList<>();
            options.add(new DurationOption(minutesToMidnight, this.context.getString(R.string.today)));
            options.add(new DurationOption(1 * 60, this.context.getString(R.string.presence_time_hour, 1)));
            options.add(new DurationOption(4 * 60, this.context.getString(R.string.presence_time_hours, 4)));
            options.add(new DurationOption(8 * 60, this.context.getString(R.string.presence_time_hours, 8)));
            options.add(new DurationOption(12 * 60, this.context.getString(R.string.presence_time_hours, 12)));
            options.add(new DurationOption(2 * 24 * 60, this.context.getString(R.string.presence_time_days, 2)));
            options.add(new DurationOption(5 * 24 * 60, this.context.getString(R.string.presence_time_days, 5)));
            options.add(new DurationOption((int) duration, this.context.getString(R.string.presence_time_this_week)));
            // Zero minutes labels the no-expiry choice.
            options.add(new DurationOption(0, this.context.getString(R.string.presence_time_always)));
        }

        @Override
        public DurationOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = View.inflate(context, R.layout.simple_spinner_dropdown_item, null);
            TextView label = (TextView) view.findViewById(android.R.id.text1);

            label.setText(options.get(position).getLabel());

            return view;
        }
    }


    private static class PresenceAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<ExtensionPresenceCustomStatus> statuses;

        /**
         * Starts with built-in codes 0 to 3 with empty messages, then appends the profile's custom
         * statuses. Collections.sort is stable, so on a tied code the built-in entry stays ahead
         * of the custom ones.
         */
        public PresenceAdapter(Context context) {
            this.context = context;

            statuses = new ArrayList<>();

            statuses.add(new ExtensionPresenceCustomStatus(0, ""));
            statuses.add(new ExtensionPresenceCustomStatus(1, ""));
            statuses.add(new ExtensionPresenceCustomStatus(2, ""));
            statuses.add(new ExtensionPresenceCustomStatus(3, ""));

            if (App.getInstance().profile.getCustomStatuses() != null) {
                statuses.addAll(App.getInstance().profile.getCustomStatuses());
            }
            Collections.sort(statuses, new Comparator<ExtensionPresenceCustomStatus>() {
                @Override
                public int compare(ExtensionPresenceCustomStatus o1, ExtensionPresenceCustomStatus o2) {
                    return Integer.compare(o1.getStatusCode(), o2.getStatusCode());
                }
            });
        }

        @Override
        public ExtensionPresenceCustomStatus getItem(int position) {
            return statuses != null ? statuses.get(position) : null;
        }

        /**
         * Returns the list position of an equal status, or -1 when none is equal.
         */
        public int indexOfStatus(ExtensionPresenceCustomStatus status) {
            if (statuses.contains(status)) {
                return statuses.indexOf(status);
            } else {
                return -1;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return statuses != null ? statuses.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.spinner_item_custom_presence_status, null);
            TextView text_view = (TextView) view.findViewById(R.id.textview_spinner_item_custom_presence_status);
            ImageView imageview = (ImageView) view.findViewById(R.id.imageview_spinner_item_custom_presence_status);

            ExtensionPresenceCustomStatus status = statuses.get(position);
            if (status != null) {
                // Codes 1, 2 and 3 map to busy, DND and away; 0 and any other code fall to
                // available.
                switch (status.getStatusCode()) {
                    case 1:
                        imageview.setImageResource(R.drawable.ic_presence_busy);
                        text_view.setText(context.getString(R.string.presence_busy));
                        break;
                    case 2:
                        imageview.setImageResource(R.drawable.ic_presence_dnd);
                        text_view.setText(context.getString(R.string.presence_dnd));
                        break;
                    case 3:
                        imageview.setImageResource(R.drawable.ic_presence_away);
                        text_view.setText(context.getString(R.string.presence_away));
                        break;
                    default:
                        imageview.setImageResource(R.drawable.ic_presence_available);
                        text_view.setText(context.getString(R.string.presence_available));
                }

                // A non-empty custom message replaces the built-in label but keeps that code's
                // icon.
                if (!status.getStatusMessage().equals("")) {
                    text_view.setText(status.getStatusMessage());
                }
            }

            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks for the soft keyboard to be visible when the dialog window opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
