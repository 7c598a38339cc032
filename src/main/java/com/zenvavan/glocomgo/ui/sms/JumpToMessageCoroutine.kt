/*
 * Looks up a stored message by id, derives a list position from dao.countSince for its number and
 * sent time, scrolls there, then highlights it.
 */
package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.App

/**
 * Scrolls the SMS list to the message identified by [smsId] and, after a short delay,
 * highlights it.
 */
suspend fun JumpToMessageCoroutine(smsId: Long, activity: SmsActivity) {
    val dao = App.roomDb.logDao
    val message = dao.findByIdSuspend(smsId.toInt()) ?: return

    var bottomOffset = dao.countSince(message.number, message.sentTimestamp) ?: 0
    // For type 1 messages, the count from callHistoryDao.countByChat pushes the position further.
    if (message.type == 1) {
        val heightBufferItems = App.roomDb.callHistoryDao.countByChat(smsId.toInt())
        bottomOffset += heightBufferItems
    }

    val layoutManager = SmsActivity.getLayoutManager(activity) ?: return
    val adapter = SmsActivity.getMessageAdapter(activity) ?: return

    layoutManager.scrollToPosition(bottomOffset)

    // The button state is false only when the adapter's last item is fully visible right after the
    // scroll request.
    if (adapter.itemCount - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
        SmsActivity.setScrollButtonState(activity, false)
    } else {
        SmsActivity.setScrollButtonState(activity, true)
    }

    val binding = SmsActivity.getBinding(activity)
    // The highlight is posted 200 ms after the scroll request.
    binding.recyclerView.postDelayed({
        SmsActivity.highlightMessageAt(activity, bottomOffset, message)
    }, 200)
}
