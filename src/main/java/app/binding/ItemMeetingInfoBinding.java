/*
 * Binds a ChatViewModel's text into a TextView inside a ConstraintLayout through the data-binding
 * framework. setState registers the model for change notifications and marks the binding dirty.
 * Model changes arrive through onFieldChange and add dirty bits. executeBindings then copies the
 * model's text into the view once per batch of changes.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.adapters.TextViewUtils;
import app.licences.ChatViewModel;

public class ItemMeetingInfoBinding extends TextBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes =
  null;

  @Nullable
  private static final SparseIntArray sViewsWithIds =
  null;
  @NonNull
  private final ConstraintLayout container;

  // Dirty flags: 0x1 the whole object, 0x2 one of its properties, 0x4 a full rebind.
  private long mDirtyFlags = -1L;

  public ItemMeetingInfoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private ItemMeetingInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
        , (TextView) bindings[1]
        );
    this.textView.setTag(null);
    this.container = (ConstraintLayout) bindings[0];
    this.container.setTag(null);
    setRootTag(root);
    // Leaves only the full-rebind bit set, so the first executeBindings runs even before any state
    // is given.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeData((ChatViewModel) object, fieldId);
    }
    return false;
  }
  private boolean onChangeData(ChatViewModel Data, int fieldId) {
    // fieldId 0 marks the whole model as changed. Any id other than 0 or 3 returns false and sets
    // no bit.
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 3) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setState(@Nullable ChatViewModel Data) {
      updateRegistration(0, Data);
      this.state = Data;
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      notifyPropertyChanged(5);
      super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are read and cleared under the lock, so a change arriving during binding sets new
    // bits for the next pass instead of being lost.
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    String dataString = null;
    ChatViewModel Data = this.state;

    // Example: setState on a fresh binding leaves 0x4 | 0x1 = 0x5, and 0x5 & 0x7 is non-zero, so
    // the text is read. With a null model, dataString stays null and null is passed on to the
    // view.
    if ((dirtyFlags & 0x7L) != 0) {
            if (Data != null) {
                dataString = Data.getText();
            }
    }
    if ((dirtyFlags & 0x7L) != 0) {
        TextViewUtils.setTextIfChanged(this.textView, dataString);
    }
  }
}
