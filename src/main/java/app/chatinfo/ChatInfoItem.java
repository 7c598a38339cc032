/*
 * Row contract; getItemType must match the view type of one registered renderer.
 */
package app.chatinfo;

public interface ChatInfoItem {
    int getItemType();
}
