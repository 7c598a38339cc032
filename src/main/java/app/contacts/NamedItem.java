/*
 * Contract for items exposing a numeric index and a name.
 */
package app.contacts;

public interface NamedItem {
    int getIndex();

    String getName();
}
