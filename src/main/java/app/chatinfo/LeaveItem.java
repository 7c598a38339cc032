/*
 * Data for the leave row with item type 7, holding the label that LeaveRenderer shows.
 */
package app.chatinfo;

public class LeaveItem implements ChatInfoItem {

    private String name;

    public LeaveItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getItemType() {
        return 7;
    }
}
