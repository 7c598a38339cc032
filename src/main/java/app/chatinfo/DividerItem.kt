/*
 * Chat-info entry with no data; its type 11 selects DividerDelegate for rendering.
 */
package app.chatinfo

class DividerItem : ChatInfoItem
{

    override fun getItemType() = 11

    companion object
}
