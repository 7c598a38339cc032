/*
 * Gson-mapped payload for a call's recording state, type and uid; state defaults to 0.
 */
package com.zenvavan.glocomgo.pw.events

import com.google.gson.annotations.SerializedName

data class CallRecordingStatusEvent(
    @SerializedName("state") val state: Int = 0,
    @SerializedName("type") private val type: String,
    @SerializedName("uid") val uid: String
)
