/*
 * SMS event whose handle counts log rows having this server id and the delivered status; one or
 * more matches returns true.
 */
package com.zenvavan.glocomgo.pw.events

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent
import com.google.gson.annotations.SerializedName

data class SmsDeliveredEvent(@SerializedName("id") private val serverId: Int = 0) : BaseSMSEvent() {
    // status 3: delivered
    override fun handle(): Boolean = App.roomDb.logDao.countByIdAndStatus(
            serverId,
            3
        ) > 0
}
