/*
 * Data-binding implementation for a layout whose single mapped view, a RecyclerView, is passed to
 * LayoutBinding's constructor. It has no variables or observed fields, so its dirty flag only
 * records whether a binding pass is pending: invalidateAll sets it and executeBindings clears it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerBinding extends LayoutBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    // dirty flag
    private long mDirtyFlags = -1;

    public RecyclerBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an array with one slot, which the private constructor casts to
        // RecyclerView.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1,
                sIncludes, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // mDirtyFlags starts at -1, with all bits set, so hasPendingBindings reports true until this clears it.
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any non-zero value keeps hasPendingBindings true until executeBindings runs.
            mDirtyFlags = 1;
        }
        // requestRebind is called after the lock is released.
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int variableId) {
        // Returns false because no fields are observed, so no change can mark this binding dirty.
        return false;
    }

    private RecyclerBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
                , (RecyclerView) bindings[0]
        );
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Called last, after the root tag is set, so the first pass is requested only once the
        // binding is fully set up.
        invalidateAll();
    }
}
