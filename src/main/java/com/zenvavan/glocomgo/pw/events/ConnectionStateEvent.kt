/*
 * Holds a connection flag, an event name and a type, all private.
 */
package com.zenvavan.glocomgo.pw.events

data class ConnectionStateEvent(
    private val connected: Int,
    private val event: String,
    private val type: String
)
