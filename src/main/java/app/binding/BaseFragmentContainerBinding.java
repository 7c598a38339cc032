/*
 * Abstract data binding base that keeps the two views of the container screen in final fields and
 * passes the binding component, root and local field count unchanged to ViewDataBinding.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

/**
 * Data binding of a screen that is an app bar over one fragment container ({@code activity_licences});
 * FragmentContainerBinding is the one made for it.
 */
public abstract class BaseFragmentContainerBinding extends ViewDataBinding {
    /**
     * A nested binding for the included app bar, not a view itself.
     */
    @NonNull
    public final ViewDefaultAppBarBinding appBar;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    protected BaseFragmentContainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ViewDefaultAppBarBinding appBar, FragmentContainerView fragmentContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.fragmentContainer = fragmentContainer;
    }
}
