/*
 * Connects a data-bound screen to its views. The public constructor maps the view tree into three
 * slots, and the private one hands the included app bar binding and the fragment container to the
 * base class. No variables are bound, so this class's own dirty state is a single flag.
 * Invalidation, pending checks and execution all also forward to the included app bar binding,
 * which the code reaches as the inherited appBar field.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.snetconnect.mobile6.R;

/**
 * Data binding for {@code activity_licences}: index 0 is the root, 1 the included app bar (its own binding,
 * ViewDefaultAppBarBinding), 2 the fragment container. It binds no variables.
 */
public class FragmentContainerBinding extends BaseFragmentContainerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Maps view ids to binding slots: the app bar goes to 1 and the container to 2. These match
    // the indices the private constructor reads from the bindings array.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.app_bar, 1);
    sViewsWithIds.put(R.id.fragment_container, 2);
  }

  private long mDirtyFlags = -1L;

  public FragmentContainerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private FragmentContainerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0,
        new ViewDefaultAppBarBinding(bindingComponent, (View) bindings[1]),
        (FragmentContainerView) bindings[2]);
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    // invalidateAll reads appBar, so it runs last, after the base constructor has received the
    // included binding. It replaces the initial -1 with 1, which keeps hasPendingBindings true
    // until the first execution.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 1L;
    }
    appBar.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // With no pending flag of its own, the binding is still pending whenever the included app bar
    // has unapplied work.
    return appBar.hasPendingBindings();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
    // Nothing here is bound directly, so executing only clears the flag and lets the included app
    // bar apply its own pending bindings.
    appBar.executePendingBindings();
  }
}
