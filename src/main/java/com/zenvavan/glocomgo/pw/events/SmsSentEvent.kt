/*
 * SMS sent event that sets the matching log row to status 2 using glocomId and serverId, returning
 * true when a row changed. If that update throws SQLiteConstraintException, the trace is printed
 * and the result of updateIfChanged with the same arguments is returned instead.
 */
package com.zenvavan.glocomgo.pw.events

import android.database.sqlite.SQLiteConstraintException
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent
import com.google.gson.annotations.SerializedName

data class SmsSentEvent(@SerializedName("glocom_id") private val glocomId: Int = 0,
                        @SerializedName("id") private val serverId: Int? = null) : BaseSMSEvent() {
    // status 2: sent
    override fun handle(): Boolean = try {
            // glocomId defaults to 0 and serverId may be null; both pass unchanged to the DAO.
            App.roomDb.logDao.updateReadStatus(
                glocomId, serverId,
                2
            ) > 0
        } catch (exception: SQLiteConstraintException) {
            // Only constraint violations are caught here; any other exception leaves handle.
            exception.printStackTrace()
            // Fall back when the update hits a constraint violation
            App.roomDb.logDao.updateIfChanged(
                glocomId,
                serverId,
                2
            )
        }
}
