package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.App

import app.chat.PhoneNumber
import util.ShareUtils

/**
 * On completion, deletes the contact entry and its SMS messages in the background and then
 * finishes the activity on the main thread.
 */
class ShareCompleteCallback(
    private val phone: PhoneNumber,
    private val activity: SmsActivity,
) : ShareUtils.Callback {

    override fun onComplete() {
        // Database deletes run on the background executor, never the main thread.
        App.getInstance().executors.background.execute { saveAndFinish(phone, activity) }
    }

    /**
     * Cancel and error leave the data and the activity untouched.
     */
    override fun onCancel() {}

    override fun onError() {}

    private fun saveAndFinish(phone: PhoneNumber, activity: SmsActivity) {
        App.roomDb.contacts().delete(phone.userId)
        App.roomDb.smsMessageDao().deleteOld(phone.number)
        // The activity finishes only after both deletes return.
        App.getInstance().executors.main.execute { finishActivity(activity) }
    }

    private fun finishActivity(activity: SmsActivity) {
        activity.finish()
    }
}
