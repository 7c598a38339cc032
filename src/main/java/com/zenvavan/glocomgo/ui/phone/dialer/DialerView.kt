package com.zenvavan.glocomgo.ui.phone.dialer

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.DialerViewBinding
import com.snetconnect.mobile6.R
import keytone.KeyToneListener

/**
 * Dial pad view that owns the dialed-number field. Digits reach the field as key events, and each
 * text change is reported through DialerCallback.
 */
class DialerView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Used only by setCallButtonState to choose the call button's icon.
     */
    enum class CallButtonState {
        CONNECTED,
        DISCONNECTED,
        CALLBACK
    }

    private var callback: DialerCallback? = null
    private var keyTones: KeyToneListener? = null
    private var optionsEnabled = false

    private lateinit var binding: DialerViewBinding

    /**
     * Read from the text field on each access, so it always matches what is shown.
     */
    val dialedNumber: String get() = binding.dialedNumberTextView.text.toString()

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = DialerViewBinding.inflate(layoutInflater, this, true)
        setupTextWatcher()
        // Initial option visibility comes from whatever text the layout starts with.
        setDialedNumberOptionsVisibility(binding.dialedNumberTextView.text.isNotEmpty())
        setupKeypadListeners()
        setupCallButtonListeners()

        binding.callButton.setOnClickListener(::onCallClick)
        binding.callButton.setOnLongClickListener(::onCallLongClick)
        // The add-to-contacts button reports onOptionsClicked and the send SMS button reports
        // onMenuClicked.
        binding.addToContactsButton.setOnClickListener(::onOptionsClick)
        binding.sendSmsButton.setOnClickListener(::onMenuClick)
        binding.dialedNumberTextView.addTextChangedListener(ClearVisibilityWatcher())
    }

    /**
     * Sets up text watcher to provide callback with changes when user types the phone number.
     */
    private fun setupTextWatcher() {
        // The on-screen keypad supplies all input, so focusing the field does not open the soft
        // keyboard.
        binding.dialedNumberTextView.showSoftInputOnFocus = false
        binding.dialedNumberTextView.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    setDialedNumberOptionsVisibility(
                        binding.dialedNumberTextView.text.isNotEmpty()
                    )
                    // Fires for every change, including programmatic ones from clearDialedNumber
                    // and setDialedNumber.
                    callback?.onNumberChanged(binding.dialedNumberTextView.text.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }
        )
    }

    /**
     * Invoked when user clicks on dialed number's options.
     */
    private fun onOptionsClick(view: View) = notifyOptionsClicked()

    /**
     * Invoked when user clicks on call button.
     */
    private fun onCallClick(view: View) = notifyCallClicked()

    /**
     * Invoked when user long clicks on call button.
     */
    private fun onCallLongClick(view: View): Boolean = notifyCallLongClicked()

    /**
     * Invoked when user clicks on menu.
     */
    private fun onMenuClick(view: View) = notifyMenuClicked()

    /**
     * Sets up the click and long click listeners of the delete view.
     */
    private fun setupCallButtonListeners() {
        binding.backspaceView.setOnClickListener(::onClearClick)
        binding.backspaceView.setOnLongClickListener(::onClearLongClick)
    }

    /**
     * Invoked when the user clicks the delete view.
     */
    private fun onClearClick(v: View) = deleteLastDigit()

    /**
     * Invoked when the user long clicks the delete view.
     */
    private fun onClearLongClick(v: View): Boolean {
        clearDialedNumber()
        return true
    }

    /**
     * Sets up all listeners for keypad textviews on the dialer.
     */
    private fun setupKeypadListeners() {
        // Handler names carry the Android key code values, not the digits. For example, KEYCODE_1
        // is 8 and KEYCODE_0 is 7, so onKeyCode8Click types "1" and onKeyCode7Click types "0".
        binding.numberOneView.setOnClickListener(::onKeyCode8Click)
        binding.numberTwoView.setOnClickListener(::onKeyCode9Click)
        binding.numberThreeView.setOnClickListener(::onKeyCode10Click)
        binding.numberFourView.setOnClickListener(::onKeyCode11Click)
        binding.numberFiveView.setOnClickListener(::onKeyCode12Click)
        binding.numberSixView.setOnClickListener(::onKeyCode13Click)
        binding.numberSevenView.setOnClickListener(::onKeyCode14Click)
        binding.numberEightView.setOnClickListener(::onKeyCode15Click)
        binding.numberNineView.setOnClickListener(::onKeyCode16Click)
        binding.numberStarView.setOnClickListener(::onKeyCode17Click)
        binding.numberZeroView.setOnClickListener(::onKeyCode7Click)
        binding.numberPoundView.setOnClickListener(::onKeyCode18Click)

        // Only 0 and 1 have long-press actions. Their handlers return true, so the short click
        // does not also fire and no digit is typed.
        binding.numberZeroView.setOnLongClickListener(::onKeyCode7LongClick)
        binding.numberOneView.setOnLongClickListener(::onKeyCode8LongClick)
    }

    /**
     * Invoked when key 1 is clicked.
     */
    private fun onKeyCode8Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_1)

    /**
     * Invoked when key 1 is long clicked.
     */
    private fun onKeyCode8LongClick(view: View): Boolean = handleKeyCode(KeyEvent.KEYCODE_1)

    /**
     * Invoked when key 2 is clicked.
     */
    private fun onKeyCode9Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_2)

    /**
     * Invoked when key 3 is clicked.
     */
    private fun onKeyCode10Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_3)

    /**
     * Invoked when key 4 is clicked.
     */
    private fun onKeyCode11Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_4)

    /**
     * Invoked when key 5 is clicked.
     */
    private fun onKeyCode12Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_5)

    /**
     * Invoked when key 6 is clicked.
     */
    private fun onKeyCode13Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_6)

    /**
     * Invoked when key 7 is clicked.
     */
    private fun onKeyCode14Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_7)

    /**
     * Invoked when key 8 is clicked.
     */
    private fun onKeyCode15Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_8)

    /**
     * Invoked when key 9 is clicked.
     */
    private fun onKeyCode16Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_9)

    /**
     * Invoked when key * is clicked.
     */
    private fun onKeyCode17Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_STAR)

    /**
     * Invoked when key 0 is clicked.
     */
    private fun onKeyCode7Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_0)

    /**
     * Invoked when key # is clicked.
     */
    private fun onKeyCode18Click(view: View) = sendKeyEvent(KeyEvent.KEYCODE_POUND)

    /**
     * Invoked when key 0 is long clicked.
     */
    private fun onKeyCode7LongClick(view: View): Boolean = handleKeyCode(KeyEvent.KEYCODE_0)

    /**
     * Deletes the last digit in currently dialed phone number.
     */
    private fun deleteLastDigit() {
        // KEYCODE_DEL edits the field like a hardware backspace. Nothing changes when the field is
        // empty.
        binding.dialedNumberTextView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        setDialedNumberOptionsVisibility(binding.dialedNumberTextView.text.isNotEmpty())
    }

    /**
     * Clears the currently dialed phone number.
     */
    private fun clearDialedNumber() {
        // The watchers run, so the callback receives an empty number.
        binding.dialedNumberTextView.setText("")
        setDialedNumberOptionsVisibility(binding.dialedNumberTextView.text.isNotEmpty())
    }

    /**
     * Calls callback that call button has been long clicked.
     */
    private fun notifyCallLongClicked(): Boolean {
        // Returns true even without a callback, so a long press never also counts as a click.
        callback?.onCallLongClicked()
        return true
    }

    /**
     * Calls callback that call button has been clicked.
     */
    private fun notifyCallClicked() = callback?.onCallClicked() ?: Unit

    /**
     * Dispatches a key event to the input view of the dialed number.
     *
     * @param code the code of the key that will be dispatched
     */
    private fun sendKeyEvent(code: Int) {
        // The tone plays before the text changes.
        keyTones?.onKeyTone(code)
        // Only ACTION_DOWN is sent, and that is enough for the field to insert the character.
        binding.dialedNumberTextView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    }

    /**
     * Handles long clicks on keys 0 and 1.
     */
    private fun handleKeyCode(code: Int): Boolean {
        return when (code) {
            KeyEvent.KEYCODE_0 -> {
                // Allow the user to enter "+"
                binding.dialedNumberTextView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
                true
            }
            KeyEvent.KEYCODE_1 -> {
                // The view inserts nothing here; the callback decides what a long press on 1 does.
                callback?.onSpecialKey()
                true
            }
            else -> false
        }
    }

    /**
     * Calls callback that menu button has been clicked.
     */
    private fun notifyMenuClicked() = callback?.onMenuClicked()

    /**
     * Calls callback that options button has been clicked.
     */
    private fun notifyOptionsClicked() = callback?.onOptionsClicked()

    /**
     * Sets the visibility of dialed number options.
     *
     * @param visible true if visible otherwise false
     */
    private fun setDialedNumberOptionsVisibility(visible: Boolean) {
        // INVISIBLE keeps each button's layout space. The SMS button needs both a non-empty number
        // and optionsEnabled.
        binding.addToContactsButton.visibility = if (visible) VISIBLE else INVISIBLE
        binding.sendSmsButton.visibility = if (visible && optionsEnabled) VISIBLE else INVISIBLE
    }

    /**
     * Sets the visibility of number options.
     *
     * @param visible whether number options should be visible
     */
    fun setNumberOptionsVisible(visible: Boolean) {
        // This only affects the add-to-contacts button and is not stored. The next text change
        // resets that button from the text alone.
        if (visible && dialedNumber.isNotEmpty()) {
            binding.addToContactsButton.visibility = VISIBLE
        } else {
            binding.addToContactsButton.visibility = INVISIBLE
        }
    }

    /**
     * Sets whether the send button may be shown and updates its visibility.
     */
    fun setOptionsEnabled(enabled: Boolean) {
        // Stored so later text changes keep hiding the SMS button while disabled.
        optionsEnabled = enabled
        // Perform default set option visibility logic (if there are numbers, then show button).
        if (enabled && dialedNumber.isNotEmpty()) {
            binding.sendSmsButton.visibility = VISIBLE
        } else {
            binding.sendSmsButton.visibility = INVISIBLE
        }
    }

    /**
     * Sets the call button state.
     *
     * @param state the state of the button
     */
    fun setCallButtonState(state: CallButtonState) {
        when (state) {
            CallButtonState.CONNECTED -> binding.callButton.setImageResource(R.drawable.ic_dialer_call)
            CallButtonState.DISCONNECTED -> binding.callButton.setImageResource(R.drawable.ic_dialer_call_disabled)
            CallButtonState.CALLBACK -> binding.callButton.setImageResource(R.drawable.ic_dialer_call_warning)
        }
    }

    /**
     * Sets the callback to be called when changes happen in the [DialerView].
     *
     * @param callback the [DialerCallback]
     */
    fun setCallback(callback: DialerCallback) {
        // Replaces any earlier callback. Until this is called, clicks and text changes are not
        // reported.
        this.callback = callback
    }

    /**
     * Sets the number for the [DialerView].
     *
     * @param dialedNumber the phone number that we want to show in the dialer
     */
    fun setDialedNumber(dialedNumber: String) {
        // Clearing first replaces the whole text. The callback therefore sees an empty number
        // before it sees the new one.
        binding.dialedNumberTextView.setText("")
        binding.dialedNumberTextView.append(dialedNumber)
    }

    /**
     * Passing null turns off key tones.
     */
    fun setKeyTones(keyTones: KeyToneListener?) {
        this.keyTones = keyTones
    }

    /**
     * Interface used to get callbacks from the DialerView.
     */
    interface DialerCallback {
        /**
         * Invoked when key 1 is long clicked.
         */
        fun onSpecialKey()

        /**
         * Invoked when the number in [DialerView] changes.
         */
        fun onNumberChanged(number: String)

        /**
         * Invoked when the menu button is clicked.
         */
        fun onMenuClicked()

        /**
         * Invoked when the call button is long clicked.
         */
        fun onCallLongClicked()

        /**
         * Invoked when the call button is clicked.
         */
        fun onCallClicked()

        /**
         * Invoked when the options are clicked.
         */
        fun onOptionsClicked()
    }

    private inner class ClearVisibilityWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // s is the full text after the change. When it is empty, both backspace views are GONE
            // rather than INVISIBLE, so they release their layout space.
            if (s.isNullOrEmpty()) {
                binding.backspaceView.visibility = GONE
                binding.backspaceButton.visibility = GONE
            } else {
                binding.backspaceView.visibility = VISIBLE
                binding.backspaceButton.visibility = VISIBLE
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
}
