/*
 * Holds the views of the edit-participants dialog: a LinearLayout root and a DefaultAppBarBinding
 * wrapping its toolbar include. inflate builds the tree from
 * R.layout.dialog_fragment_edit_participants, adds it to a parent if asked, then calls bind. bind
 * looks up each required child and either returns the binding or throws a NullPointerException
 * that names the first id it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class EditParticipantsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DefaultAppBarBinding editParticipantsToolbar;

  private EditParticipantsBinding(@NonNull LinearLayout rootView,
      @NonNull DefaultAppBarBinding editParticipantsToolbar,
      @NonNull FrameLayout participantsFrameLayout) {
    this.rootView = rootView;
    this.editParticipantsToolbar = editParticipantsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditParticipantsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The toolbar id points at an included layout, so the view found here is passed to
      // DefaultAppBarBinding.bind and kept as that binding rather than as a plain view.
      id = R.id.editParticipantsToolbarLayout;
      View editParticipantsToolbarLayout = ViewFinder.findChildViewById(rootView, id);
      if (editParticipantsToolbarLayout == null) {
        break missingId;
      }
      DefaultAppBarBinding editParticipantsToolbar = DefaultAppBarBinding.bind(editParticipantsToolbarLayout);

      // bind also requires participantsFrameLayout, so a layout without that id fails here.
      id = R.id.participantsFrameLayout;
      FrameLayout participantsFrameLayout = ViewFinder.findChildViewById(rootView, id);
      if (participantsFrameLayout == null) {
        break missingId;
      }

      return new EditParticipantsBinding((LinearLayout) rootView, editParticipantsToolbar,
          participantsFrameLayout);
    }
    // This is reached only through a break, so id still holds the id whose lookup returned null,
    // and getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static EditParticipantsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given attachToParent false, so parent only supplies layout params. The view
    // is then added by hand below. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_fragment_edit_participants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
