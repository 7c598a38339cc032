/*
 * Adapter for a reorderable list of chats: it shows each chat's name, preview and avatar, and
 * turns a touch on a row into a drag request. A row's touch listener calls
 * DragStartListener.onDragStart, which the host uses to start the drag. While the drag runs, the
 * host calls moveChat so the list order matches the rows on screen. setChats replaces the whole
 * list, and getChats exposes the current order to the host.
 */
package ui.chat.reorder

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.ItemReorderChatBinding
import app.chat.ChatWithRelations
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.utils.GroupChatIconUtils
import com.snetconnect.mobile6.R

class ChatListAdapter(
    private var dragListener: DragStartListener?
) : RecyclerView.Adapter<ChatListAdapter.ChatViewHolder>() {

    /**
     * Replaced, never changed in place: moveChat and setChats both assign a new list.
     */
    private var chats: List<ChatWithRelations> = emptyList()

    fun getChats(): List<ChatWithRelations> {
        return chats
    }

    /**
     * Moves one chat within the list as well as on screen, so later binds and drags read the order shown.
     */
    fun moveChat(from: Int, to: Int) {
        // removeAt returns the chat it takes out, and add puts it at to: moving 0 to 2 in [A, B,
        // C] gives [B, C, A].
        chats = chats.toMutableList().apply { add(to, removeAt(from)) }
        notifyItemMoved(from, to)
    }

    interface DragStartListener {
        fun onDragStart(holder: ChatViewHolder)
    }

    class ChatViewHolder(val binding: ItemReorderChatBinding) : RecyclerView.ViewHolder(binding.root) {

        private fun handleTouch(
            listener: DragStartListener?,
            holder: ChatViewHolder,
            view: View,
            event: MotionEvent?
        ): Boolean {
            // Starts the drag on the first finger-down, with no long press, and returns true so
            // the row consumes every touch event.
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                listener?.onDragStart(holder)
            }
            return true
        }

        @SuppressLint("ClickableViewAccessibility")
        fun bind(chat: ChatWithRelations, listener: DragStartListener?) {
            val context = itemView.context
            var letter: String?
            var name: String?
            when (chat.type) {
                "group_chat" -> {
                    name = chat.groupName ?: App.getInstance().getString(R.string.group)
                    letter = name
                    val iconUri = GroupChatIconUtils.getIconUri(context, chat.sessionId)
                    binding.avatarContactIconView.setGroupImage(iconUri)
                }

                "chat" -> {
                    name = chat.remoteExtensionName
                    letter = name
                    if (name == null) {
                        // Without a name, the title falls back to the number, then to the unknown
                        // label, while letter stays null so the avatar letter later comes from
                        // this title.
                        name = chat.remoteExtensionNumberDisplay
                            ?: App.getInstance().getString(R.string.unknown)
                        letter = chat.remoteExtensionName
                    } else if (chat.extensionDeleted) {
                        // A deleted extension keeps its plain name as the avatar letter; only the
                        // title gets the prefix, which is the deleted label, a space, then the
                        // name.
                        name = App.getInstance()
                            .getString(R.string.extension_deleted) + " " + chat.remoteExtensionName
                    }

                    if (chat.remoteExtensionAvatar != null) {
                        binding.avatarContactIconView.setAvatarUrl(chat.remoteExtensionAvatar)
                    } else {
                        binding.avatarContactIconView.refreshAvatar()
                    }
                }

                else -> {
                    name = ""
                    letter = name
                }
            }


            binding.let {
                it.nameText.text = name
                it.previewText.text = chat.previewText
                it.avatarContactIconView.setLetter(letter ?: name)

                // A new listener is set on each bind, so a recycled holder passes itself, not a
                // stale holder, to the drag.
                it.chatRow.setOnTouchListener { view, event ->
                    handleTouch(
                        listener,
                        this,
                        view,
                        event
                    )
                }

            }

        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val binding = ItemReorderChatBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return ChatViewHolder(binding)
    }

    override fun onViewRecycled(holder: ChatViewHolder) {
        super.onViewRecycled(holder)
        try {
            // Resets the avatar before the holder is reused; a failure is printed and does not
            // stop recycling.
            holder.binding.avatarContactIconView.refreshAvatar()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(chats[position], dragListener)
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    fun setChats(value: List<ChatWithRelations>) {
        chats = value
        // Rebinds every row, since the new list is not compared with the old one.
        notifyDataSetChanged()
    }
}
