/*
 * Pairs a chat extension with a timestamp shown in each contact row.
 */
package app.messageinfo

import app.chat.Extension

data class ExtensionWithTimestamp(val extension: Extension, val timestamp: Long)
