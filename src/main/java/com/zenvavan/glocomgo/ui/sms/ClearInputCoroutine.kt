package com.zenvavan.glocomgo.ui.sms

/**
 * Clears the text input of the SMS activity.
 */
fun ClearInputCoroutine(activity: SmsActivity) {
    // This clears the existing Editable in place.
    SmsActivity.getBinding(activity).editText.text.clear()
}
