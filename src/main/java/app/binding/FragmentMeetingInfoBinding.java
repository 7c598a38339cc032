/*
 * Gives typed access to the views of the meeting info fragment layout. These are action buttons, a
 * scrolling content area, progress views, an error text, a toolbar, and rows that each hold an
 * ImageView, a label TextView and a value TextView inside their own ConstraintLayout. Callers
 * create an instance with inflate, which inflates the layout and hands the root to bind, or call
 * bind directly on a tree they already have. bind resolves every required id in turn and either
 * constructs the binding in one step or throws naming the first id it could not find. A returned
 * instance therefore never holds a null view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class FragmentMeetingInfoBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind casts the view it receives to this type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cloneButton;

  @NonNull
  public final ScrollView contentScrollView;

  @NonNull
  public final Button deleteButton;

  /**
   * Rows follow one pattern: a ConstraintLayout wrapping a label and a value text, with ids
   * sharing a prefix such as descriptionMeetingInfo. The duration, number, organizer, participant,
   * start, status and subject rows repeat it.
   */
  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final ConstraintLayout descriptionLayout;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView durationLabel;

  @NonNull
  public final ConstraintLayout durationLayout;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final Button endButton;

  @NonNull
  public final TextView isPublicLabel;

  @NonNull
  public final ConstraintLayout isPublicLayout;

  @NonNull
  public final Button joinButton;

  @NonNull
  public final TextView meetingFetchErrorText;

  @NonNull
  public final LinearLayout meetingInfoContent;

  /**
   * This is a binding for the included toolbar layout rather than a view. bind builds it from the
   * view found under the meetingInfoToolbarLayout id.
   */
  @NonNull
  public final DefaultAppBarBinding toolbarBinding;

  @NonNull
  public final TextView numberLabel;

  @NonNull
  public final ConstraintLayout numberLayout;

  @NonNull
  public final TextView numberText;

  @NonNull
  public final TextView organizerLabel;

  @NonNull
  public final ConstraintLayout organizerLayout;

  @NonNull
  public final TextView organizerText;

  @NonNull
  public final TextView participantLabel;

  @NonNull
  public final ConstraintLayout participantLayout;

  @NonNull
  public final TextView participantText;

  @NonNull
  public final FrameLayout progressFrame;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView startLabel;

  @NonNull
  public final ConstraintLayout startLayout;

  @NonNull
  public final TextView startText;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final ConstraintLayout statusLayout;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subjectLabel;

  @NonNull
  public final ConstraintLayout subjectLayout;

  @NonNull
  public final TextView subjectText;

  /**
   * Private, so only bind can create an instance, and only after every lookup succeeded.
   * Parameters arrive in bind's lookup order and fields are assigned from them.
   */
  private FragmentMeetingInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cloneButton,
      @NonNull ScrollView contentScrollView, @NonNull Button deleteButton,
      @NonNull ImageView descriptionIcon, @NonNull TextView descriptionLabel,
      @NonNull ConstraintLayout descriptionLayout, @NonNull TextView descriptionText,
      @NonNull ImageView durationIcon, @NonNull TextView durationLabel,
      @NonNull ConstraintLayout durationLayout, @NonNull TextView durationText,
      @NonNull Button endButton, @NonNull ImageView isPublicIcon, @NonNull TextView isPublicLabel,
      @NonNull ConstraintLayout isPublicLayout, @NonNull TextView isPublicText,
      @NonNull Button joinButton, @NonNull TextView meetingFetchErrorText,
      @NonNull LinearLayout meetingInfoContent, @NonNull ProgressBar meetingInfoProgressBar,
      @NonNull DefaultAppBarBinding toolbarBinding, @NonNull ImageView numberIcon,
      @NonNull TextView numberLabel, @NonNull ConstraintLayout numberLayout,
      @NonNull TextView numberText, @NonNull ImageView organizerIcon,
      @NonNull TextView organizerLabel, @NonNull ConstraintLayout organizerLayout,
      @NonNull TextView organizerText, @NonNull ImageView participantIcon,
      @NonNull TextView participantLabel, @NonNull ConstraintLayout participantLayout,
      @NonNull TextView participantText, @NonNull FrameLayout progressFrame,
      @NonNull Button startButton, @NonNull ImageView startIcon, @NonNull TextView startLabel,
      @NonNull ConstraintLayout startLayout, @NonNull TextView startText,
      @NonNull ImageView statusIcon, @NonNull TextView statusLabel,
      @NonNull ConstraintLayout statusLayout, @NonNull TextView statusText,
      @NonNull ImageView subjectIcon, @NonNull TextView subjectLabel,
      @NonNull ConstraintLayout subjectLayout, @NonNull TextView subjectText) {
    // Only references are stored; nothing here changes view state, so text and visibility stay as
    // the layout set them until the caller acts.
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cloneButton = cloneButton;
    this.contentScrollView = contentScrollView;
    this.deleteButton = deleteButton;
    this.descriptionLabel = descriptionLabel;
    this.descriptionLayout = descriptionLayout;
    this.descriptionText = descriptionText;
    this.durationLabel = durationLabel;
    this.durationLayout = durationLayout;
    this.durationText = durationText;
    this.endButton = endButton;
    this.isPublicLabel = isPublicLabel;
    this.isPublicLayout = isPublicLayout;
    this.joinButton = joinButton;
    this.meetingFetchErrorText = meetingFetchErrorText;
    this.meetingInfoContent = meetingInfoContent;
    this.toolbarBinding = toolbarBinding;
    this.numberLabel = numberLabel;
    this.numberLayout = numberLayout;
    this.numberText = numberText;
    this.organizerLabel = organizerLabel;
    this.organizerLayout = organizerLayout;
    this.organizerText = organizerText;
    this.participantLabel = participantLabel;
    this.participantLayout = participantLayout;
    this.participantText = participantText;
    this.progressFrame = progressFrame;
    this.startButton = startButton;
    this.startLabel = startLabel;
    this.startLayout = startLayout;
    this.startText = startText;
    this.statusLabel = statusLabel;
    this.statusLayout = statusLayout;
    this.statusText = statusText;
    this.subjectLabel = subjectLabel;
    this.subjectLayout = subjectLayout;
    this.subjectText = subjectText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout on each call; it is the view that inflate adds to the
    // parent when asked to attach.
    return rootView;
  }

  @NonNull
  public static FragmentMeetingInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below, so inflate returns the layout root itself, which
    // bind needs, rather than the parent it would return after attaching. The parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.fragment_meeting_info, parent, false);
    // attachToParent true requires a non-null parent, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind applies the same checks to freshly inflated views as to views passed in, so a layout
    // edit that drops an id fails here at inflate time.
    return bind(root);
  }

  /**
   * Usable on a root inflated elsewhere. It succeeds only if all 48 ids resolve under rootView and
   * the root is a ConstraintLayout.
   */
  @NonNull
  public static FragmentMeetingInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any failed check breaks to the statement after this block with id still set to the last id
    // tried, which lets the thrown message name it.
    missingId: {
      // Lookups run in alphabetical order of id name. When several views are absent, the exception
      // names only the first of them in that order.
      id = R.id.buttonsMeetingInfoLinearLayout;
      LinearLayout buttonsLayout = ViewFinder.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cloneMeetingInfoButton;
      Button cloneButton = ViewFinder.findChildViewById(rootView, id);
      if (cloneButton == null) {
        break missingId;
      }

      // Each found view is assigned straight to a typed local. A view of another class under this
      // id therefore ends in ClassCastException rather than the missing-view exception.
      id = R.id.contentMeetingInfoScrollView;
      ScrollView contentScrollView = ViewFinder.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.deleteMeetingInfoButton;
      Button deleteButton = ViewFinder.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // Icon lookups are required like the rest, so removing an icon from the layout makes bind
      // throw.
      id = R.id.descriptionMeetingInfoImageView;
      ImageView descriptionIcon = ViewFinder.findChildViewById(rootView, id);
      if (descriptionIcon == null) {
        break missingId;
      }

      id = R.id.descriptionMeetingInfoLabel;
      TextView descriptionLabel = ViewFinder.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.descriptionMeetingInfoLayout;
      ConstraintLayout descriptionLayout = ViewFinder.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = R.id.descriptionMeetingInfoTextView;
      TextView descriptionText = ViewFinder.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.durationMeetingInfoImageView;
      ImageView durationIcon = ViewFinder.findChildViewById(rootView, id);
      if (durationIcon == null) {
        break missingId;
      }

      id = R.id.durationMeetingInfoLabel;
      TextView durationLabel = ViewFinder.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      id = R.id.durationMeetingInfoLayout;
      ConstraintLayout durationLayout = ViewFinder.findChildViewById(rootView, id);
      if (durationLayout == null) {
        break missingId;
      }

      id = R.id.durationMeetingInfoTextView;
      TextView durationText = ViewFinder.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.endMeetingInfoButton;
      Button endButton = ViewFinder.findChildViewById(rootView, id);
      if (endButton == null) {
        break missingId;
      }

      id = R.id.isPublicMeetingInfoImageView;
      ImageView isPublicIcon = ViewFinder.findChildViewById(rootView, id);
      if (isPublicIcon == null) {
        break missingId;
      }

      id = R.id.isPublicMeetingInfoLabel;
      TextView isPublicLabel = ViewFinder.findChildViewById(rootView, id);
      if (isPublicLabel == null) {
        break missingId;
      }

      id = R.id.isPublicMeetingInfoLayout;
      ConstraintLayout isPublicLayout = ViewFinder.findChildViewById(rootView, id);
      if (isPublicLayout == null) {
        break missingId;
      }

      id = R.id.isPublicMeetingInfoTextView;
      TextView isPublicText = ViewFinder.findChildViewById(rootView, id);
      if (isPublicText == null) {
        break missingId;
      }

      id = R.id.joinMeetingInfoButton;
      Button joinButton = ViewFinder.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      // Required like every other view; a layout that lacks this error text cannot be bound by
      // this class.
      id = R.id.meetingFetchErrorTextView;
      TextView meetingFetchErrorText = ViewFinder.findChildViewById(rootView, id);
      if (meetingFetchErrorText == null) {
        break missingId;
      }

      id = R.id.meetingInfoContent;
      LinearLayout meetingInfoContent = ViewFinder.findChildViewById(rootView, id);
      if (meetingInfoContent == null) {
        break missingId;
      }

      id = R.id.meetingInfoProgressBar;
      ProgressBar meetingInfoProgressBar = ViewFinder.findChildViewById(rootView, id);
      if (meetingInfoProgressBar == null) {
        break missingId;
      }

      // The toolbar id marks the root of an included layout, so it is fetched as a plain View and
      // only its null check happens here.
      id = R.id.meetingInfoToolbarLayout;
      View toolbarView = ViewFinder.findChildViewById(rootView, id);
      if (toolbarView == null) {
        break missingId;
      }
      // Built before the remaining lookups. If a later id is missing, this binding is discarded
      // and the exception names that later id.
      DefaultAppBarBinding toolbarBinding = DefaultAppBarBinding.bind(toolbarView);

      // The number row begins here. Its four ids, like every row's, come in the order image,
      // label, layout, text because of the alphabetical ordering.
      id = R.id.numberMeetingInfoImageView;
      ImageView numberIcon = ViewFinder.findChildViewById(rootView, id);
      if (numberIcon == null) {
        break missingId;
      }

      id = R.id.numberMeetingInfoLabel;
      TextView numberLabel = ViewFinder.findChildViewById(rootView, id);
      if (numberLabel == null) {
        break missingId;
      }

      id = R.id.numberMeetingInfoLayout;
      ConstraintLayout numberLayout = ViewFinder.findChildViewById(rootView, id);
      if (numberLayout == null) {
        break missingId;
      }

      id = R.id.numberMeetingInfoTextView;
      TextView numberText = ViewFinder.findChildViewById(rootView, id);
      if (numberText == null) {
        break missingId;
      }

      id = R.id.organizerMeetingInfoImageView;
      ImageView organizerIcon = ViewFinder.findChildViewById(rootView, id);
      if (organizerIcon == null) {
        break missingId;
      }

      id = R.id.organizerMeetingInfoLabel;
      TextView organizerLabel = ViewFinder.findChildViewById(rootView, id);
      if (organizerLabel == null) {
        break missingId;
      }

      id = R.id.organizerMeetingInfoLayout;
      ConstraintLayout organizerLayout = ViewFinder.findChildViewById(rootView, id);
      if (organizerLayout == null) {
        break missingId;
      }

      id = R.id.organizerMeetingInfoTextView;
      TextView organizerText = ViewFinder.findChildViewById(rootView, id);
      if (organizerText == null) {
        break missingId;
      }

      id = R.id.participantMeetingInfoImageView;
      ImageView participantIcon = ViewFinder.findChildViewById(rootView, id);
      if (participantIcon == null) {
        break missingId;
      }

      id = R.id.participantMeetingInfoLabel;
      TextView participantLabel = ViewFinder.findChildViewById(rootView, id);
      if (participantLabel == null) {
        break missingId;
      }

      id = R.id.participantMeetingInfoLayout;
      ConstraintLayout participantLayout = ViewFinder.findChildViewById(rootView, id);
      if (participantLayout == null) {
        break missingId;
      }

      id = R.id.participantMeetingInfoTextView;
      TextView participantText = ViewFinder.findChildViewById(rootView, id);
      if (participantText == null) {
        break missingId;
      }

      // progressMeetingFrameLayout sorts after the participant ids, which places this FrameLayout
      // lookup between the participant and start rows.
      id = R.id.progressMeetingFrameLayout;
      FrameLayout progressFrame = ViewFinder.findChildViewById(rootView, id);
      if (progressFrame == null) {
        break missingId;
      }

      // startMeetingInfoButton sorts before the start row's image, label, layout and text ids, so
      // the start button is checked ahead of that row.
      id = R.id.startMeetingInfoButton;
      Button startButton = ViewFinder.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.startMeetingInfoImageView;
      ImageView startIcon = ViewFinder.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      id = R.id.startMeetingInfoLabel;
      TextView startLabel = ViewFinder.findChildViewById(rootView, id);
      if (startLabel == null) {
        break missingId;
      }

      id = R.id.startMeetingInfoLayout;
      ConstraintLayout startLayout = ViewFinder.findChildViewById(rootView, id);
      if (startLayout == null) {
        break missingId;
      }

      id = R.id.startMeetingInfoTextView;
      TextView startText = ViewFinder.findChildViewById(rootView, id);
      if (startText == null) {
        break missingId;
      }

      id = R.id.statusMeetingInfoImageView;
      ImageView statusIcon = ViewFinder.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusMeetingInfoLabel;
      TextView statusLabel = ViewFinder.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.statusMeetingInfoLayout;
      ConstraintLayout statusLayout = ViewFinder.findChildViewById(rootView, id);
      if (statusLayout == null) {
        break missingId;
      }

      id = R.id.statusMeetingInfoTextView;
      TextView statusText = ViewFinder.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subjectMeetingInfoImageView;
      ImageView subjectIcon = ViewFinder.findChildViewById(rootView, id);
      if (subjectIcon == null) {
        break missingId;
      }

      id = R.id.subjectMeetingInfoLabel;
      TextView subjectLabel = ViewFinder.findChildViewById(rootView, id);
      if (subjectLabel == null) {
        break missingId;
      }

      id = R.id.subjectMeetingInfoLayout;
      ConstraintLayout subjectLayout = ViewFinder.findChildViewById(rootView, id);
      if (subjectLayout == null) {
        break missingId;
      }

      // This is the last lookup; once it passes, every local handed to the constructor is
      // non-null.
      id = R.id.subjectMeetingInfoTextView;
      TextView subjectText = ViewFinder.findChildViewById(rootView, id);
      if (subjectText == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
      // type, such as each row's label and value TextViews, so a swap still compiles and wires the
      // wrong view to a field.
      return new FragmentMeetingInfoBinding((ConstraintLayout) rootView, buttonsLayout, cloneButton,
          contentScrollView, deleteButton, descriptionIcon, descriptionLabel, descriptionLayout,
          descriptionText, durationIcon, durationLabel, durationLayout, durationText, endButton,
          isPublicIcon, isPublicLabel, isPublicLayout, isPublicText, joinButton,
          meetingFetchErrorText, meetingInfoContent, meetingInfoProgressBar, toolbarBinding,
          numberIcon, numberLabel, numberLayout, numberText, organizerIcon, organizerLabel,
          organizerLayout, organizerText, participantIcon, participantLabel, participantLayout,
          participantText, progressFrame, startButton, startIcon, startLabel, startLayout,
          startText, statusIcon, statusLabel, statusLayout, statusText, subjectIcon, subjectLabel,
          subjectLayout, subjectText);
    }
    // Example: if descriptionMeetingInfoLabel is absent, id still holds
    // R.id.descriptionMeetingInfoLabel here. The message then reads "Missing required view with
    // ID:" followed by that id's full name ending in id/descriptionMeetingInfoLabel.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view produces the same NullPointerException type, whichever id failed; only
    // the message differs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
