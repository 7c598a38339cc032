/*
 * Chat-info entry, hidden unless visible is true, whose type 10 selects AssignButtonDelegate.
 */
package app.chatinfo

class AssignButtonItem(val visible: Boolean = false) : ChatInfoItem
{
    override fun getItemType() = 10

    companion object
}
