/*
 * Tells DiffUtil which dialer search results are the same entry and when a matched row must be
 * bound again.
 */
package app.dialer

import androidx.recyclerview.widget.DiffUtil
import dialer.search.DialerSearchResult

/**
 * Found-character positions count as content, so a change in highlighting alone rebinds the row.
 */
class SearchResultDiffCallback : DiffUtil.ItemCallback<DialerSearchResult>() {
    /**
     * type and id are not compared here, because areItemsTheSame has already matched them.
     */
    override fun areContentsTheSame(oldItem: DialerSearchResult, newItem: DialerSearchResult): Boolean {
        return oldItem.name == newItem.name && oldItem.number == newItem.number && oldItem.avatarUrl == newItem.avatarUrl &&
                oldItem.nameFoundCharactersPositions == newItem.nameFoundCharactersPositions &&
                oldItem.numberFoundCharactersPositions == newItem.numberFoundCharactersPositions
    }

    override fun areItemsTheSame(oldItem: DialerSearchResult, newItem: DialerSearchResult): Boolean {
        // Identity is the pair of type and id, so the same id under two result types gives two
        // separate rows.
        return oldItem.type == newItem.type && oldItem.id == newItem.id
    }
}
