// Stand-in for androidx.databinding.ViewDataBinding of the data binding runtime (databinding-runtime is not
// served here): finds the tagged views of an inflated layout ("layout/<name>_N" on the root, "binding_N" on
// the others, or the ids given), watches the observables bound to it and runs executeBindings again, on the
// main thread, after each change.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {

    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final View mRoot;
    protected final DataBindingComponent mBindingComponent;
    private final FieldListener[] mLocalFieldObservers;
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = (DataBindingComponent) bindingComponent;
        mRoot = root;
        mLocalFieldObservers = new FieldListener[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    protected void setRootTag(View view) {
        // Kept as the view's plain tag, replacing any String tag; the library uses the separate
        // R.id.dataBinding tag key.
        view.setTag(this);
    }

    protected void setRootTag(View[] views) {
        for (View view : views) {
            view.setTag(this);
        }
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /**
     * Abstract in the library; here a binding that does not override it takes no variable and
     * gives false.
     */
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // A plain main-thread post; the library waits for the next frame through Choreographer and
        // holds off while a lifecycle owner is not started.
        MAIN.post(mRebindRunnable);
    }

    /** Watches observable as local field localFieldId (null stops watching); true when it changed. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener old = mLocalFieldObservers[localFieldId];
        if (old != null && old.target == observable) {
            return false;
        }
        if (old != null) {
            old.target.removeOnPropertyChangedCallback(old);
            mLocalFieldObservers[localFieldId] = null;
        }
        if (observable != null) {
            FieldListener listener = new FieldListener(localFieldId, observable);
            mLocalFieldObservers[localFieldId] = listener;
            // The observable keeps this binding reachable through the listener until it is
            // unregistered; the library's listener holds the binding through a weak reference.
            observable.addOnPropertyChangedCallback(listener);
        }
        // This is also true when null is given and nothing was registered; the library gives false
        // then.
        return true;
    }

    protected boolean unregisterFrom(int localFieldId) {
        return updateRegistration(localFieldId, null);
    }

    static ViewDataBinding getBinding(View view) {
        if (view != null && view.getTag() instanceof ViewDataBinding) {
            return (ViewDataBinding) view.getTag();
        }
        return null;
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View[] roots, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        for (View root : roots) {
            mapBindings(root, bindings, viewsWithIds, true);
        }
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (getBinding(view) != null) {
            return;
        }
        Object objTag = view.getTag();
        String tag = objTag instanceof String ? (String) objTag : null;
        boolean isBound = false;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            int index = tagIndex(tag, tag.lastIndexOf('_') + 1);
            if (index >= 0 && index < bindings.length) {
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
                isBound = true;
            }
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            int index = tagIndex(tag, BINDING_TAG_PREFIX.length());
            if (index >= 0 && index < bindings.length) {
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
                isBound = true;
            }
        }
        if (!isBound && viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                Object childTag = child.getTag();
                if (childTag instanceof String && ((String) childTag).startsWith("layout")) {
                    // an included layout with a binding of its own: found by its id, not entered
                    if (viewsWithIds != null && child.getId() != View.NO_ID) {
                        int index = viewsWithIds.get(child.getId(), -1);
                        if (index >= 0 && bindings[index] == null) {
                            // Stores the included view itself; the library stores a binding made
                            // for it from includes, which this stub ignores.
                            bindings[index] = child;
                        }
                    }
                    continue;
                }
                mapBindings(child, bindings, viewsWithIds, false);
            }
        }
    }

    private static int tagIndex(String tag, int start) {
        if (start <= 0 || start >= tag.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private final class FieldListener extends Observable.OnPropertyChangedCallback {
        final int localFieldId;
        final Observable target;

        FieldListener(int localFieldId, Observable target) {
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (onFieldChange(localFieldId, sender, propertyId)) {
                requestRebind();
            }
        }
    }

    /** The layouts included with a binding of their own: names, indexes in the bindings array and layout ids. */
    protected static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }
}
