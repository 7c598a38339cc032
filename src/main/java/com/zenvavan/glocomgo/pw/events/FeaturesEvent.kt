/*
 * Typed event carrying the message flags read from the JSON "flags" field.
 */
package com.zenvavan.glocomgo.pw.events

import chat.message.MessageFlag
import com.google.gson.annotations.SerializedName

data class FeaturesEvent(@SerializedName("flags") val flags: List<MessageFlag>) :
    TypedEvent()
