/*
 * Data for the chat subject row with item type 1; TitleRenderer shows its name, which can be
 * changed in place.
 */
package app.chatinfo;

public class SubjectItem implements ChatInfoItem {

    private String name;

    public SubjectItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
