package com.zenvavan.glocomgo.ui.sms

import android.animation.ObjectAnimator

import com.zenvavan.glocomgo.ui.widgets.ChatShareView

/**
 * Runs the open and close animations of the [ChatShareView] on the SMS screen. On open it
 * also raises the share view above its siblings and takes the focus off the edit text.
 */
class ShareViewAnimationListener(
    private val openAnimator: ObjectAnimator,
    private val activity: SmsActivity,
    private val closeAnimator: ObjectAnimator,
) : ChatShareView.MenuOpenListener {

    override fun onMenuOpened() {
        openAnimator.start()
        // bringToFront draws the share view over its siblings during the open animation.
        SmsActivity.getBinding(activity).shareView.bringToFront()
        SmsActivity.getBinding(activity).editText.clearFocus()
        // Toggling isEnabled after clearFocus leaves the field enabled.
        SmsActivity.getBinding(activity).editText.isEnabled = false
        SmsActivity.getBinding(activity).editText.isEnabled = true
    }

    override fun onMenuClosed() {
        closeAnimator.start()
    }
}
