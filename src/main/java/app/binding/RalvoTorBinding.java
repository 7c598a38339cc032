/*
 * Binds R.layout.activity_meeting_settings, keeping its root ConstraintLayout, toolbar, join-link
 * switch and the switch's title text as final fields. inflate builds the view tree and calls bind.
 * bind requires the toolbar, app bar, switch and title IDs in that order, and throws a
 * NullPointerException naming the first one whose lookup returns null; only then is the root cast
 * to ConstraintLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class RalvoTorBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final SwitchCompat joinLinkSwitch;

    @NonNull
    public final TextView joinLinkTitleTextView;

    @NonNull
    public final Toolbar toolbar;

    private RalvoTorBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar toolbar,
            @NonNull AppBarLayout appBar, @NonNull SwitchCompat joinLinkSwitch,
            @NonNull TextView joinLinkTitleTextView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.joinLinkSwitch = joinLinkSwitch;
        this.joinLinkTitleTextView = joinLinkTitleTextView;
    }

    /**
     * Returns the root bind received. After inflate, that is the inflated layout itself, not the
     * parent it may have been added to.
     */
    @NonNull
    public ConstraintLayout getRootView() {
        return rootView;
    }

    @NonNull
    public static RalvoTorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RalvoTorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the call returns the layout's root. When attachment
        // is requested, it goes through parent.addView, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.activity_meeting_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RalvoTorBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The first two IDs, R.id.activity_module_toolbar and R.id.appBar, are the same ones
            // PhoneSettingsBinding requires.
            id = R.id.activity_module_toolbar;
            Toolbar toolbar = ViewFinder.findChildViewById(rootView, id);
            if (toolbar != null) {
                id = R.id.appBar;
                AppBarLayout appBar = ViewFinder.findChildViewById(rootView, id);
                if (appBar != null) {
                    id = R.id.joinLinkSwitch;
                    SwitchCompat joinLinkSwitch = ViewFinder.findChildViewById(rootView, id);
                    if (joinLinkSwitch != null) {
                        id = R.id.joinLinkTitleTextView;
                        TextView joinLinkTitleTextView = ViewFinder.findChildViewById(rootView, id);
                        if (joinLinkTitleTextView != null) {
                            return new RalvoTorBinding((ConstraintLayout) rootView, toolbar, appBar,
                                    joinLinkSwitch, joinLinkTitleTextView);
                        }
                    }
                }
            }
            break missingId;
        }
        // Reached only after break missingId, with id naming the first lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
