/*
 * Data for the chat header row with item type 3, holding a title set at construction plus a
 * subtitle and admin level that can be set later.
 */
package app.chatinfo;

public class ChatTitleItem implements ChatInfoItem {

    private String title;
    private String subtitle = "";
    /**
     * A value of -1 means no admin badge; ChatTitleRenderer shows the icon for any other value.
     */
    private int adminLevel = -1;

    public ChatTitleItem(String title) {
        this.title = title;
    }


    public int getAdminLevel() {
        return adminLevel;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
