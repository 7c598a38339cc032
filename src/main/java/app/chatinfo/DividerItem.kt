package app.chatinfo

class DividerItem : ChatInfoItem
{

    // Must equal DividerDelegate.getViewType, which also returns 11.
    override val itemType = 11

    companion object
}
