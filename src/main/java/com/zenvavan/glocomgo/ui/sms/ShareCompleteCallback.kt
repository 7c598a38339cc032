package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.App

import app.chat.PhoneNumber
import util.ConfirmationDialog

/**
 * On completion, deletes the contact entry and its SMS messages in the background and then
 * finishes the activity on the main thread.
 */
class ShareCompleteCallback(
    private val phone: PhoneNumber,
    private val activity: SmsActivity,
) : ConfirmationDialog.Callback {

    override fun onConfirm() {
        // Database deletes run on the background executor, never the main thread.
        App.getInstance().executors.background().execute { saveAndFinish(phone, activity) }
    }

    /**
     * Cancel and error leave the data and the activity untouched.
     */
    override fun onCancel() {}

    override fun onDismiss() {}

    private fun saveAndFinish(phone: PhoneNumber, activity: SmsActivity) {
        App.roomDb.meetingDao.deleteConversation(phone.userId)
        App.roomDb.logDao.deleteByNumber(phone.number)
        // The activity finishes only after both deletes return.
        App.getInstance().executors.mainThread().execute { finishActivity(activity) }
    }

    private fun finishActivity(activity: SmsActivity) {
        activity.finish()
    }
}
