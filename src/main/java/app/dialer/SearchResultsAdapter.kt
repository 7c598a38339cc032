/*
 * RecyclerView adapter for dialer search results. submitList passes each list to an AsyncDiffer
 * that uses SearchResultDiffCallback and the given coroutine scope, and both the item count and
 * binding read that differ's currentList. Each view holder sets its click listeners once in init
 * and sends events through boundResult, which bind replaces, so a recycled holder always reports
 * the result it is showing. Characters that matched the search are tinted in the accent colour.
 */
package app.dialer

import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.PhoneDialerSearchResultBinding
import app.util.AsyncDiffer
import com.snetconnect.mobile6.R
import dialer.search.DialerSearchResult
import dialer.search.DialerSearchResult.ResultType
import kotlinx.coroutines.CoroutineScope

class SearchResultsAdapter(private val listener: ResultListener, coroutineScope: CoroutineScope) :
    RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>() {
    private val searchResults = AsyncDiffer(this, SearchResultDiffCallback(), coroutineScope)

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) =
        holder.bind(searchResults.currentList[position])

    /**
     * The view type is ignored, so every row inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, resultType: Int): ResultViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ResultViewHolder(PhoneDialerSearchResultBinding.inflate(layoutInflater, parent, false))
    }

    fun submitList(newSearchResult: List<DialerSearchResult>) {
        searchResults.submitList(newSearchResult)
    }

    override fun getItemCount() = searchResults.currentList.size

    interface ResultListener {
        fun onItemClick(result: DialerSearchResult)
        fun onActionLongClick(result: DialerSearchResult)
        fun onActionClick(result: DialerSearchResult)
        fun onItemLongClick(result: DialerSearchResult)
    }

    inner class ResultViewHolder(val binding: PhoneDialerSearchResultBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Stays null until the first bind, so clicks before that do nothing.
         */
        private var boundResult: DialerSearchResult? = null
        /**
         * The colour is looked up once per holder, not on every bind.
         */
        private val accentColor = ContextCompat.getColor(binding.root.context, R.color.accentColor)

        init {
            // The call button reports onItemClick and onItemLongClick, while the row itself
            // reports onActionClick and onActionLongClick.
            binding.callButton.setOnClickListener { boundResult?.let { listener.onItemClick(it) } }
            // This long click always returns true, so the event is consumed even when no result is
            // bound.
            binding.callButton.setOnLongClickListener {
                boundResult?.let { listener.onItemLongClick(it) }
                true
            }
            binding.root.setOnClickListener { boundResult?.let { listener.onActionClick(it) } }
            binding.root.setOnLongClickListener {
                // The row's long click is consumed only when a result is bound; otherwise it
                // returns false.
                boundResult?.let { listener.onActionLongClick(it); true } ?: false
            }
        }

        fun bind(searchResult: DialerSearchResult) {
            boundResult = searchResult
            binding.contactIcon.refreshAvatar()
            val firstLetter = searchResult.name.first().toString()
            binding.contactIcon.setLetter(firstLetter)
            // An avatar is applied only for phone-book entries, as a Uri, and extensions, as a
            // URL; other types show just the letter.
            searchResult.avatarUrl?.let {
                when (searchResult.type) {
                    ResultType.LOCAL_PHONE_BOOK -> binding.contactIcon.setUri(Uri.parse(it))
                    ResultType.EXTENSION -> binding.contactIcon.setAvatarUrl(it)
                    else -> {}
                }
            }
            val nameString = SpannableString(searchResult.name)
            val numberString = SpannableString(searchResult.number)

            // Each position tints exactly one character, from p to p+1; for example, positions 0
            // and 2 in "Anna" tint the first "A" and the second "n".
            searchResult.nameFoundCharactersPositions.forEach { startPosition ->
                nameString.setSpan(ForegroundColorSpan(accentColor), startPosition, startPosition+1, 0)
            }
            searchResult.numberFoundCharactersPositions.forEach { startPosition ->
                numberString.setSpan(ForegroundColorSpan(accentColor), startPosition, startPosition+1, 0)
            }

            binding.nameTextView.text = nameString
            binding.numberTextView.text = numberString

        }
    }
}
