/*
 * Data for the delete row with item type 8, carrying the label text that DeleteRenderer shows.
 */
package app.chatinfo;

public class DeleteItem implements ChatInfoItem {

    private String name;

    public DeleteItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getItemType() {
        return 8;
    }
}
