/*
 * Marker row whose item type 9 routes it to CreateConferenceRenderer.
 */
package app.chatinfo;

public class CreateConferenceItem implements ChatInfoItem {
    @Override
    public int getItemType() {
        return 9;
    }
}
