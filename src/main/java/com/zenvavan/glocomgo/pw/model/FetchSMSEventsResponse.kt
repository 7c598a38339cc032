/*
 * Parses and processes each fetched raw SMS event, then posts one FetchedSmsEvents on the default
 * EventBus with every entry id and the server id of each received message.
 */
package com.zenvavan.glocomgo.pw.model

import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent
import com.google.gson.annotations.SerializedName
import events.FetchedSmsEvents
import org.greenrobot.eventbus.EventBus

data class FetchSMSEventsResponse(
    @SerializedName("events") private var events: MutableList<RawFetchedSMSEvent>? = mutableListOf()
) : PwResponse() {
    fun postFetchedEvents() {
        events?.apply {
            if (isEmpty()) return
            val ids = arrayListOf<Int>()
            val serverIds = arrayListOf<Int>()
            for (event in this) {
                if (event.parseEvent()) event.event?.process()
                // Ids are collected even when parsing fails, e.g. ids 7, 8 and 9, where only 8 is
                // a received event with serverId 42, give ids [7, 8, 9] and serverIds [42].
                ids.add(event.id)
                (event.event as? SmsReceivedEvent)?.let {
                    serverIds.add(it.serverId)
                }
            }
            EventBus.getDefault().post(FetchedSmsEvents(ids, serverIds))
        }
    }
}
