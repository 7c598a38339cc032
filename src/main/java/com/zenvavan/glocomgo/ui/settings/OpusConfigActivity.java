/*
 * Shows and edits codec and media settings kept in the shared preferences reached through
 * App.getInstance().prefs: integers for sample rate, bitrate, initial bitrate, complexity, packet
 * loss, ptime and TX/RX drop, plus one boolean for VBR. onCreate fills a description TextView for
 * each setting from its stored value, wires the VBR checkbox straight to preferences, and sends
 * every row and info-icon tap to onClick. onClick opens the matching show*Dialog method, which
 * reads the current value, lets the user pick or type a new one, saves it with apply() and
 * rewrites the matching description view. Leaving the screen ends in onDestroy, which calls
 * pwService.restartPjsua(true).
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

public class OpusConfigActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Description views holding the visible value of each setting. They are assigned in onCreate
     * and rewritten by the dialog callbacks after each save, so a dialog can only run once
     * onCreate has filled these fields.
     */
    private TextView sampleRateDesc;
    private TextView bitrateDesc;
    private TextView initialBitrateDesc;
    private TextView complexityDesc;
    private TextView packetLossDesc;
    private TextView ptimeDesc;
    /**
     * Writes OPUS_VBR on every toggle through the listener set in onCreate. No dialog is involved
     * for this setting.
     */
    private CheckBox vbrCheckBox;
    private TextView txDropDesc;
    private TextView rxDropDesc;

    /**
     * Builds 23 choices: 22 numbers from 6000 to 48000 in steps of 2000, then a final "Max" entry.
     * A stored value maps to its row by string match, e.g. 24000 gives index (24000-6000)/2000 =
     * 9, and the default 48000 gives index 21.
     */
    private void showBitrateDialog() {
        final int currentValue = App.getInstance().prefs.getInt("OPUS_BITRATE", 48000);
        final List<String> bitrateList = new ArrayList<>();
        for (int i = 6000; i <= 48000; i += 2000) {
            bitrateList.add(String.valueOf(i));
        }
        bitrateList.add("Max");
        // indexOf returns -1 for any stored value not in the list, such as 500000 or an odd value
        // like 7000. A checked index of -1 shows the list with no row selected. The check below
        // moves 500000 onto the last row, index 22.
        int selection = bitrateList.indexOf(String.valueOf(currentValue));
        // 500000 is stored for the "Max" entry
        if (currentValue == 500000) {
            selection = bitrateList.size() - 1;
        }
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Bitrate (pbs)")
                .setSingleChoiceItems(bitrateList.toArray(new String[bitrateList.size()]), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "Max" label is turned back into the 500000 value before
                                // parsing, because Integer.parseInt cannot parse the label itself.
                                // Every other entry is a plain number string and parses directly.
                                String value = bitrateList.get(which);
                                if (value.equalsIgnoreCase("max")) {
                                    value = "500000";
                                }
                                App.getInstance().prefs.edit().putInt("OPUS_BITRATE", Integer.parseInt(value)).apply();
                                // The view gets the list label rather than the stored int, so
                                // choosing Max shows text instead of 500000. This mirrors
                                // onCreate, which shows R.string.max for 500000.
                                bitrateDesc.setText(bitrateList.get(which));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // An empty handler still gives a Cancel button. AlertDialog closes on any
                    // button press, so cancelling leaves the stored value untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Offers 0 through 10, which is 11 entries, so the list index equals the value. The default 10
     * selects the last row, and a stored value outside 0..10 leaves no row checked.
     */
    private void showComplexityDialog() {
        final int currentValue = App.getInstance().prefs.getInt("OPUS_COMPLEXITY", 10);
        final List<String> complexityList = new ArrayList<>();
        for (int i = 0; i <= 10; i += 1) {
            complexityList.add(String.valueOf(i));
        }
        int selection = complexityList.indexOf(String.valueOf(currentValue));
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Complexity")
                .setSingleChoiceItems(complexityList.toArray(new String[complexityList.size()]), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen label is parsed back to an int before storing. This
                                // works because every entry came from String.valueOf of an int.
                                App.getInstance().prefs.edit().putInt("OPUS_COMPLEXITY", Integer.parseInt(complexityList.get(which))).apply();
                                complexityDesc.setText(complexityList.get(which));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Takes a string resource id, as passed by the *_info cases in onClick, and shows it with a
     * single OK button. The null listener means OK only closes the dialog.
     */
    private void showInfoDialog(int message) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(getResources().getString(R.string.info))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Offers the same 22 values as the bitrate list, without a Max entry, so 500000 never appears
     * here. The default 8000 selects index 1, since (8000-6000)/2000 = 1.
     */
    private void showInitialBitrateDialog() {
        final int currentValue = App.getInstance().prefs.getInt("OPUS_INITIAL_BITRATE", 8000);
        final List<String> initialBitrateList = new ArrayList<>();
        for (int i = 6000; i <= 48000; i += 2000) {
            initialBitrateList.add(String.valueOf(i));
        }
        int selection = initialBitrateList.indexOf(String.valueOf(currentValue));
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Initial bitrate (pbs)")
                .setSingleChoiceItems(initialBitrateList.toArray(new String[initialBitrateList.size()]), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getInstance().prefs.edit().putInt("OPUS_INITIAL_BITRATE", Integer.parseInt(initialBitrateList.get(which))).apply();
                                initialBitrateDesc.setText(initialBitrateList.get(which));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Uses a custom layout whose own OK and Cancel views close the dialog themselves, instead of
     * AlertDialog buttons. This lets OK keep the dialog open and mark an error when the input is
     * rejected.
     */
    private void showPacketLossDialog() {
        final int currentValue = App.getInstance().prefs.getInt("OPUS_PACKET_LOSS", 1);
        View v = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Packet loss (%)").setView(v).create();

        dialog.show();
        final EditText text = (EditText) v.findViewById(R.id.view_dialog_packet_loss);
        // Prefills the stored value and puts the cursor after its last character. For example, the
        // default 1 gives selection 1, so typing appends to the existing text.
        text.setText(String.valueOf(currentValue));
        Editable editable = text.getText();
        text.setSelection(editable.length());
        v.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = text.getText().toString();
                // Accepts only a non-empty string made entirely of digits. Anything else ("",
                // "-1", "2.5", " 3") keeps the dialog open and shows the error on the field. Only
                // the characters are checked, so a number such as 150 is stored as typed.
                if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val)) {
                    App.getInstance().prefs.edit().putInt("OPUS_PACKET_LOSS", Integer.parseInt(val)).apply();
                    // The description shows the typed string rather than the parsed int. So "05"
                    // is displayed as typed, while 5 is what gets stored.
                    packetLossDesc.setText(val);
                    dialog.dismiss();
                } else {
                    text.setError("Invalid input");
                }
            }
        });
    }

    /**
     * Follows the same custom-layout pattern as the packet loss dialog, but uses its own layout
     * and view ids. It stores MEDIA_PTIME with a default of 20, and its error text comes from a
     * string resource.
     */
    private void showPtimeDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.view_dialog_ptime, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.webrtc_tail_length).setView(v).create();
        dialog.show();
        final int currentValue = App.getInstance().prefs.getInt("MEDIA_PTIME", 20);
        final EditText ptime = (EditText) v.findViewById(R.id.view_dialog_ptime_value);
        // Fills the field from the stored ptime and moves the cursor to the end. For example, 20
        // gives selection 2.
        ptime.setText(String.valueOf(currentValue));
        ptime.setSelection(ptime.getText().length());
        v.findViewById(R.id.view_dialog_ptime_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.view_dialog_ptime_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = ptime.getText().toString();
                // Uses the same digits-only rule as the packet loss dialog. A rejected entry keeps
                // the dialog open with the ptime error message on the field.
                if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val)) {
                    App.getInstance().prefs.edit().putInt("MEDIA_PTIME", Integer.parseInt(val)).apply();
                    ptimeDesc.setText(val);
                    dialog.dismiss();
                } else {
                    ptime.setError(getString(R.string.invalid_value_for_ptime));
                }
            }
        });
    }

    /**
     * Reuses the packet loss layout and its view ids. Only the title, the MEDIA_RX_DROP key
     * (default 0) and the rxDropDesc view that gets updated are different.
     */
    private void showRxDropDialog() {
        final int currentValue = App.getInstance().prefs.getInt("MEDIA_RX_DROP", 0);
        View v = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("RX Packet drop (%)").setView(v).create();

        dialog.show();
        final EditText text = (EditText) v.findViewById(R.id.view_dialog_packet_loss);
        text.setText(String.valueOf(currentValue));
        Editable editable = text.getText();
        text.setSelection(editable.length());
        v.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = text.getText().toString();
                // Only non-empty all-digit input is saved, and the dialog stays open with an error
                // otherwise. Only the characters are checked, so for example 250 is stored as
                // typed.
                if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val)) {
                    App.getInstance().prefs.edit().putInt("MEDIA_RX_DROP", Integer.parseInt(val)).apply();
                    rxDropDesc.setText(val);
                    dialog.dismiss();
                } else {
                    text.setError("Invalid input");
                }
            }
        });
    }

    /**
     * Offers five fixed rates. The default 16000 selects index 2. A stored value not among the
     * five leaves no row checked, while onCreate still shows that value as text.
     */
    private void showSampleRateDialog() {
        final int currentValue = App.getInstance().prefs.getInt("OPUS_SAMPLE_RATE", 16000);
        final List<String> sampleRateList = new ArrayList<>();
        sampleRateList.add("8000");
        sampleRateList.add("12000");
        sampleRateList.add("16000");
        sampleRateList.add("24000");
        sampleRateList.add("48000");
        int selection = sampleRateList.indexOf(String.valueOf(currentValue));
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Sample rate (Hz)")
                .setSingleChoiceItems(sampleRateList.toArray(new String[sampleRateList.size()]), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected label is parsed and stored as an int. The
                                // description is set from the same label, so view and preference
                                // stay in step.
                                App.getInstance().prefs.edit().putInt("OPUS_SAMPLE_RATE", Integer.parseInt(sampleRateList.get(which))).apply();
                                sampleRateDesc.setText(sampleRateList.get(which));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Mirrors showRxDropDialog for the MEDIA_TX_DROP key (default 0). It uses the same packet loss
     * layout and ids and writes to txDropDesc.
     */
    private void showTxDropDialog() {
        final int currentValue = App.getInstance().prefs.getInt("MEDIA_TX_DROP", 0);
        final View v = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("TX Packet drop (%)").setView(v).create();

        dialog.show();
        final EditText text = (EditText) v.findViewById(R.id.view_dialog_packet_loss);
        text.setText(String.valueOf(currentValue));
        Editable editable = text.getText();
        text.setSelection(editable.length());
        v.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = text.getText().toString();
                // Uses the same digits-only rule as the other typed dialogs. Rejected input keeps
                // the dialog open with an error instead of saving.
                if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val)) {
                    App.getInstance().prefs.edit().putInt("MEDIA_TX_DROP", Integer.parseInt(val)).apply();
                    txDropDesc.setText(val);
                    dialog.dismiss();
                } else {
                    text.setError("Invalid input");
                }
            }
        });
    }

    /**
     * Single click handler that onCreate registers for all eight setting rows and nine info icons.
     * It dispatches by view id: row ids open an editor dialog, and *_info ids show the matching
     * explanation string. An id without a case does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_opus_config_sample_rate:
                showSampleRateDialog();
                break;
            case R.id.activity_opus_config_bitrate:
                showBitrateDialog();
                break;
            case R.id.activity_opus_config_complexity:
                showComplexityDialog();
                break;
            case R.id.activity_opus_config_packet_loss:
                showPacketLossDialog();
                break;
            case R.id.activity_opus_config_initial_bitrate:
                showInitialBitrateDialog();
                break;
            case R.id.activity_opus_config_ptime:
                showPtimeDialog();
                break;
            case R.id.activity_opus_config_tx_drop:
                showTxDropDialog();
                break;
            case R.id.activity_opus_config_rx_drop:
                showRxDropDialog();
                break;
            // The info cases only pass a string resource to showInfoDialog. None of them reads or
            // writes preferences.
            case R.id.activity_opus_config_sample_rate_info:
                showInfoDialog(R.string.opus_config_sample_rate_info);
                break;
            case R.id.activity_opus_config_bitrate_info:
                showInfoDialog(R.string.opus_config_bitrate_info);
                break;
            case R.id.activity_opus_config_complexity_info:
                showInfoDialog(R.string.opus_config_complexity_info);
                break;
            case R.id.activity_opus_config_packet_loss_info:
                showInfoDialog(R.string.opus_config_packet_loss_info);
                break;
            case R.id.activity_opus_config_initial_bitrate_info:
                showInfoDialog(R.string.opus_config_initial_bitrate_info);
                break;
            case R.id.activity_opus_config_ptime_info:
                showInfoDialog(R.string.config_ptime_info);
                break;
            case R.id.activity_opus_config_vbr_info:
                showInfoDialog(R.string.opus_config_vbr_info);
                break;
            case R.id.activity_opus_config_tx_drop_info:
                showInfoDialog(R.string.media_config_tx_drop_info);
                break;
            case R.id.activity_opus_config_rx_drop_info:
                showInfoDialog(R.string.media_config_rx_drop_info);
                break;
        }
    }

    /**
     * Wires the screen in a fixed order: layout, toolbar, view lookups, initial values, VBR
     * binding, then click listeners. The view fields must be assigned before any dialog can run,
     * because the dialog callbacks write to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before every findViewById below; without it those lookups
        // return null.
        setContentView(R.layout.activity_opus_config);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar depends on the toolbar set just above. Enabling the home button
        // produces the android.R.id.home item handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sampleRateDesc = (TextView) findViewById(R.id.activity_opus_config_sample_rate_desc);
        bitrateDesc = (TextView) findViewById(R.id.activity_opus_config_bitrate_desc);
        initialBitrateDesc = (TextView) findViewById(R.id.activity_opus_config_initial_bitrate_desc);
        complexityDesc = (TextView) findViewById(R.id.activity_opus_config_complexity_desc);
        packetLossDesc = (TextView) findViewById(R.id.activity_opus_config_packet_loss_desc);
        ptimeDesc = (TextView) findViewById(R.id.activity_opus_config_ptime_desc);
        vbrCheckBox = (CheckBox) findViewById(R.id.activity_opus_config_vbr);
        txDropDesc = (TextView) findViewById(R.id.activity_opus_config_tx_drop_desc);
        rxDropDesc = (TextView) findViewById(R.id.activity_opus_config_rx_drop_desc);

        // Each default here must match the default in the matching dialog, e.g. 16000 for
        // OPUS_SAMPLE_RATE and 8000 for OPUS_INITIAL_BITRATE. Otherwise the shown value and the
        // preselected dialog row would disagree before anything is saved.
        sampleRateDesc.setText(App.getInstance().prefs.getInt("OPUS_SAMPLE_RATE", 16000) + "");
        initialBitrateDesc.setText(App.getInstance().prefs.getInt("OPUS_INITIAL_BITRATE", 8000) + "");
        complexityDesc.setText(App.getInstance().prefs.getInt("OPUS_COMPLEXITY", 10) + "");
        packetLossDesc.setText(App.getInstance().prefs.getInt("OPUS_PACKET_LOSS", 1) + "");
        ptimeDesc.setText(App.getInstance().prefs.getInt("MEDIA_PTIME", 20) + "");
        txDropDesc.setText(App.getInstance().prefs.getInt("MEDIA_TX_DROP", 0) + "");
        rxDropDesc.setText(App.getInstance().prefs.getInt("MEDIA_RX_DROP", 0) + "");

        // Bitrate is handled on its own because 500000 is shown as the R.string.max text, not as a
        // number. Any other value, including the default 48000, is shown as digits.
        int bitrate = App.getInstance().prefs.getInt("OPUS_BITRATE", 48000);
        if (bitrate == 500000) {
            bitrateDesc.setText(getResources().getString(R.string.max));
        } else {
            bitrateDesc.setText(String.valueOf(bitrate));
        }

        // The stored state is applied before the listener is attached. Setting it therefore does
        // not trigger a preference write; only later user toggles are saved.
        vbrCheckBox.setChecked(App.getInstance().prefs.getBoolean("OPUS_VBR", true));
        vbrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.getInstance().prefs.edit().putBoolean("OPUS_VBR", isChecked).apply();
            }
        });

        // Every id registered here needs a case in onClick, otherwise tapping that row does
        // nothing.
        findViewById(R.id.activity_opus_config_sample_rate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_bitrate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_complexity).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_packet_loss).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_initial_bitrate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_ptime).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_tx_drop).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_rx_drop).setOnClickListener(this);

        // Info icons share the same onClick handler. Each one maps to a string resource there.
        findViewById(R.id.activity_opus_config_sample_rate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_bitrate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_complexity_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_packet_loss_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_initial_bitrate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_ptime_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_vbr_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_tx_drop_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_rx_drop_info).setOnClickListener(this);
    }

    /**
     * Restarts the pjsua stack through pwService with true whenever this activity is destroyed,
     * whether or not any setting was changed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().pwService.restartPjsua(true);
    }

    /**
     * Handles only the Up/Home arrow enabled in onCreate: it calls finish(), which leads to the
     * onDestroy restart. All other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
