/*
 * Marker row whose item type 5 routes it to AddParticipantRenderer.
 */
package app.chatinfo;

public class AddParticipantItem implements ChatInfoItem {
    @Override
    public int getItemType() {
        return 5;
    }
}
