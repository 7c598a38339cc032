/*
 * Abstract binding base for a layout whose only referenced view is one TextView, with a
 * ChatViewModel as its variable. The concrete subclass passes the TextView and the ViewDataBinding
 * arguments up through the constructor and implements setViewModel. getViewModel only reports what
 * that implementation writes into mViewModel.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.licences.ChatViewModel;

/**
 * Data binding of the licence detail ({@code fragment_licence_detail}): its text follows viewModel.
 * FragmentLicenceDetailBinding is the one made for it.
 */
public abstract class TextInfoBinding extends ViewDataBinding {
    /**
     * Stays null until a subclass assigns it.
     */
    @Nullable
    protected ChatViewModel mViewModel;

    @NonNull
    public final TextView textView;

    protected TextInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
    }

    @Nullable
    public ChatViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setViewModel(@Nullable ChatViewModel viewModel);
}
