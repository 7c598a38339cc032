/*
 * Binds the app-bar layout when a data-bound screen includes it. The public constructor asks
 * ViewDataBinding to collect the tagged views. The private one then casts them into appBarLayout
 * and toolbar, tags the root and marks the binding dirty. The rebind that follows runs
 * executeBindings, which only clears the dirty flag, because nothing in this layout is bound to
 * data.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Data binding for the {@code view_default_app_bar} layout where a data-bound screen includes it (the licences
 * screen). It binds no variables: index 0 is the app bar root, index 1 the toolbar (tag binding_1).
 */
public class ViewDefaultAppBarBinding extends ViewDataBinding {

  /**
   * Both static tables are null because the layout has no included layouts and no views that are
   * found only by id, so mapBindings locates both views by their tags.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The value -1 sets every bit; the constructor's invalidateAll narrows it to the single bit 1
   * right away.
   */
  private long mDirtyFlags = -1L;

  public ViewDefaultAppBarBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The 2 sizes the array that mapBindings fills, matching the two casts in the private
    // constructor.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private ViewDefaultAppBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Zero local fields: there is nothing observable to watch, which is why onFieldChange returns
    // false.
    super(bindingComponent, root, 0);
    this.appBarLayout = (AppBarLayout) bindings[0];
    this.toolbar = (Toolbar) bindings[1];
    // The binding tag has served its purpose once mapBindings has run, so it is cleared from the
    // toolbar.
    this.toolbar.setTag(null);
    // Lets ViewDataBinding find this binding again from the root view.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // One bit is enough because the layout has no variables that could be dirty on their own.
        mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        return mDirtyFlags != 0;
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // There is nothing to bind here. Clearing the flag is what makes hasPendingBindings turn
        // false after a rebind.
        mDirtyFlags = 0;
    }
  }
}
