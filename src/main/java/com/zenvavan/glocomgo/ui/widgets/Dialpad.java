/*
 * Phone keypad with a number field: twelve key views carry a tone index and key code, and a tap
 * plays a tone, inserts the key's character at the cursor and reports it. The call button dials
 * the field or, when empty, recalls the last dialed number from preferences. A text watcher looks
 * up a matching contact in the background and relabels the add-number view on the main thread. The
 * field's focusable flag is shared state: it is cleared after dialing, deleting all or emptying,
 * which sends new characters to the end, and a touch sets it again.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StyleableAttributes;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import app.util.Logger;

import app.bluetooth.audio.TonePlayer;
import app.calls.CallbackDialogs;
import app.contacts4.ContactInfo;

import me.grantland.widget.AutofitHelper;

public class Dialpad extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = Dialpad.class.getSimpleName();

	/**
	 * Tone length passed to TonePlayer.playTone; it is static, so every dialpad shares it.
	 */
	private static int toneDuration = 100;

	private TonePlayer toneGenerator = new TonePlayer(8, 70);

	/**
	 * Checked on each key tap; when false the character is still inserted but no tone plays.
	 */
	private boolean tonesEnabled = true;

	private View callButton;
	private ImageView delButton;
	private EditText numberField;
	private TextView addNumberView;
	private TextView sendSmsView;
	private SharedPreferences preferences;
	/**
	 * Read from attributes: compact picks the layout, and the other two decide whether the
	 * add-number and send-SMS views may appear.
	 */
	boolean compact;
	boolean showAddNumber = false;
	boolean showSendSms = false;
	private DialpadListener listener;
	View view1;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContent(attrs);
	}

	/**
	 * Replaces the current selection with c and puts the cursor after it. Example: '123' with the
	 * cursor at 1 and c '9' gives '1923' with the cursor at 2. A non-focusable field or a missing
	 * selection appends instead, which keeps input at the end after the field was cleared.
	 */
	private void insertAtCursor(String c) {
		int start =numberField.getSelectionStart();
		int end =numberField.getSelectionEnd();

		if (start < 0 || !numberField.isFocusable()) {
			numberField.append(c);
		}
		else {
			String num =numberField.getText().toString();
			StringBuilder sb =new StringBuilder(num);
			String newStr =sb.substring(0, start) + c + sb.substring(end, sb.length());
			numberField.setText(newStr);
			numberField.setSelection(start+1);
		}

	}

	/**
	 * Confirm action of the long-press dialog; it dials with ttyCall true.
	 */
	private void onCallLongClickConfirmed(DialogInterface dialog, int which) {
		dial(true);
	}

	private void onAddNumberClick(View v) {
		String number = numberField.getText().toString();

		if (listener != null) {
			listener.onAddNumber(number);
		}
	}

	private void onSendSmsClick(View v) {
		String number = numberField.getText().toString();

		if (listener != null) {
			listener.onSendSms(number);
		}
	}

	/**
	 * An empty field recalls the last dialed number instead of calling, so a second press dials
	 * it. A call is placed only when a listener is set: the number is saved, and the field is
	 * cleared and made non-focusable before onCall runs.
	 */
	private void dial(boolean ttyCall) {
		String number = numberField.getText().toString();

		if (number.isEmpty()) {
			numberField.setText(preferences.getString("LAST_DIALED_NUMBER", ""));
		}
		else {
			if (listener != null) {
				preferences.edit().putString("LAST_DIALED_NUMBER", number).apply();
				numberField.setText("");
				numberField.setFocusable(false);
				listener.onCall(number, ttyCall);
			}
		}
	}

	private void setContent(AttributeSet attrs) {
		// Without attributes the field defaults keep all three flags false.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.DIALPAD, 0, 0);
			compact = a.getBoolean(0, false);
			showAddNumber = a.getBoolean(1, false);
			showSendSms = a.getBoolean(2, false);
			a.recycle();
		}
				
		removeAllViews();
		
		// Private preferences file that holds the last dialed number for dial.
		preferences = getContext().getSharedPreferences("Dialpad", Context.MODE_PRIVATE);

		ViewGroup.LayoutParams params =new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// compact picks the smaller layout; the call, add-number and send-SMS views are treated as
		// optional below.
		View v = LayoutInflater.from(getContext()).inflate(
				compact ? R.layout.view_dialpad_compact : R.layout.view_dialpad, this, true);

		callButton = findViewById(R.id.view_dialpad_call);
		numberField = (EditText) findViewById(R.id.view_dialpad_number);
		addNumberView = findViewById(R.id.addNumberTextView);
		sendSmsView = findViewById(R.id.sendSMSTextView);

		delButton = (ImageView) findViewById(R.id.view_dialpad_del);

		numberField.setText("");

		// Keeps the soft keyboard hidden on focus because the keypad supplies the input; guarded
		// for API 21 and later.
		if (Build.VERSION.SDK_INT >= 21) {
			numberField.setShowSoftInputOnFocus(false);
		}
		// A touch makes the field focusable in touch mode, which also makes it focusable, so
		// insertAtCursor and deleteDigit use the selection again. Returning false lets the
		// EditText still handle the touch.
		numberField.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (Build.VERSION.SDK_INT >= 21) {
					numberField.setFocusableInTouchMode(true);
				}
				return false;
			}
		});

		delButton.setVisibility(View.INVISIBLE);

		findViewById(R.id.dialpad);

        // Lets the field shrink its text so long numbers fit.
        AutofitHelper.create(numberField);
		
		view1 = v.findViewById(R.id.dialer_1);
		View view2 = v.findViewById(R.id.dialer_2);
		View v3 = v.findViewById(R.id.dialer_3);
		View v4 = v.findViewById(R.id.dialer_4);
		View v5 = v.findViewById(R.id.dialer_5);
		View v6 = v.findViewById(R.id.dialer_6);
		View v7 = v.findViewById(R.id.dialer_7);
		View v8 = v.findViewById(R.id.dialer_8);
		View v9 = v.findViewById(R.id.dialer_9);
		View v10 = v.findViewById(R.id.dialer_star);
		View v0 = v.findViewById(R.id.dialer_0);
		View v11 = v.findViewById(R.id.dialer_pound);
		
		// Each tag is {tone index, key code}: onClick plays the first and maps the second to a
		// character. Star and pound use tone indexes 10 and 11.
		view1.setTag(new int[] { 1, KeyEvent.KEYCODE_1 });
		view2.setTag(new int[] { 2, KeyEvent.KEYCODE_2 });
		v3.setTag(new int[] { 3, KeyEvent.KEYCODE_3 });
		v4.setTag(new int[] { 4, KeyEvent.KEYCODE_4 });
		v5.setTag(new int[] { 5, KeyEvent.KEYCODE_5 });
		v6.setTag(new int[] { 6, KeyEvent.KEYCODE_6 });
		v7.setTag(new int[] { 7, KeyEvent.KEYCODE_7 });
		v8.setTag(new int[] { 8, KeyEvent.KEYCODE_8 });
		v9.setTag(new int[] { 9, KeyEvent.KEYCODE_9 });
		v10.setTag(new int[] { 10, KeyEvent.KEYCODE_STAR });
		v0.setTag(new int[] { 0, KeyEvent.KEYCODE_0 });
		v11.setTag(new int[] { 11, KeyEvent.KEYCODE_POUND });
		
		view1.setOnClickListener(this);
		view2.setOnClickListener(this);
		v3.setOnClickListener(this);
		v4.setOnClickListener(this);
		v5.setOnClickListener(this);
		v6.setOnClickListener(this);
		v7.setOnClickListener(this);
		v8.setOnClickListener(this);
		v9.setOnClickListener(this);
		v10.setOnClickListener(this);
		v0.setOnClickListener(this);
		v11.setOnClickListener(this);
		
		if (callButton != null) {
			callButton.setOnClickListener(this);
			// A long press on the call button goes to onCallLongClick rather than the shared
			// onLongClick.
			callButton.setOnLongClickListener(this::onCallLongClick);
		}
		if (addNumberView != null)
			addNumberView.setOnClickListener(this::onAddNumberClick);
		if (sendSmsView != null) {

			// With no SMS number on the profile, the SMS action is hidden and the add-number label
			// is centred on its own.
			if(App.getInstance().profile.getFiledSmsNumber().isEmpty()){
				sendSmsView.setVisibility(GONE);
				addNumberView.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			sendSmsView.setOnClickListener(this::onSendSmsClick);
		}

		// These flags override the visibility set above; afterTextChanged applies the same rules
		// again on each edit.
		if (!showAddNumber && addNumberView != null)
			addNumberView.setVisibility(GONE);
		if (!showSendSms && sendSmsView != null)
			sendSmsView.setVisibility(GONE);



		delButton.setOnClickListener(this);
		
		// Apart from the call button, only keys 1 and 0 and the delete button react to long
		// presses; see onLongClick.
		view1.setOnLongClickListener(this);
		v0.setOnLongClickListener(this);
		delButton.setOnLongClickListener(this);
		
		numberField.addTextChangedListener(new TextWatcher() {

			// A matching contact shows its name in the accent colour and disables the view; no
			// match restores the add-number label and enables it again.
			private void updateContactView(ContactInfo ci) {
				if(ci != null) {
					int colorAccent = ContextCompat.getColor(getContext(), R.color.primaryColor);
					addNumberView.setText(ci.getName());
					addNumberView.setTextColor(colorAccent);
					addNumberView.setEnabled(false);
				} else {
					addNumberView.setText(R.string.add_number);

					addNumberView.setTextColor(getResources().getColorStateList(R.color.selector_text_button));
					addNumberView.setEnabled(true);
				}
			}

			private void lookupContactInBackground(String text) {
				final ContactInfo ci = AppUtils.getContactInfo(text);
				// The lookup runs off the main thread, and its result is posted back because views
				// may only be changed on the main thread.
				App.getInstance().getExecutors().mainThread().execute(() -> updateContactView(ci));
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.debug(TAG, "onTextChanged: " + s);
				String text = s.toString();
				// An empty field starts no lookup; afterTextChanged hides the add-number view in
				// that case.
				if(text.isEmpty()) {
					return;
				}

				App.getInstance().getExecutors().background().execute(() -> lookupContactInBackground(text));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				delButton.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
				// The add-number and SMS views show only for a non-empty number with their flags
				// set, and SMS also needs a profile SMS number.
				if (!(s.length() == 0) && showAddNumber ) {
					addNumberView.setVisibility(VISIBLE);
				} else {
					addNumberView.setVisibility(View.GONE);
				}
				if (!(s.length() == 0) && showSendSms && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
					sendSmsView.setVisibility(VISIBLE);
				} else {
					sendSmsView.setVisibility(View.GONE);
				}
				// Emptying the field makes it non-focusable, so the next key press appends instead
				// of using an old cursor.
				if (s.length() == 0) {
					numberField.setFocusable(false);
				}
			}
		});
	}

	public String getNumber(){
		return numberField.getText().toString();
	}

	/**
	 * Removes the character before the cursor, or the selected range. Example: '12345' with the
	 * cursor at 3 gives '1245' with the cursor at 2, and a selection from 1 to 3 gives '145' with
	 * the cursor at 1. An empty field, no selection or a cursor at 0 does nothing.
	 */
	void deleteDigit(){
		String inputNumber = numberField.getText().toString();

		if (inputNumber.isEmpty())
			return;

		int startSelection = numberField.getSelectionStart();
		int endSelection = numberField.getSelectionEnd();

		// position cursor at the end of text when the field is not focusable
		if (!numberField.isFocusable()) {
			startSelection = numberField.length();
			endSelection = startSelection;
		}

		if (startSelection == -1 || (startSelection == endSelection && startSelection == 0))
			return;

		if (startSelection == endSelection) {
			numberField.setText((inputNumber.substring(0, startSelection - 1)) + (inputNumber.substring(startSelection, inputNumber.length())));
			numberField.setSelection(startSelection - 1);
		}
		else {
			numberField.setText((inputNumber.substring(0, startSelection)) + (inputNumber.substring(endSelection, inputNumber.length())));
			numberField.setSelection(startSelection);
		}
	}

	public boolean onCallLongClick(View v) {
		final String number = numberField.getText().toString();
		// An empty number returns false, leaving the press unconsumed.
		if (number.isEmpty())
			return false;
		Context context = getContext();
		if (context == null)
			return true;
		AlertDialog.Builder builder = CallbackDialogs.INSTANCE.createCallbackDialog(context, number, "");

		// The confirm button, which dials, is added only when the profile has a phone number.
		if (!App.getInstance().profile.getPhoneNumber().isEmpty())
			builder.setPositiveButton(R.string.confirm, this::onCallLongClickConfirmed);

		builder.show();

		return true;
	}

	public void playTone(int digit) {
		toneGenerator.playTone(digit, toneDuration);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_dialpad_del) {
			deleteDigit();
			return;
		}
		
		if (v.getId() == R.id.view_dialpad_call) {
			dial(false);
			return;
		}
		
		// Any other clicked view must carry the key tag set in setContent.
		int[] extras = (int[]) v.getTag();
		if (tonesEnabled)
			playTone(extras[0]);
		
		// Without a listener a key only plays its tone, and nothing is inserted into the field.
		if (listener != null) {
			String digit = "";
			switch (extras[1]) {
			case KeyEvent.KEYCODE_0:
				digit = "0";
				break;
			case KeyEvent.KEYCODE_1:
				digit = "1";
				break;
			case KeyEvent.KEYCODE_2:
				digit = "2";
				break;
			case KeyEvent.KEYCODE_3:
				digit = "3";
				break;
			case KeyEvent.KEYCODE_4:
				digit = "4";
				break;
			case KeyEvent.KEYCODE_5:
				digit = "5";
				break;
			case KeyEvent.KEYCODE_6:
				digit = "6";
				break;
			case KeyEvent.KEYCODE_7:
				digit = "7";
				break;
			case KeyEvent.KEYCODE_8:
				digit = "8";
				break;
			case KeyEvent.KEYCODE_9:
				digit = "9";
				break;
			case KeyEvent.KEYCODE_POUND:
				digit = "#";
				break;
			case KeyEvent.KEYCODE_STAR:
				digit = "*";
				break;
			// An unknown key code leaves the digit empty, so an empty string is inserted and
			// reported.
			default:
				break;
			}	
			insertAtCursor(digit);
			listener.onDigitPressed(digit);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.view_dialpad_del) {
			numberField.setText("");
			numberField.setFocusable(false);
			return true;
		}
		
		int[] extras = (int[]) view.getTag();
		
		// Without a listener the press is still consumed but does nothing.
		if (listener == null)
			return true;
		
		if (extras[1] == KeyEvent.KEYCODE_1)
		{
			listener.onVoicemailRequested();
		}
		else if (extras[1] == KeyEvent.KEYCODE_0)
		{
			insertAtCursor("+");
		}
		
		return true;
	}

	public void setCallButtonShown(boolean shown) {
		// The wrapper is looked up on each call and must exist in the inflated layout.
		View wrapper = findViewById(R.id.view_dialpad_call_wrapper);
		wrapper.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setConnectionState(int connectionState) {

        if (callButton == null) return;

		// 0 gives green, 2 gives yellow, and 1 or any other value gives grey.
		switch (connectionState){
			case 0:
				callButton.setBackgroundResource(R.drawable.green_button);
				break;
			case 1:
				callButton.setBackgroundResource(R.drawable.grey_button);
				break;
			case 2:
				callButton.setBackgroundResource(R.drawable.yellow_button);
				break;
			default:
				callButton.setBackgroundResource(R.drawable.grey_button);
				break;
		}
	}
	
	public void setDelButtonIcon(int iconRes) {
		delButton.setImageResource(iconRes);
	}
	
	public void setDialpadListener(DialpadListener listener) {
		this.listener = listener;
	}
	
	public void setNumberTextColor(int color) {
		numberField.setTextColor(color);
	}
	
	public void setTonesEnabled(boolean enabled) {
		tonesEnabled = enabled;
	}
	
	public interface DialpadListener {
		/**
		 * ttyCall is false from a plain tap on the call button and true from the confirm button of
		 * the long-press dialog.
		 */
		void onCall(String number, boolean ttyCall);
		/**
		 * Receives the single character just tapped, not the whole number; the '+' from a long
		 * press on 0 is not reported here.
		 */
		void onDigitPressed(String number);
		void onVoicemailRequested();
		/**
		 * onAddNumber and onSendSms receive the field's whole text at the time of the tap.
		 */
		void onAddNumber(String number);
		void onSendSms(String number);
	}
}
