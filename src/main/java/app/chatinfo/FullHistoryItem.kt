/*
 * Chat-info entry with no data; its type 12 selects FullHistoryDelegate.
 */
package app.chatinfo

class FullHistoryItem : ChatInfoItem
{
    override fun getItemType() = 12

    companion object
}
