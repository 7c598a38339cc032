/*
 * Searches a view tree depth first in child-index order and returns the first view whose id
 * matches, the root included. findChildView and findView only forward to findChildViewById, so all
 * three return the same view.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a view by id below a root view, for the view binding classes: the root itself when it has the id, else the
 * first matching child of a view group, searched depth first; null when none has it.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * The cast is unchecked: with generics erased, a view of the wrong class surfaces as a
     * ClassCastException where the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (rootView == null) {
            return null;
        }
        if (rootView.getId() == id) {
            return (T) rootView;
        }
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            // A null result from one child only moves the loop on to the next sibling; the first
            // non-null hit ends the whole search.
            T found = findChildViewById(group.getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T extends View> T findChildView(View rootView, int id) {
        return findChildViewById(rootView, id);
    }

    public static <T extends View> T findView(View rootView, int id) {
        return findChildViewById(rootView, id);
    }
}
