/*
 * Dialog that lets the user drag pinned chats into a new order and reports each finished move as a
 * new pin timestamp. Chats come from a Room LiveData and fill the ChatListAdapter. A touch on a
 * row asks the ItemTouchHelper to start a drag, and onMove shifts the adapter list step by step.
 * On release, the drag callback either posts a PinReorderChatSession event or, when offline, moves
 * the chat back. Replies arrive over EventBus, which is subscribed only between onStart and
 * onStop.
 */
package ui.chat.reorder

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.DialogReorderBinding
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReorderDialogFragment : DialogFragment(), ChatListAdapter.DragStartListener {

    private val tag: String = "ReorderDialogFragment"

    /**
     * Set in onCreateView and cleared in onDestroyView; requireBinding throws
     * IllegalStateException outside that span.
     */
    private var binding: DialogReorderBinding? = null

    val adapter = ChatListAdapter(this)
    private val touchHelper = ItemTouchHelper(createDragCallback())

    private fun setupToolbar() {
        requireBinding().toolbar.apply {
            this.title = getString(R.string.reorder_pinned_chats)
            this.subtitle = getString(R.string.reorder_subtitle_hint)

            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener {
                dialog?.dismiss()
            }
        }
    }

    private fun createDragCallback(): ItemTouchHelper.SimpleCallback {
        return object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
        ) {

            /**
             * Position where the current drag began, or NO_POSITION between drags; dragFrom and
             * dragTo hold only the latest single step.
             */
            private var startPosition: Int = RecyclerView.NO_POSITION
            private var dragFrom = 0
            private var dragTo = 0

            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                dragFrom = viewHolder.adapterPosition
                dragTo = target.adapterPosition

                // Only the first step of a drag sets the start: dragging a chat from 0 past 1 to 2
                // gives steps 0 to 1 and 1 to 2, so startPosition is 0 and dragTo is 2.
                if (startPosition == RecyclerView.NO_POSITION) {
                    startPosition = dragFrom
                }

                adapter.moveChat(dragFrom, dragTo)
                Logger.log(
                    tag,
                    "initFrom: $startPosition, from: $dragFrom, to: $dragTo"
                )
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // Called with the drag state when a drag begins and again with another state on
                // release; only the release is handled past here.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    return
                }

                Logger.log(tag, "initFrom: $startPosition, toPosition: $dragTo")

                if (App.getInstance().settingsManagerQ.isConnected()) {
                    if (startPosition != RecyclerView.NO_POSITION && startPosition != dragTo) {
                        sendPinUpdate(startPosition, dragTo)
                    }
                    //else same place no need to send update
                } else if (startPosition != RecyclerView.NO_POSITION) {
                    val message = getString(R.string.check_network_connection)
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    // Offline, the whole move is undone in one step, from where the chat ended
                    // back to where it began.
                    adapter.moveChat(dragTo, startPosition)
                }
                // Reset so the next drag records its own start.
                startPosition = RecyclerView.NO_POSITION
            }

            /**
             *   |----------------------------------|
             *   |  chat_1 - newest                 |
             *   |  ...                             |   new pinTimestamp for every move
             *   |  ...                             |
             *   |  chat_n - oldest                 |
             *   |----------------------------------|
             */
            private fun sendPinUpdate(from: Int, to: Int) {
                // The list runs from the newest pin to the oldest. The moved chat takes one more
                // than the chat now below it, or one less than the chat above when it lands last.
                // With timestamps [50, 40, 30, 20], moving index 3 to 1 gives [50, 20, 40, 30] and
                // 40 + 1 = 41. Moving index 0 to 3 gives [40, 30, 20, 50] and 20 - 1 = 19.
                val newTimestamp = when {
                    //when chat moved to bottom we need to set new oldest
                    to == adapter.getChats().size - 1 -> {
                        adapter.getChats()[to - 1].pinnedTimestamp - 1
                    }
                    //when chat moved down the new timestamp should be previous
                    from < to -> {
                        adapter.getChats()[to + 1].pinnedTimestamp + 1
                    }
                    //when chat moved up the new timestamp should be next
                    from > to -> {
                        adapter.getChats()[to + 1].pinnedTimestamp + 1
                    }

                    else -> -1L
                }

                //means no change we return without sending update
                if (newTimestamp == -1L) return

                // onMove has moved the chat in the list already, so it stands at index to.
                val chat = adapter.getChats()[to]

                Logger.log(
                    "ReorderAdapter",
                    "sendPin: " +
                            "session: ${chat.sessionId}, " +
                            "newTimestamp: $newTimestamp"
                )

                //call reorder event
                EventBus.getDefault().post(
                    PwEvents.PinReorderChatSession(chat.sessionId, newTimestamp)
                )
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                TODO("Not yet implemented")
            }
        }
    }


    private fun requireBinding(): DialogReorderBinding {
        return checkNotNull(binding)
    }

    private fun setupRecycler() {
        requireBinding().reorderRecyclerView.adapter = adapter
        requireBinding().reorderRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        touchHelper.attachToRecyclerView(requireBinding().reorderRecyclerView)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission loads attachments for every chat and replaces the adapter list, so the
        // emitted order replaces whatever order is on screen; observing with viewLifecycleOwner
        // stops updates once the view is gone.
        App.roomDb.chatDao.getMessagesLive().observe(viewLifecycleOwner) { chats ->
            for (chat in chats) {
                chat.loadAttachments()
            }
            adapter.setChats(chats)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogReorderBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupRecycler()
    }

    override fun onStart() {
        super.onStart()
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onDragStart(holder: ChatListAdapter.ChatViewHolder) {
        // Called from a row's touch listener, so a drag starts on a plain touch as well as on long
        // press.
        touchHelper.startDrag(holder)
    }

    /**
     * Delivered on the main thread, so the dialog can be built and shown directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPinChatSessionReorderResponse(reorderResponse: PinReorderChatSessionResponse) {
        if (!reorderResponse.isSuccess) {
            // Failures with any other code are ignored, and the list keeps the dragged order.
            when (reorderResponse.errorCode) {
                1000 -> {
                    // error 1000: action not supported
                    AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                        .setTitle(R.string.action_not_supported)
                        .setMessage(R.string.action_not_yet_supported)
                        .setPositiveButton(R.string.ok) { _, _ -> dismiss() }
                        .show()
                }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
