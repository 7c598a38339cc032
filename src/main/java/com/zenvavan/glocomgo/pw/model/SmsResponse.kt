/*
 * Holds the SMS permissions value and sms_number read from a JSON response, extending PwResponse.
 */
package com.zenvavan.glocomgo.pw.model

import com.google.gson.annotations.SerializedName

data class SmsResponse(
    @SerializedName("permissions") val permission: Int = 0,
    @SerializedName("sms_number") val smsNumber: String
) : PwResponse()
