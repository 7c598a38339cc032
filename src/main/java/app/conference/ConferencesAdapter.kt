/*
 * Shows conference rows in a RecyclerView, using one of two row layouts depending on whether a
 * conference is STATIC or not. setConferences replaces the list through ConferenceDiffCallback,
 * which matches rows by number, so only changed rows are animated and rebound. getItemViewType,
 * onCreateViewHolder and onBindViewHolder share the same split: view type 0 builds a
 * StaticViewHolder and every other type an InstantViewHolder, and binding casts the holder back to
 * that class. Both holders forward row taps and call-button taps to the ConferenceListener,
 * passing the conference they last bound.
 */
package app.conference

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import com.zenvavan.glocomgo.ui.phone.ConferenceModel.ConferenceType.INSTANT
import com.zenvavan.glocomgo.ui.phone.ConferenceModel.ConferenceType.STATIC
import com.bumptech.glide.Glide
import com.snetconnect.mobile6.R

class ConferencesAdapter(
    private val callback: ConferenceListener,
    conferencesList: List<ConferenceModel> = emptyList()
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Current list read by every adapter callback; after the constructor, only setConferences
     * replaces it.
     */
    private var conferences: List<ConferenceModel> = conferencesList

    fun setConferences(newConferencesList: List<ConferenceModel>) {
        // The diff is computed against the old list before it is swapped, and the new list is
        // stored before dispatching so that bind calls triggered by the dispatch read the new
        // items. For example, old numbers [100, 200] and new numbers [200, 300] give a removal for
        // 100 and an insertion for 300, and 200 is rebound only if its contents differ.
        val callback = ConferenceDiffCallback(this.conferences, newConferencesList)
        val diffResult = DiffUtil.calculateDiff(callback)
        this.conferences = newConferencesList
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = conferences.count()

    /**
     * Any type other than STATIC maps to 1, and onCreateViewHolder and the casts in
     * onBindViewHolder depend on this same 0/1 mapping.
     */
    override fun getItemViewType(position: Int): Int =
        if (conferences[position].type == STATIC) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (conferences[position].type) {
            STATIC -> (holder as StaticViewHolder).bind(conferences[position])
            INSTANT -> (holder as InstantViewHolder).bind(conferences[position])
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) {
            // Rows are inflated with attachToRoot false because RecyclerView attaches item views
            // itself.
            StaticViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_conferences_fragment_static_conf,
                    parent,
                    false
                ),
                callback
            )
        } else {
            InstantViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_conferences_fragment_instant_conf,
                    parent,
                    false
                ),
                callback
            )
        }


    companion object {
    }

    /**
     * Receives taps from both holder kinds: a tap on the row goes to onConferenceClick and a tap
     * on the call button goes to onCallClick.
     */
    interface ConferenceListener {
        fun onConferenceClick(conference: ConferenceModel)
        fun onCallClick(conference: ConferenceModel)
    }

    class StaticViewHolder(itemView: View, private val callback: ConferenceListener) :
        RecyclerView.ViewHolder(itemView) {

        private val row = itemView

        /**
         * Each lookup ends in !!, so a layout missing one of these IDs throws when the holder is
         * constructed rather than later during binding.
         */
        private val nameText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentStaticConfNameTextView)!!
        private val numberText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentStaticConfNumberTextView)!!
        private val callButton: ImageButton =
            itemView.findViewById<ImageButton>(R.id.listItemConferencesFragmentStaticConfCallImageButton)!!

        /**
         * Set by bind and read by the click listeners; because holders are recycled, a tap reports
         * whichever conference was most recently bound to this row.
         */
        private var conference: ConferenceModel? = null

        init {
            // Listeners are attached once per holder rather than on every bind, which is why they
            // read the conference field at tap time instead of capturing a value.
            callButton.setOnClickListener {
                callback.onCallClick(conference!!)
            }
            itemView.setOnClickListener {
                callback.onConferenceClick(conference!!)
            }
        }

        fun bind(conference: ConferenceModel) {
            this.conference = conference
            nameText.text = conference.name
            numberText.text = conference.number
        }
    }

    class InstantViewHolder(itemView: View, private val callback: ConferenceListener) :
        RecyclerView.ViewHolder(itemView) {

        private val row = itemView

        private val nameText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfNameTextView)!!
        private val numberText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfNumberTextView)!!
        private val callButton: ImageButton =
            itemView.findViewById<ImageButton>(R.id.listItemConferencesFragmentInstantConfCallImageButton)!!
        private val participantsCountText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfParticipantsCountTextView)!!
        private val avatarOneImage: ImageView =
            itemView.findViewById<ImageView>(R.id.listItemConferencesFragmentInstantConfAvatarOneImageView)!!
        private val avatarTwoImage: ImageView =
            itemView.findViewById<ImageView>(R.id.listItemConferencesFragmentInstantConfAvatarTwoImageView)!!
        private val avatarThreeImage: ImageView =
            itemView.findViewById<ImageView>(R.id.listItemConferencesFragmentInstantConfAvatarThreeImageView)!!
        private val participantOneText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfParticipantOneTextView)!!
        private val participantTwoText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfParticipantTwoTextView)!!
        private val participantThreeText: TextView =
            itemView.findViewById<TextView>(R.id.listItemConferencesFragmentInstantConfParticipantThreeTextView)!!

        private val avatarOneFrame: FrameLayout =
            itemView.findViewById<FrameLayout>(R.id.listItemConferencesFragmentInstantConfAvatarOneFrame)!!
        private val avatarTwoFrame: FrameLayout =
            itemView.findViewById<FrameLayout>(R.id.listItemConferencesFragmentInstantConfAvatarTwoFrame)!!
        private val avatarThreeFrame: FrameLayout =
            itemView.findViewById<FrameLayout>(R.id.listItemConferencesFragmentInstantConfAvatarThreeFrame)!!

        private var conference: ConferenceModel? = null

        init {
            callButton.setOnClickListener {
                callback.onCallClick(conference!!)
            }
            itemView.setOnClickListener {
                callback.onConferenceClick(conference!!)
            }
        }

        /**
         * Fills one of the three participant slots. The name, avatar and frame are all set VISIBLE
         * or GONE on every call because a recycled row may still carry the visibility left by an
         * earlier conference; GONE also removes the slot's space from the layout.
         */
        private fun bindParticipant(
            participant: ConferenceParticipantModel?,
            nameText: TextView,
            avatarImage: ImageView,
            avatarFrame: FrameLayout
        ) {
            if (participant != null) {
                nameText.visibility = View.VISIBLE
                avatarImage.visibility = View.VISIBLE
                avatarFrame.visibility = View.VISIBLE
                nameText.text = participant.name

                // Default icon without a URI; otherwise prefer the avatar over its URI
                if (participant.avatarUri.isNullOrEmpty()) {
                    // When avatarUri is null or empty the default icon is used even if avatar is
                    // set. Every branch is circle-cropped into the same image view, and a new
                    // Glide load into a view replaces any earlier request for it.
                    Glide.with(row).load(R.drawable.ic_avatar).circleCrop().into(avatarImage)
                } else if (participant.avatar != null) {
                    Glide.with(row).load(participant.avatar).circleCrop().into(avatarImage)
                } else {
                    Glide.with(row).load(participant.avatarUri).circleCrop().into(avatarImage)
                }

            } else {
                nameText.visibility = View.GONE
                avatarImage.visibility = View.GONE
                avatarFrame.visibility = View.GONE
            }
        }

        /**
         * Only the first three participants are shown, and getOrNull yields null past the end of
         * the list, which hides that slot. The count label comes from participantCount, not from
         * the list size, so a conference with five participants reads 5 while three slots are
         * filled; with one participant, slots two and three are hidden.
         */
        fun bind(conference: ConferenceModel) {
            this.conference = conference
            nameText.text = conference.name
            numberText.text = conference.number
            participantsCountText.text = conference.participantCount.toString()

            bindParticipant(
                conference.participants.getOrNull(0),
                participantOneText,
                avatarOneImage,
                avatarOneFrame
            )
            bindParticipant(
                conference.participants.getOrNull(1),
                participantTwoText,
                avatarTwoImage,
                avatarTwoFrame
            )
            bindParticipant(
                conference.participants.getOrNull(2),
                participantThreeText,
                avatarThreeImage,
                avatarThreeFrame
            )
        }

    }


    /**
     * Matches old and new rows for DiffUtil: two rows count as the same item when their numbers
     * are equal, and that item is rebound only when equals reports a change.
     */
    class ConferenceDiffCallback(
        private val oldList: List<ConferenceModel>,
        private val newList: List<ConferenceModel>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].number == newList[newItemPosition].number

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].equals(newList[newItemPosition])
    }
}
