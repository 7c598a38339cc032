package com.zenvavan.glocomgo.ui.settings.countryphonecallback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.settings.PhoneNumber
import com.snetconnect.mobile6.R
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Adds one of the user's own numbers to the callback numbers. The typed number is checked against
 * the stored ones, then the whole list, with the new number last, goes to the server
 * (SetPhoneNumbers); the screen closes when the server answers with the changed list.
 */
class AddPhoneNumberActivity : AppCompatActivity() {

    private lateinit var labelInput: EditText
    private lateinit var numberInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_number)
        setTitle(R.string.add_phone_number)

        labelInput = findViewById(R.id.dialog_edit_number_label)
        numberInput = findViewById(R.id.dialog_edit_number_number)
        // The seed is the SIM's country code or a number known before; the user completes it.
        numberInput.setText(intent.getStringExtra(EXTRA_COUNTRY_CODE).orEmpty())
        numberInput.setSelection(numberInput.length())

        findViewById<View>(R.id.dialog_edit_number_ok).setOnClickListener { submit() }
        findViewById<View>(R.id.dialog_edit_number_cancel).setOnClickListener { finish() }
    }

    private fun submit() {
        val label = labelInput.text.toString().trim()
        val number = numberInput.text.toString().trim()
        if (label.isEmpty()) {
            labelInput.error = getString(R.string.label_field_neccessary)
            return
        }
        if (number.isEmpty()) {
            numberInput.error = getString(R.string.label_field_neccessary)
            return
        }
        if (!App.getInstance().connectionStatus.isConnected()) {
            Toast.makeText(this, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
            return
        }

        App.getInstance().executors.diskIO().execute {
            val numbers = ArrayList(App.roomDb.callbackPhoneNumberDao.all)
            val added = PhoneNumber(number, label).buildContact(applicationContext)
            if (numbers.any { it.phoneNumber == added.phoneNumber }) {
                App.getInstance().executors.mainThread().execute {
                    numberInput.error = getString(R.string.could_not_update_number_present)
                }
                return@execute
            }
            numbers.add(added)
            EventBus.getDefault().post(PwEvents.SetPhoneNumbers(numbers))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PwEvents.CallbackPhonesChangedEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PwEvents.SetPhoneNumbersResponse) {
        // A refused list keeps the screen open with the server's message.
        if (!event.success && !event.message.isNullOrEmpty()) {
            Toast.makeText(this, event.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    companion object {
        private const val EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE"

        @JvmStatic
        fun newIntentWithCountryCode(context: Context, countryCode: String?): Intent =
            Intent(context, AddPhoneNumberActivity::class.java).putExtra(EXTRA_COUNTRY_CODE, countryCode)
    }
}
