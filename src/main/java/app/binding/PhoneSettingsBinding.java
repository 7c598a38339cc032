/*
 * Binds the phone settings screen from R.layout.activity_phone_settings, keeping its root
 * ConstraintLayout, the toolbar and the fragment container as final fields. inflate creates the
 * view tree and hands it to bind. bind checks the toolbar, app bar and fragment container IDs in
 * that order and throws a NullPointerException naming the first one whose lookup returns null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.appbar.AppBarLayout;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class PhoneSettingsBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    @NonNull
    public final Toolbar toolbar;

    private PhoneSettingsBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar toolbar,
            @NonNull AppBarLayout appBar, @NonNull FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.fragmentContainer = fragmentContainer;
    }

    @NonNull
    public ConstraintLayout getRootView() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout parameters from a
     * parent.
     */
    @NonNull
    public static PhoneSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhoneSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null, because the root is attached through
        // parent.addView after inflation.
        View root = inflater.inflate(R.layout.activity_phone_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhoneSettingsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.activity_module_toolbar;
            Toolbar toolbar = ViewFinder.findChildViewById(rootView, id);
            if (toolbar != null) {
                id = R.id.appBar;
                AppBarLayout appBar = ViewFinder.findChildViewById(rootView, id);
                if (appBar != null) {
                    id = R.id.fragmentContainer;
                    FragmentContainerView fragmentContainer = ViewFinder.findChildViewById(rootView, id);
                    if (fragmentContainer != null) {
                        // The root is cast after all three lookups, so a root that is not a
                        // ConstraintLayout fails here with ClassCastException.
                        return new PhoneSettingsBinding((ConstraintLayout) rootView, toolbar, appBar, fragmentContainer);
                    }
                }
            }
            break missingId;
        }
        // Reached only through break missingId, with id holding the ID whose lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
