/*
 * Abstract data-binding base for a layout with one TextView. It stores a ChatViewModel in the
 * protected state field, read through getState, and leaves setState and the binding logic to a
 * subclass.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.licences.ChatViewModel;

public abstract class TextBinding extends ViewDataBinding {
    protected ChatViewModel state;

    @NonNull
    public final TextView textView;

    protected TextBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView= textView;
    }

    public ChatViewModel getState() {
        return state;
    }

    public abstract void setState(ChatViewModel state);
}
