/*
 * Pairs a user_id string with a timestamp, defaulting to 0, for JSON mapping.
 */
package com.zenvavan.glocomgo.pw.model

import com.google.gson.annotations.SerializedName

data class UserIdTimestampDto(
    @SerializedName("user_id") val userId: String,
    @SerializedName("timestamp") val timestamp: Long = 0L
)
