/*
 * Wraps the inflated video-preview screen and gives callers typed references to its controls, so
 * screen code reads fields instead of repeating ID lookups. A binding comes either from inflate,
 * which builds the view tree and then delegates, or from bind, which takes an existing tree. bind
 * looks up every required child by ID in a fixed order and builds the object only when all of them
 * are found. The first absent child ends the lookup with a NullPointerException naming its
 * resource. After construction the binding holds only final references and keeps no other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class CameraVideoPreviewBinding {
  /**
   * The layout's top-level view, exposed through getRoot. bind casts the passed root to
   * ConstraintLayout, so a root of any other type fails with ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final ImageView downloadButton;

  public final TextView downloadStateTextView;

  public final ImageView downloadedButton;

  public final TextView elapsedTimeTextView;

  public final ImageView exitButton;

  public final ImageView pauseButton;

  public final ImageView playButton;

  public final ConstraintLayout seekControls;

  public final ImageView sendButton;

  public final TextView totalTimeTextView;

  public final SeekBar videoSeekBar;

  public final VideoView videoView;

  /**
   * Holds the FrameLayout found under the videoPreviewPlayPauseButton ID, which is a different
   * view from the separate play and pause ImageView fields.
   */
  public final FrameLayout playPauseButtonFrame;

  /**
   * Receives every view bind verified, in the order bind found them, and keeps only those with
   * public fields. The two guidelines, the download button frame and the video view container are
   * required by bind but get no field here, so callers can reach them only through getRoot.
   */
  private CameraVideoPreviewBinding(ConstraintLayout rootView,
      Guideline videoPreviewFragmentBottomGuideline,
      ImageView videoPreviewFragmentDownloadButton,
      FrameLayout videoPreviewFragmentDownloadButtonFrame,
      TextView videoPreviewFragmentDownloadStateTextView,
      ImageView videoPreviewFragmentDownloadedButton,
      TextView videoPreviewFragmentElapsedTimeTextView,
      ImageView videoPreviewFragmentExitButton,
      ImageView videoPreviewFragmentPauseButton,
      ImageView videoPreviewFragmentPlayButton,
      ConstraintLayout videoPreviewFragmentSeekControls,
      ImageView videoPreviewFragmentSendButton,
      Guideline videoPreviewFragmentTopGuideline,
      TextView videoPreviewFragmentTotalTimeTextView,
      SeekBar videoPreviewFragmentVideoSeekBar,
      VideoView videoPreviewFragmentVideoView,
      RelativeLayout videoPreviewFragmentVideoViewContainer,
      FrameLayout videoPreviewPlayPauseButton) {
    this.rootView = rootView;
    this.downloadButton = videoPreviewFragmentDownloadButton;
    this.downloadStateTextView = videoPreviewFragmentDownloadStateTextView;
    this.downloadedButton = videoPreviewFragmentDownloadedButton;
    this.elapsedTimeTextView = videoPreviewFragmentElapsedTimeTextView;
    this.exitButton = videoPreviewFragmentExitButton;
    this.pauseButton = videoPreviewFragmentPauseButton;
    this.playButton = videoPreviewFragmentPlayButton;
    this.seekControls = videoPreviewFragmentSeekControls;
    this.sendButton = videoPreviewFragmentSendButton;
    this.totalTimeTextView = videoPreviewFragmentTotalTimeTextView;
    this.videoSeekBar = videoPreviewFragmentVideoSeekBar;
    this.videoView = videoPreviewFragmentVideoView;
    this.playPauseButtonFrame = videoPreviewPlayPauseButton;
  }

  /**
   * Returns the same root that bind checked. When inflate was called with attachToParent false,
   * this root is what must be added to a hierarchy.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static CameraVideoPreviewBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachment fixed to false, so the parent only supplies layout parameters; the
    // optional attach happens below, after inflation succeeds.
    View root = inflater.inflate(R.layout.fragment_camera_video_preview, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly; with false a null parent is accepted here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing child throws only after the root is already
    // inside the parent.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout and contain all seventeen IDs looked up below, each of the
   * cast type; otherwise the call throws NullPointerException for an absent ID or
   * ClassCastException for a wrong type.
   */
  public static CameraVideoPreviewBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    // The labelled block lets every failed lookup jump to one shared error path, and only a full
    // run reaches the return. id is reassigned before each lookup, so at a break it still holds
    // the ID that failed.
    missingId: {
      // The lookup order decides which ID is reported when several are missing. For example, with
      // both guidelines absent the break happens at the bottom one, and the top one is never
      // checked.
      id = R.id.videoPreviewFragmentBottomGuideline;
      Guideline videoPreviewFragmentBottomGuideline = (Guideline) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentBottomGuideline == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentDownloadButton;
      ImageView videoPreviewFragmentDownloadButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentDownloadButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentDownloadButtonFrame;
      FrameLayout videoPreviewFragmentDownloadButtonFrame = (FrameLayout) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentDownloadButtonFrame == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentDownloadStateTextView;
      TextView videoPreviewFragmentDownloadStateTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentDownloadStateTextView == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentDownloadedButton;
      ImageView videoPreviewFragmentDownloadedButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentDownloadedButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentElapsedTimeTextView;
      TextView videoPreviewFragmentElapsedTimeTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentElapsedTimeTextView == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentExitButton;
      ImageView videoPreviewFragmentExitButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentExitButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentPauseButton;
      ImageView videoPreviewFragmentPauseButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentPauseButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentPlayButton;
      ImageView videoPreviewFragmentPlayButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentPlayButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentSeekControls;
      ConstraintLayout videoPreviewFragmentSeekControls = (ConstraintLayout) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentSeekControls == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentSendButton;
      ImageView videoPreviewFragmentSendButton = (ImageView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentSendButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentTopGuideline;
      Guideline videoPreviewFragmentTopGuideline = (Guideline) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentTopGuideline == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentTotalTimeTextView;
      TextView videoPreviewFragmentTotalTimeTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentTotalTimeTextView == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentVideoSeekBar;
      SeekBar videoPreviewFragmentVideoSeekBar = (SeekBar) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentVideoSeekBar == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentVideoView;
      VideoView videoPreviewFragmentVideoView = (VideoView) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentVideoView == null) {
        break missingId;
      }

      id = R.id.videoPreviewFragmentVideoViewContainer;
      RelativeLayout videoPreviewFragmentVideoViewContainer = (RelativeLayout) ViewFinder.findChildView(rootView, id);
      if (videoPreviewFragmentVideoViewContainer == null) {
        break missingId;
      }

      id = R.id.videoPreviewPlayPauseButton;
      FrameLayout videoPreviewPlayPauseButton = (FrameLayout) ViewFinder.findChildView(rootView, id);
      if (videoPreviewPlayPauseButton == null) {
        break missingId;
      }

      // All seventeen lookups succeeded. The root is cast only here, so a wrongly typed root is
      // reported only after its children were found.
      return new CameraVideoPreviewBinding((ConstraintLayout) rootView,
          videoPreviewFragmentBottomGuideline, videoPreviewFragmentDownloadButton,
          videoPreviewFragmentDownloadButtonFrame, videoPreviewFragmentDownloadStateTextView,
          videoPreviewFragmentDownloadedButton, videoPreviewFragmentElapsedTimeTextView,
          videoPreviewFragmentExitButton, videoPreviewFragmentPauseButton,
          videoPreviewFragmentPlayButton, videoPreviewFragmentSeekControls,
          videoPreviewFragmentSendButton, videoPreviewFragmentTopGuideline,
          videoPreviewFragmentTotalTimeTextView, videoPreviewFragmentVideoSeekBar,
          videoPreviewFragmentVideoView, videoPreviewFragmentVideoViewContainer,
          videoPreviewPlayPauseButton);
    }
    // Turns the failed integer ID into its full resource name for the message. The local String
    // may share the block label's name because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
