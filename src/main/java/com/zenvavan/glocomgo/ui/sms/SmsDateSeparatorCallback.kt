package com.zenvavan.glocomgo.ui.sms

import app.sms.SmsMessageAdapter

import com.zenvavan.glocomgo.ui.chat.ChatSessionHeaderDecoration

/**
 * Supplies section headers to [ChatSessionHeaderDecoration]: a header starts at the first
 * item and wherever an item's `draftText` differs from the previous item's.
 */
class SmsDateSeparatorCallback(private val adapter: SmsMessageAdapter?) :
    ChatSessionHeaderDecoration.SectionCallback {

    override fun isHeader(itemPosition: Int): Boolean {
        val items = adapter?.currentList
        // Position 0 starts a header whenever the list exists, so the previous-item read below
        // never uses index -1.
        if (itemPosition == 0 && items != null) return true

        if (adapter != null && items != null && itemPosition >= 0) {
            val current = items[itemPosition]
            // Items with a null message, or a null previous message, never start a header.
            if (current != null && current.message != null) {
                val previous = items[itemPosition - 1]
                if (previous != null && previous.message != null) {
                    return !current.draftText.equals(previous.draftText)
                }
            }
        }
        return false
    }

    override fun getHeaderText(itemPosition: Int): String {
        // A missing item yields an empty header, but an item with null draftText fails.
        val item = adapter?.getItem(itemPosition) ?: return ""
        return item.draftText!!
    }
}
