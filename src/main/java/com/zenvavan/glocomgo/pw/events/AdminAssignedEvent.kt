/*
 * Event built by Gson from session_id and admin that records the admin now assigned to a chat
 * session.
 */
package com.zenvavan.glocomgo.pw.events

import com.zenvavan.glocomgo.App
import com.google.gson.annotations.SerializedName

data class AdminAssignedEvent(@SerializedName("session_id") private val sessionId: String,
                              @SerializedName("admin") private val admin: String) : TypedEvent() {

    fun process() {
        val chatDao = App.roomDb.chatDao
        // If no chat matches the session, nothing is written; otherwise the admin is overwritten
        // and the chat saved.
        chatDao.getChatBySession(sessionId)?.let { it.admin = admin; chatDao.updateChat(it) }
    }
}
