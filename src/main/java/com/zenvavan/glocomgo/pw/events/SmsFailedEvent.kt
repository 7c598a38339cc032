/*
 * SMS failure event that picks one identifier to act on and reports whether the database matched
 * anything.
 */
package com.zenvavan.glocomgo.pw.events

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent
import com.google.gson.annotations.SerializedName

data class SmsFailedEvent(@SerializedName("glocom_id") val glocomId: Int? = null,
                          @SerializedName("id") val serverId: Int? = null
) : BaseSMSEvent() {
    // status 4: failed
    override fun handle(): Boolean = if (glocomId != null && glocomId > 0)
            /**
             * A positive glocomId wins: with glocomId 7 and serverId 9, only countUnreadById(7, 4)
             * runs. Otherwise a positive serverId calls updateMessageStatus. If both are null or
             * non-positive, handle returns false without touching the database.
             */
            App.roomDb.logDao.countUnreadById(
                glocomId,
                4
            ) > 0
        else if (serverId != null && serverId > 0) App.roomDb.logDao.updateMessageStatus(
            serverId, 4
        ) > 0
        else false
}
