/*
 * Abstract data binding base for layouts built around one RecyclerView. Subclasses pass the list
 * to the protected constructor, which forwards the binding component, root and observed field
 * count to ViewDataBinding and stores the list once.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Data binding of a layout that is a single list (the licences list, {@code fragment_licences}); RecyclerBinding
 * is the one made for it.
 */
public abstract class LayoutBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;

    protected LayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
    }
}
