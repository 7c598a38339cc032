/*
 * Holds one dialer search hit: display fields, the indices of matched characters in name and
 * number, an optional extension or contact record, and its source type.
 */
package dialer.search

import app.chat.Extension
import app.contacts4.ContactInfo

data class DialerSearchResult(
    val id: String,
    val type: ResultType,
    val avatarUrl: String?,
    val name: String,
    val number: String,
    val nameFoundCharactersPositions: List<Int>,
    val numberFoundCharactersPositions: List<Int>,
    val extension: Extension?,
    val contactInfo: ContactInfo?,
) {
    /**
     * Identifies which source produced the result.
     */
    enum class ResultType {
        EXTENSION,
        CENTRAL_PHONE_BOOK,
        LOCAL_PHONE_BOOK
    }
}
