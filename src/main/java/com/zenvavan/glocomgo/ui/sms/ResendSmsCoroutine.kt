package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents

import app.sms.SmsMessageWithSlide

import org.greenrobot.eventbus.EventBus

/**
 * Re-sends an SMS whose [SmsMessageWithSlide.status] is 4: updates the stored message with
 * the current time, then posts a SendSms event.
 */
fun ResendSmsCoroutine(smsWithSlide: SmsMessageWithSlide) {
    // Any status other than 4 returns without touching the database or posting an event.
    if (smsWithSlide.status != 4) return

    val now = System.currentTimeMillis()
    App.roomDb.logDao.updateTimestamp(smsWithSlide.smsId, now)

    // The event is posted only after the stored message is updated.
    val sendEvent = PwEvents.SendSms(smsWithSlide.toSmsMessage())
    EventBus.getDefault().post(sendEvent)
}
