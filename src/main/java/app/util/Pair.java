/*
 * Final fields fix the references; without equals or hashCode, two pairs of equal values still
 * differ as keys.
 */
package app.util;

/**
 * Two values held together (a chat message with its sender, an old and a new list item).
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
