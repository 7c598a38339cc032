/*
 * Typed event naming a sender and its phone list, each phone a map whose keys and values may be
 * null.
 */
package com.zenvavan.glocomgo.pw.events

import com.google.gson.annotations.SerializedName

data class MobilePhonesChangedEvent(
    @SerializedName("from") val from: String,
    @SerializedName("phones") val phones: List<Map<String?, String?>>
) : TypedEvent()
