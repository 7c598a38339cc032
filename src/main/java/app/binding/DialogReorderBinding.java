/*
 * Binds the dialog_fragment_reorder layout, a ConstraintLayout root with a RecyclerView and a
 * Toolbar, to typed fields. inflate builds the layout and hands the root to bind. bind requires
 * both children and throws NullPointerException naming the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class DialogReorderBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView reorderRecyclerView;

    @NonNull
    public final Toolbar toolbar;

    private DialogReorderBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView reorderRecyclerView, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.reorderRecyclerView = reorderRecyclerView;
        this.toolbar = toolbar;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogReorderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the layout root itself, which bind needs, while
        // still giving it layout params from parent; the manual addView covers attachToParent.
        View root = inflater.inflate(R.layout.dialog_fragment_reorder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogReorderBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // The recycler view is checked first, so if both children are absent the message names
        // reorderRecyclerView, not toolbar.
        missingId: {
            id = R.id.reorderRecyclerView;
            RecyclerView reorderRecyclerView = ViewFinder.findChildViewById(rootView, id);
            if (reorderRecyclerView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewFinder.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The cast runs after both lookups; a root that is not a ConstraintLayout throws
            // ClassCastException here.
            return new DialogReorderBinding((ConstraintLayout) rootView, reorderRecyclerView,
                    toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
