/*
 * Fills list_item_recent rows with RecentCall entries, showing avatar, name, time, direction icon
 * and a call button. Setting recentCalls or conferences redraws every row through
 * notifyDataSetChanged, and the conferences map, keyed by number, decides the call button of type
 * 3 entries. Each view holder remembers the entry it last bound, and listeners set once in its
 * init read that entry to pass taps to RecentCallsCallback. Taps are forwarded only when the entry
 * passes the callable, non-blank-number and conference checks.
 */
package dashboard.recentcalls

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.snetconnect.mobile6.R

class RecentCallsAdapter(recentCalls: List<RecentCall>, private val recentCallsAdapterCallback: RecentCallsCallback) : RecyclerView.Adapter<RecentCallsAdapter.RecentCallViewHolder>() {

    /**
     * Replacing the list redraws all rows at once, with no diffing of old and new entries.
     */
    var recentCalls: List<RecentCall> = recentCalls
        set(newVal) {
            field = newVal
            notifyDataSetChanged()
        }

    /**
     * Keys are compared against RecentCall.number when the call button's visibility is decided.
     */
    var conferences: Map<String, Conference> = emptyMap()
        set(newVal) {
            field = newVal
            notifyDataSetChanged()
        }

    /**
     * The call methods fire from the row's call button and the item methods from the row itself.
     */
    interface RecentCallsCallback {
        fun onCallClick(recentCall: RecentCall)
        fun onCallLongClick(recentCall: RecentCall)
        fun onItemClick(recentCall: RecentCall)
        fun onItemLongClick(recentCall: RecentCall)
    }

    inner class RecentCallViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val contactIcon : ContactIconView = view.findViewById(R.id.list_item_recent_contact_icon)
        private val nameView : TextView = view.findViewById(R.id.list_item_recent_name_text_view)
        private val timeView : TextView = view.findViewById(R.id.list_item_recent_time_text_view)
        private val directionView : ImageView = view.findViewById(R.id.list_item_recent_direciton_image_view)
        private val callButton : ImageView = view.findViewById(R.id.list_item_recent_call_image_button)
        /**
         * Null until the first bind, and the handlers do nothing while it is null.
         */
        private var recentCall: RecentCall? = null

        /**
         * Listeners are attached once per holder and read recentCall when they fire, so a rebound
         * row acts on its new entry.
         */
        init {
            callButton.background = ContextCompat.getDrawable(view.context, R.drawable.recent_calls_view_background)
            bindListeners()
        }

        private fun bindListeners() {
            callButton.setOnClickListener { view -> handleCallClick(this, this@RecentCallsAdapter, view) }
            callButton.setOnLongClickListener { view -> handleCallLongClick(this, this@RecentCallsAdapter, view) }
            itemView.setOnClickListener { view -> handleItemClick(this, this@RecentCallsAdapter, view) }
            itemView.setOnLongClickListener { view -> handleItemLongClick(this, this@RecentCallsAdapter, view) }
        }

        /**
         * Only callable entries with a non-blank number are forwarded; an entry whose number is "
         * " is ignored.
         */
        private fun handleCallClick(holder: RecentCallViewHolder, adapter: RecentCallsAdapter, view: View) {
            holder.recentCall?.run {
                if(isCallable && !number.isBlank()) adapter.recentCallsAdapterCallback.onCallClick(this)
            }
        }

        /**
         * Also skips conferences, and returns true only when the callback ran, so other long
         * presses are left unconsumed.
         */
        private fun handleCallLongClick(holder: RecentCallViewHolder, adapter: RecentCallsAdapter, view: View): Boolean {
            return holder.recentCall?.let {
                if(it.isCallable && !it.number.isBlank() && !it.isConference) {
                    adapter.recentCallsAdapterCallback.onCallLongClick(it)
                    return true
                }
                false
            } ?: false
        }

        private fun handleItemClick(holder: RecentCallViewHolder, adapter: RecentCallsAdapter, view: View) {
            holder.recentCall?.run {
                adapter.recentCallsAdapterCallback.onItemClick(this)
            }
        }

        /**
         * Unlike the call-button long press, this one excludes dynamic conferences rather than all
         * conferences.
         */
        private fun handleItemLongClick(holder: RecentCallViewHolder, adapter: RecentCallsAdapter, view: View): Boolean {
            return holder.recentCall?.let {
                if(it.isCallable && !it.number.isBlank() && !it.isDynamicConference) {
                    adapter.recentCallsAdapterCallback.onItemLongClick(it)
                    return true
                }
                false
            } ?: false
        }

        /**
         * Entries of any other type show the button only when callable: type 1 and callable passes
         * the first test, giving VISIBLE, while type 3 missing from conferences fails both, giving
         * GONE.
         */
        private fun updateCallButton(recentCall: RecentCall) {
            // Entries of type 3 show the call button only when their number is a known conference
            callButton.visibility = if((recentCall.type == 3 || !recentCall.isCallable) && (recentCall.type != 3 || !conferences.containsKey(recentCall.number))) View.GONE else View.VISIBLE
        }

        /**
         * Runs on every bind of a recycled row, so it resets the avatar and letter first. A
         * phone-number entry's avatar is parsed as a Uri, others are loaded as a URL, and with no
         * avatar and an empty name the default drawable is shown.
         */
        private fun updateIcon(recentCall: RecentCall) {
            contactIcon.refreshAvatar()
            contactIcon.setLetter(recentCall.callName)
            recentCall.avatar?.run {
                if(recentCall.isPhoneNumber) {
                    contactIcon.setUri(Uri.parse(this))
                } else {
                    contactIcon.setAvatarUrl(this)
                }
            } ?: run {
                if(recentCall.name.isEmpty()) {
                    contactIcon.setImageResource(R.drawable.ic_avatar)
                }
            }
        }

        /**
         * The entry is stored before anything else, so the click handlers match what the row
         * displays.
         */
        fun bind(recentCall : RecentCall) {
            this.recentCall = recentCall
            updateIcon(recentCall)
            updateCallButton(recentCall)
            this.timeView.text = recentCall.time
            this.directionView.setImageResource(recentCall.directionImageResource)
            this.nameView.text = recentCall.callName
        }
    }

    /**
     * Position indexes straight into recentCalls, whose size getItemCount reports.
     */
    override fun onBindViewHolder(holder: RecentCallViewHolder, position: Int) {
        holder.bind(recentCalls[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_recent, parent, false)
        return RecentCallViewHolder(view)
    }

    override fun getItemCount() : Int {
        return recentCalls.size
    }
}
