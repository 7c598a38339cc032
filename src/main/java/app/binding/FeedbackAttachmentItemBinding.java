/*
 * Binds one feedback attachment tile, giving typed access to its image button, remove button,
 * video button and video length label. bind checks five IDs in order, the card view among them,
 * and throws a NullPointerException naming the first missing one. inflate builds the tile and
 * delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class FeedbackAttachmentItemBinding {
  private final ConstraintLayout rootView;

  /**
   * Found under the attachmentImageView ID but typed as an ImageButton, so a layout with a plain
   * ImageView there fails the cast in bind.
   */
  public final ImageButton attachmentImageButton;

  public final ImageButton removeImageButton;

  public final ImageButton videoImageButton;

  public final TextView videoLengthTextView;

  /**
   * The card view is required by bind but gets no field here; it can be reached through getRoot.
   */
  private FeedbackAttachmentItemBinding(ConstraintLayout rootView,
      CardView attachmentCardView, ImageButton attachmentImageView,
      ImageButton removeImageButton, ImageButton videoImageButton,
      TextView videoLengthTextView) {
    this.rootView = rootView;
    this.attachmentImageButton = attachmentImageView;
    this.removeImageButton = removeImageButton;
    this.videoImageButton = videoImageButton;
    this.videoLengthTextView = videoLengthTextView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FeedbackAttachmentItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. The parent must be non-null when attachToParent is true, because it is
    // added to directly.
    View root = inflater.inflate(R.layout.item_feedback_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FeedbackAttachmentItemBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.attachmentCardView;
      CardView attachmentCardView = (CardView) ViewFinder.findChildView(rootView, id);
      if (attachmentCardView == null) {
        break missingId;
      }

      id = R.id.attachmentImageView;
      ImageButton attachmentImageView = (ImageButton) ViewFinder.findChildView(rootView, id);
      if (attachmentImageView == null) {
        break missingId;
      }

      id = R.id.removeImageButton;
      ImageButton removeImageButton = (ImageButton) ViewFinder.findChildView(rootView, id);
      if (removeImageButton == null) {
        break missingId;
      }

      id = R.id.videoImageButton;
      ImageButton videoImageButton = (ImageButton) ViewFinder.findChildView(rootView, id);
      if (videoImageButton == null) {
        break missingId;
      }

      id = R.id.videoLengthTextView;
      TextView videoLengthTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (videoLengthTextView == null) {
        break missingId;
      }

      // All five lookups succeeded. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new FeedbackAttachmentItemBinding((ConstraintLayout) rootView, attachmentCardView,
          attachmentImageView, removeImageButton, videoImageButton, videoLengthTextView);
    }
    // id holds the first ID whose lookup returned null, and that ID becomes the reported resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
