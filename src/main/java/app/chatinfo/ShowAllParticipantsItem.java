/*
 * Marker row whose item type 6 routes it to ShowAllParticipantsRenderer.
 */
package app.chatinfo;

public class ShowAllParticipantsItem implements ChatInfoItem {
    @Override
    public int getItemType() {
        return 6;
    }
}
