/*
 * Lets the user edit the call forwarding number and its on/off switch, starting from the
 * dashboard's current values. Saving works only while connected: it posts an enable/number event
 * followed by a status request on the EventBus, then closes. Otherwise a toast is shown and the
 * dialog stays open. Tapping the field's right-hand drawable opens a number picker activity, and
 * its result fills the field. The fragment stays on the EventBus from onCreate to onDestroy and
 * closes itself when an enhanced-services update reports call forwarding as off.
 */
package app.calls.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.dashboard.calloptionsandvoicemal.CallForwardingNumberActivity
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CallForwardingDialogFragment : DialogFragment() {

    private lateinit var numberEditText: EditText
    private lateinit var switchCompat: SwitchCompat
    private lateinit var positiveButton: TextView
    private lateinit var negativeButton: TextView

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.AlertDialog)
            .setTitle(R.string.set_call_forwarding_number)
        // Views are inflated and bound before the dialog is built, so every lateinit field is set
        // once onCreateDialog returns; onActivityResult and the listeners rely on that.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_call_forwarding, null)
        bindViews(view)
        setListeners()
        return builder.setView(view).create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the picker's request code is used; a missing or empty PHONE_NUMBER
        // extra leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_LOAD_CONTACT) {
            val number = data?.getStringExtra("PHONE_NUMBER")
            if (!TextUtils.isEmpty(number)) {
                numberEditText.setText(number.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is registered for its whole lifetime, not just while visible, so service
        // updates can still close it; the isRegistered checks make repeated register or unregister
        // calls harmless.
        registerEventBus()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    private fun bindViews(view: View) {
        numberEditText = view.findViewById<EditText>(R.id.callForwardingNumberEditText)!!
        switchCompat = view.findViewById<SwitchCompat>(R.id.callForwardingSwitch)!!
        positiveButton = view.findViewById<TextView>(R.id.positiveButton)!!
        negativeButton = view.findViewById<TextView>(R.id.negativeButton)!!
        numberEditText.setText(App.getInstance().dashboard.getCallForwardingNumber())
        switchCompat.isChecked = App.getInstance().dashboard.isCallForwardingEnabled()
        // If the stored number is empty, save and the switch start disabled and the switch is
        // unchecked. This overrides the enabled flag read just above.
        setButtonsEnabled(numberEditText.text.isNotEmpty())

        numberEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs on every edit, so clearing the field also turns the switch off, and
                // typing again re-enables it without re-checking it.
                s?.let { setButtonsEnabled(s.isNotEmpty()) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    private fun setListeners() {
        negativeButton.setOnClickListener { handleCancel(it) }
        positiveButton.setOnClickListener { handleSave(it) }
        numberEditText.setOnTouchListener { view, event -> onNumberTouch(view, event) }
    }

    private fun handleCancel(view: View) {
        dismiss()
    }

    private fun handleSave(view: View) {
        if (App.getInstance().connectionStatus.isConnected()) {
            // The set request is posted before the status request. The dialog closes without
            // waiting for a reply to either.
            EventBus.getDefault().post(
                PwEvents.SetCallForwardingEnabled(
                    switchCompat.isChecked,
                    numberEditText.text.toString()
                )
            )
            EventBus.getDefault().post(PwEvents.GetCallForwardingStatus())
            dismiss()
        } else {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
        }
    }

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    // A tap on the right compound drawable opens the number picker
    private fun onNumberTouch(view: View, event: MotionEvent): Boolean {
        // compoundDrawables is ordered left, top, right, bottom, so index 2 is the right drawable.
        // Only a finger lift whose rawX is at least the field's right edge minus that drawable's
        // width minus 40 counts as a tap on it.
        if (event.action == MotionEvent.ACTION_UP && event.rawX >= (numberEditText.right - numberEditText.compoundDrawables[DRAWABLE_RIGHT].bounds.width() - 40)) {
            if (App.getInstance().connectionStatus.isConnected()) {
                Logger.log(TAG, "openCallForwardNumbers clicked")
                val phonesList = Intent(context, CallForwardingNumberActivity::class.java)
                startActivityForResult(phonesList, REQUEST_CODE_LOAD_CONTACT)
            } else {
                Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
            }
            // Returning true consumes the touch, so the field ignores that tap. Other touches
            // return false and reach the EditText as usual.
            return true
        }
        return false
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        positiveButton.isEnabled = enabled
        switchCompat.isEnabled = enabled
        // Disabling also unchecks the switch, while enabling leaves the checked state as it was.
        if (!enabled) {
            switchCompat.isChecked = enabled
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnhancedServicesUpdated(event: PwEvents.EnhancedServicesUpdated) {
        Logger.log("CallOptionsRepo", "onEnhancedServicesUpdated")
        if (!PbxwareConfig.getInstance(context).isEnhancedServiceEnabled("call_forward")) {
            // dismissAllowingStateLoss avoids an exception if the event arrives after the
            // fragment's state has been saved.
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "CallForwardingDialogFra"
        /**
         * The code matched in onActivityResult for the picker started from onNumberTouch.
         */
        const val REQUEST_CODE_LOAD_CONTACT = 200
        const val DRAWABLE_RIGHT = 2
    }
}
