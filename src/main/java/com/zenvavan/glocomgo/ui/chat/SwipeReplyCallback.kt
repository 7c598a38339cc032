/*
 * Turns a rightward swipe on a chat row into a reply gesture without removing the row. Movement
 * flags allow the swipe only for some messages. onChildDraw stops the row at a fifth of
 * swipeWidth, vibrates once when it crosses that point and paints a fading reply icon beside the
 * message box. The crossing is recorded in thresholdReached, and onSelectedChanged reads it when
 * the touch helper goes idle, then calls OnSwipeReplyListener with the position saved when the
 * swipe began. The framework's own swipe threshold and fling are disabled, so the reply never
 * depends on onSwiped, which is empty.
 */
package com.zenvavan.glocomgo.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import util.VibrationUtils
import com.snetconnect.mobile6.R

class SwipeReplyCallback(
    swipeWidth: Float,
    private val context: Context,
    private val vibrationUtils: VibrationUtils,
    private val callback: OnSwipeReplyListener
) : ItemTouchHelper.SimpleCallback(
    0,
    ItemTouchHelper.RIGHT
) {

    private val density = context.resources.displayMetrics.density
    private val replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_reply)!!
    /**
     * A release counts as a reply once the drag passes this many pixels; for a swipeWidth of 1080
     * it is 216.
     */
    private val swipeThreshold: Float = swipeWidth / 5
    /**
     * onChildDraw sets or clears this on every frame, and onSelectedChanged reads and clears it on
     * release.
     */
    private var thresholdReached = false
    private var hasVibrated = false
    /**
     * Adapter position captured when the swipe starts, so it is still known after the row is
     * released.
     */
    private var swipedPosition = -1


    interface OnSwipeReplyListener {
        fun onSwipeReply(position: Int)
    }

    /**
     * Rounds to the nearest pixel: 35 dp at density 2.75 gives 96.25 + 0.5 = 96.75, so 96 px.
     */
    private fun dpToPx(dp: Int) = (dp * density + 0.5f).toInt()

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            swipedPosition = viewHolder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
        }
        // On release, the listener fires only if the last drawn frame was past the threshold; the
        // flag is cleared either way so the next swipe starts fresh.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (thresholdReached) {
                callback.onSwipeReply(swipedPosition)
                swipedPosition = RecyclerView.NO_POSITION
            }
            thresholdReached = false
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * With an unreachable escape velocity a fling never completes the swipe, and the threshold of
     * 1.0 (the full row width) makes the row spring back on an ordinary release, so the reply is
     * fired from onSelectedChanged instead of onSwiped.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return Float.MAX_VALUE;
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 1.0f
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Assumes the adapter is a ChatMessageAdapter; the cast throws otherwise.
        val adapter = recyclerView.adapter as ChatMessageAdapter
        val item = adapter.itemAt(viewHolder.bindingAdapterPosition)
        // Only sent, undeleted, non-event messages get the flags passed to the constructor (swipe
        // right, no drag). A null item or any other message returns 0, which disables the gesture
        // for that row.
        if (item != null && item.message.isSent && !item.message.deleted && item.message.type != "event") {
            return super.getMovementFlags(recyclerView, viewHolder)
        }
        return 0
    }

    /**
     * Clamps the swipe at the threshold and draws the reply icon next to the
     * message box, fading it in with the swipe distance.
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val finalX: Float

        if (dX > swipeThreshold) {
            // Threshold has been reached
            thresholdReached = true
            if (!hasVibrated) {
                // Vibrate only once until the swipe drops below the threshold
                hasVibrated = true
                vibrationUtils.vibrate(context)
            }
            // The row stops at the threshold while the finger keeps moving, because finalX rather
            // than dX is passed to super.onChildDraw.
            finalX = swipeThreshold
        } else {
            // Allow the vibration to trigger again
            // on the next threshold crossing
            hasVibrated = false

            // Reset threshold calc
            thresholdReached = false

            // Continue draw as normal
            finalX = dX
        }

        // The icon appears only after the raw drag passes 35 dp, so a small movement shows
        // nothing.
        if (dX > dpToPx(35)) {
            // View types 2, 4, 6 and 8 are placed with boundsForOutgoing, and 3, 5, 7 and 9 with
            // boundsForIncoming; any other type gets empty bounds, which draw nothing.
            val iconBounds: IconBounds = when (viewHolder.itemViewType) {
                2, 4, 6, 8 -> boundsForOutgoing(viewHolder, finalX)

                3, 5, 7, 9 -> boundsForIncoming(viewHolder, finalX)

                else -> IconBounds(0, 0, 0, 0) // Invisible
            }

            // Opacity grows with the clamped offset: with a threshold of 216, a finalX of 108
            // gives 127 and the clamp gives 255.
            val alpha = (finalX / swipeThreshold * 255).toInt()

            replyIcon.setBounds(
                iconBounds.left,
                iconBounds.top,
                iconBounds.right,
                iconBounds.bottom
            )
            replyIcon.alpha = alpha

            super.onChildDraw(
                c, recyclerView, viewHolder, finalX, dY, actionState,
                isCurrentlyActive
            )

            // Drawn after super.onChildDraw so the icon paints over the translated row.
            replyIcon.draw(c)
        } else {
            super.onChildDraw(
                c, recyclerView, viewHolder, finalX, dY, actionState,
                isCurrentlyActive
            )
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // No drag direction is enabled, so rows are never reordered.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    data class IconBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * Calculates outgoing icon bounds
     */
    private fun boundsForOutgoing(
        viewHolder: RecyclerView.ViewHolder,
        dX: Float
    ): IconBounds {
        /**
         * The icon is 24 dp wide and 2 × 12 dp tall, centred vertically on the row.
         */
        val iconMargin = dpToPx(12)
        val iconSize = dpToPx(24)

        val itemView = viewHolder.itemView

        val msgBox = itemView.findViewById<View>(R.id.msgBox)

        /**
         * The icon's right edge sits 10 dp left of where the shifted message box starts.
         */
        val right =
            (msgBox.left + dX).toInt() - dpToPx(10) // subtract 10dp

        return IconBounds(
            left = right - iconSize,
            top = itemView.top + itemView.measuredHeight / 2 - iconMargin,
            right = right,
            bottom = itemView.top + itemView.measuredHeight / 2 + iconMargin
        )
    }

    /**
     * Calculates incoming icon bounds
     */
    private fun boundsForIncoming(
        viewHolder: RecyclerView.ViewHolder,
        dX: Float
    ): IconBounds {
        val iconMargin = dpToPx(12)
        val iconSize = dpToPx(24)

        val itemView = viewHolder.itemView

        val avatarView = itemView.findViewById<View>(R.id.avatarImageView)

        // When the avatar is INVISIBLE, the icon is placed as for an outgoing row, 10 dp left of
        // the shifted message box. When the avatar is visible or gone, the icon's right edge is
        // simply the swipe offset dX.
        val (right, left) = if (avatarView.visibility == View.INVISIBLE) {
            val icRight = itemView.findViewById<View>(R.id.msgBox).left + dX.toInt() - dpToPx(10) // subtract 10dp
            val icLeft =
                icRight - iconSize
            Pair(icRight, icLeft)
        } else {
            val icLeft = dX - iconSize
            Pair(dX.toInt(), icLeft.toInt())
        }

        return IconBounds(
            left = left,
            top = itemView.top + itemView.measuredHeight / 2 - iconMargin,
            right = right,
            bottom = itemView.top + itemView.measuredHeight / 2 + iconMargin
        )
    }

}
