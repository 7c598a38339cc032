/*
 * Holds one resource identifier, assigned once in the static initializer.
 */
package app.resources;

public final class ViewIds {
    public static final int layoutId;

    static {
        layoutId = 2131362284;
    }
}
