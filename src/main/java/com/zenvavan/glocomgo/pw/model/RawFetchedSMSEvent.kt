/*
 * Decodes one fetched event: the data string is read once as a generic JSON object to find its
 * event type, then read again into the matching SMS event class and stored in event for the caller
 * to process.
 */
package com.zenvavan.glocomgo.pw.model

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.SmsDeliveredEvent
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent
import com.zenvavan.glocomgo.pw.events.SmsSentEvent
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class RawFetchedSMSEvent(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("data") val rawEvent: String? = null
) {
    var event: BaseSMSEvent? = null

    /**
     * With null data, event keeps any earlier value; an unknown type sets event to null, so the
     * result is false; malformed JSON makes Gson throw to the caller.
     */
    fun parseEvent(): Boolean {
        rawEvent?.let {
            val jsonObject = App.getInstance().gson.fromJson(it, JsonObject::class.java)
            event = when (jsonObject.get("event")?.asString) {
                "event_sms_failed" -> App.getInstance().gson.fromJson(it, SmsFailedEvent::class.java)
                "event_sms_received" -> App.getInstance().gson.fromJson(it, SmsReceivedEvent::class.java)
                "event_sms_sent" -> App.getInstance().gson.fromJson(it, SmsSentEvent::class.java)
                "event_sms_delivered" -> App.getInstance().gson.fromJson(it, SmsDeliveredEvent::class.java)
                else -> null
            }
        }
        return event?.isValid() ?: false
    }
}
