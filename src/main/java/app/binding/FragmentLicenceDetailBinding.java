/*
 * Keeps one text view in step with an observable ChatViewModel. setViewModel registers the model
 * in observed slot 0, and later property changes come back through onFieldChange. Both paths set
 * dirty bits under the instance lock before a rebind is scheduled. executeBindings then takes and
 * clears those bits and writes the model's text, or null when no model is set.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.adapters.TextViewUtils;
import app.licences.ChatViewModel;

/**
 * Data binding for {@code fragment_licence_detail}: index 0 is the scrolling root, index 1 the text view
 * (tag binding_1), whose text is viewModel's getText().
 */
public class FragmentLicenceDetailBinding extends TextInfoBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  @NonNull
  private final ScrollView container;

  // Dirty flags: 0x1 the whole object, 0x2 one of its properties, 0x4 a full rebind.
  private long mDirtyFlags = -1L;

  public FragmentLicenceDetailBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private FragmentLicenceDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1, (TextView) bindings[1]);
    this.textView.setTag(null);
    this.container = (ScrollView) bindings[0];
    this.container.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only the full-rebind bit is set here, replacing the initial -1. Any nonzero value is
        // enough to make executeBindings rewrite the text.
        mDirtyFlags = 4L;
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
    // Slot 0 is the only observed object, so changes from any other slot are ignored and return
    // false.
    if (localFieldId == 0) {
      synchronized(this) {
          // fieldId 0 means the whole model changed and sets 0x1; any other property id sets 0x2.
          // For example, flags 0 with fieldId 5 become 0x2.
          mDirtyFlags |= fieldId == 0 ? 0x1L : 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable ChatViewModel viewModel) {
    // Moves the change listener from the previous model to this one, so the old model no longer
    // triggers rebinds here.
    updateRegistration(0, viewModel);
    this.mViewModel = viewModel;
    synchronized(this) {
        mDirtyFlags |= 0x1L;
    }
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        // Taking and clearing the flags under the lock means a change that arrives during binding
        // sets fresh bits for the next pass instead of being lost.
        mDirtyFlags = 0;
    }
    ChatViewModel viewModel = this.mViewModel;
    // The 0x7 mask covers all three dirty bits. For example, flags 0x2 give 0x2 & 0x7 = 2, which
    // is nonzero, so the text is reread.
    if ((dirtyFlags & 0x7L) != 0) {
        TextViewUtils.setTextIfChanged(this.textView, viewModel != null ? viewModel.getText() : null);
    }
  }
}
