/*
 * Binds the video preview screen R.layout.fragment_video_preview: a VideoView and its
 * RelativeLayout container, a bottomBar ConstraintLayout, elapsed-time, total-time and sender-name
 * TextViews, a SeekBar, separate play and pause ImageViews next to a playPauseButton FrameLayout,
 * and a mute/unmute FrameLayout with muted and unmuted icons. inflate builds the tree, optionally
 * attaches it, and calls bind. bind resolves thirteen child ids in a fixed order and stores every
 * one of them in a field. If any id is missing, bind throws a NullPointerException naming it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class VideoPreviewBinding {
  /**
   * Exposed only through getRoot. bind casts the passed view to ConstraintLayout only after all
   * thirteen child lookups succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final TextView elapsedTime;

  /**
   * pauseButton, playButton and playPauseButton are three views with their own ids. Nothing here
   * switches which of them is shown; the binding only holds the references.
   */
  @NonNull
  public final ImageView pauseButton;

  @NonNull
  public final ImageView playButton;

  @NonNull
  public final FrameLayout playPauseButton;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView senderName;

  @NonNull
  public final TextView totalTime;

  @NonNull
  public final FrameLayout videoMuteUnmuteButton;

  /**
   * The muted icon is a plain ImageView, while the unmuted icon is an ImageFilterView. The types
   * declared in bind have to match the layout, or the assignment there fails with
   * ClassCastException.
   */
  @NonNull
  public final ImageView videoMutedIcon;

  @NonNull
  public final ImageFilterView videoUnmutedIcon;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final RelativeLayout videoViewContainer;

  /**
   * Parameters follow the order in which bind looks the views up. Several neighbours share a type,
   * such as the play and pause ImageViews, so a swapped argument would still compile.
   */
  private VideoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull TextView elapsedTime,
      @NonNull ImageView pauseButton, @NonNull ImageView playButton,
      @NonNull FrameLayout playPauseButton, @NonNull SeekBar seekBar, @NonNull TextView senderName,
      @NonNull TextView totalTime, @NonNull FrameLayout videoMuteUnmuteButton,
      @NonNull ImageView videoMutedIcon, @NonNull ImageFilterView videoUnmutedIcon,
      @NonNull VideoView videoView, @NonNull RelativeLayout videoViewContainer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.elapsedTime = elapsedTime;
    this.pauseButton = pauseButton;
    this.playButton = playButton;
    this.playPauseButton = playPauseButton;
    this.seekBar = seekBar;
    this.senderName = senderName;
    this.totalTime = totalTime;
    this.videoMuteUnmuteButton = videoMuteUnmuteButton;
    this.videoMutedIcon = videoMutedIcon;
    this.videoUnmutedIcon = videoUnmutedIcon;
    this.videoView = videoView;
    this.videoViewContainer = videoViewContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPreviewBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so it still holds the failed lookup's id when a
    // break leads to the throw below.
    int id;
    missingId: {
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewFinder.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.elapsedTime;
      TextView elapsedTime = ViewFinder.findChildViewById(rootView, id);
      if (elapsedTime == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      ImageView pauseButton = ViewFinder.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageView playButton = ViewFinder.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      FrameLayout playPauseButton = ViewFinder.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewFinder.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.senderName;
      TextView senderName = ViewFinder.findChildViewById(rootView, id);
      if (senderName == null) {
        break missingId;
      }

      id = R.id.totalTime;
      TextView totalTime = ViewFinder.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      id = R.id.videoMuteUnmuteButton;
      FrameLayout videoMuteUnmuteButton = ViewFinder.findChildViewById(rootView, id);
      if (videoMuteUnmuteButton == null) {
        break missingId;
      }

      // Example: if the layout lacks videoMutedIcon, the break fires with id set to
      // R.id.videoMutedIcon. The lookups for videoUnmutedIcon, videoView and videoViewContainer
      // never run.
      id = R.id.videoMutedIcon;
      ImageView videoMutedIcon = ViewFinder.findChildViewById(rootView, id);
      if (videoMutedIcon == null) {
        break missingId;
      }

      id = R.id.videoUnmutedIcon;
      ImageFilterView videoUnmutedIcon = ViewFinder.findChildViewById(rootView, id);
      if (videoUnmutedIcon == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewFinder.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.videoViewContainer;
      RelativeLayout videoViewContainer = ViewFinder.findChildViewById(rootView, id);
      if (videoViewContainer == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null. Every found view, including the
      // containers, is passed on and kept.
      return new VideoPreviewBinding((ConstraintLayout) rootView, bottomBar, elapsedTime,
          pauseButton, playButton, playPauseButton, seekBar, senderName, totalTime,
          videoMuteUnmuteButton, videoMutedIcon, videoUnmutedIcon, videoView, videoViewContainer);
    }
    // getResourceName turns the failed id into its full resource name, which becomes part of the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static VideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given attachToParent false so parent only supplies layout params. The attach
    // below is done by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_video_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws after the root has already been added
    // to parent.
    return bind(root);
  }
}
