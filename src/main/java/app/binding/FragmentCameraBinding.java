/*
 * Binds the fragment_camera layout, whose root is a FrameLayout, to typed fields: a preview
 * surface, capture and mode buttons, three flash views, a recording indicator with timer, and a
 * panel with a retry button. inflate builds the layout and passes its root to bind. bind looks up
 * each required child in a fixed order and throws NullPointerException naming the first one
 * absent. Guidelines, the centre button frame, the preview container and the panel's text view
 * must be present but are not kept as fields. Callers reach the rest through public final fields
 * and the root through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class FragmentCameraBinding {
    /**
     * Unlike the other roots in this package, this one is a FrameLayout, and getRoot returns it
     * with that type.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found under R.id.cameraFragmentCameraUIContainer, spelled with UI in the id but Ui in the
     * field.
     */
    @NonNull
    public final ConstraintLayout cameraUiContainer;

    @NonNull
    public final ImageView exitButton;

    /**
     * One of three flash image views, auto, off and on, each looked up under its own id; all three
     * must exist for bind to succeed.
     */
    @NonNull
    public final ImageView flashAutoButton;

    @NonNull
    public final FrameLayout flashButtonContainer;

    @NonNull
    public final ImageView flashOffButton;

    @NonNull
    public final ImageView flashOnButton;

    /**
     * A PreviewView from androidx.camera.view, found under R.id.cameraFragmentPreviewView.
     */
    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final ImageView recordingIndicatorCircle;

    /**
     * Found under R.id.cameraFragmentRecordingIndicatorContainer; the timer field below comes from
     * R.id.cameraFragmentRecordingIndicatorTimerTextView, whose name is longer than the field's.
     */
    @NonNull
    public final ConstraintLayout recordingIndicatorContainer;

    @NonNull
    public final TextView recordingTimerTextView;

    @NonNull
    public final ImageView stopVideoButton;

    @NonNull
    public final ImageView switchLensButton;

    @NonNull
    public final FrameLayout switchModeButtonFrame;

    @NonNull
    public final ImageView switchToPhotoButton;

    @NonNull
    public final ImageView switchToVideoButton;

    @NonNull
    public final ImageView takePhotoButton;

    @NonNull
    public final ImageView takeVideoButton;

    /**
     * Found under R.id.cameraFragmentUnableToStartCameraContainer; bind also requires the text
     * view with the same id prefix, which is not kept, while the retry Button is.
     */
    @NonNull
    public final ConstraintLayout unableToStartCameraContainer;

    @NonNull
    public final Button unableToStartCameraTryAgainButton;

    /**
     * Takes every view bind found, in bind's lookup order, and stores only the nineteen exposed as
     * fields; bottomGuideline, cameraCenterButton, previewViewContainer, topGuideline and
     * unableToStartCameraTextView are received and not stored.
     */
    private FragmentCameraBinding(@NonNull FrameLayout rootView,
            @NonNull Guideline bottomGuideline, @NonNull ConstraintLayout cameraUiContainer,
            @NonNull FrameLayout cameraCenterButton, @NonNull ImageView exitButton,
            @NonNull ImageView flashAutoButton, @NonNull FrameLayout flashButtonContainer,
            @NonNull ImageView flashOffButton, @NonNull ImageView flashOnButton,
            @NonNull PreviewView previewView, @NonNull CardView previewViewContainer,
            @NonNull ImageView recordingIndicatorCircle,
            @NonNull ConstraintLayout recordingIndicatorContainer,
            @NonNull TextView recordingTimerTextView, @NonNull ImageView stopVideoButton,
            @NonNull ImageView switchLensButton, @NonNull FrameLayout switchModeButtonFrame,
            @NonNull ImageView switchToPhotoButton, @NonNull ImageView switchToVideoButton,
            @NonNull ImageView takePhotoButton, @NonNull ImageView takeVideoButton,
            @NonNull Guideline topGuideline,
            @NonNull ConstraintLayout unableToStartCameraContainer,
            @NonNull TextView unableToStartCameraTextView,
            @NonNull Button unableToStartCameraTryAgainButton) {
        this.rootView = rootView;
        this.cameraUiContainer = cameraUiContainer;
        this.exitButton = exitButton;
        this.flashAutoButton = flashAutoButton;
        this.flashButtonContainer = flashButtonContainer;
        this.flashOffButton = flashOffButton;
        this.flashOnButton = flashOnButton;
        this.previewView = previewView;
        this.recordingIndicatorCircle = recordingIndicatorCircle;
        this.recordingIndicatorContainer = recordingIndicatorContainer;
        this.recordingTimerTextView = recordingTimerTextView;
        this.stopVideoButton = stopVideoButton;
        this.switchLensButton = switchLensButton;
        this.switchModeButtonFrame = switchModeButtonFrame;
        this.switchToPhotoButton = switchToPhotoButton;
        this.switchToVideoButton = switchToVideoButton;
        this.takePhotoButton = takePhotoButton;
        this.takeVideoButton = takeVideoButton;
        this.unableToStartCameraContainer = unableToStartCameraContainer;
        this.unableToStartCameraTryAgainButton = unableToStartCameraTryAgainButton;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching returns the root FrameLayout itself, which
        // bind casts, while still giving it layout params from parent.
        View root = inflater.inflate(R.layout.fragment_camera, parent, false);
        // attachToParent true needs a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCameraBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // Lookups run in the listed order and stop at the first null. For example, if the bottom
        // guideline, UI container, centre button and exit button are found but flash auto is not,
        // id holds R.id.cameraFragmentFlashAutoButton, the remaining nineteen lookups are skipped,
        // and the message names that resource.
        missingId: {
            id = R.id.cameraFragmentBottomGuideline;
            Guideline bottomGuideline = ViewFinder.findChildViewById(rootView, id);
            if (bottomGuideline == null) {
                break missingId;
            }

            id = R.id.cameraFragmentCameraUIContainer;
            ConstraintLayout cameraUiContainer = ViewFinder.findChildViewById(rootView, id);
            if (cameraUiContainer == null) {
                break missingId;
            }

            // A FrameLayout despite the name; it is required but only passed on to the
            // constructor.
            id = R.id.cameraFragmentCenterButton;
            FrameLayout cameraCenterButton = ViewFinder.findChildViewById(rootView, id);
            if (cameraCenterButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentExitButton;
            ImageView exitButton = ViewFinder.findChildViewById(rootView, id);
            if (exitButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentFlashAutoButton;
            ImageView flashAutoButton = ViewFinder.findChildViewById(rootView, id);
            if (flashAutoButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentFlashButtonContainer;
            FrameLayout flashButtonContainer = ViewFinder.findChildViewById(rootView, id);
            if (flashButtonContainer == null) {
                break missingId;
            }

            id = R.id.cameraFragmentFlashOffButton;
            ImageView flashOffButton = ViewFinder.findChildViewById(rootView, id);
            if (flashOffButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentFlashOnButton;
            ImageView flashOnButton = ViewFinder.findChildViewById(rootView, id);
            if (flashOnButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentPreviewView;
            PreviewView previewView = ViewFinder.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            // The CardView under R.id.cameraFragmentPreviewViewContainer is required too; a layout
            // without it makes bind throw even though no field holds it.
            id = R.id.cameraFragmentPreviewViewContainer;
            CardView previewViewContainer = ViewFinder.findChildViewById(rootView, id);
            if (previewViewContainer == null) {
                break missingId;
            }

            id = R.id.cameraFragmentRecordingIndicatorCircle;
            ImageView recordingIndicatorCircle = ViewFinder.findChildViewById(rootView, id);
            if (recordingIndicatorCircle == null) {
                break missingId;
            }

            id = R.id.cameraFragmentRecordingIndicatorContainer;
            ConstraintLayout recordingIndicatorContainer = ViewFinder.findChildViewById(rootView, id);
            if (recordingIndicatorContainer == null) {
                break missingId;
            }

            // The id here is R.id.cameraFragmentRecordingIndicatorTimerTextView, stored as
            // recordingTimerTextView.
            id = R.id.cameraFragmentRecordingIndicatorTimerTextView;
            TextView recordingTimerTextView = ViewFinder.findChildViewById(rootView, id);
            if (recordingTimerTextView == null) {
                break missingId;
            }

            id = R.id.cameraFragmentStopVideoButton;
            ImageView stopVideoButton = ViewFinder.findChildViewById(rootView, id);
            if (stopVideoButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentSwitchLensButton;
            ImageView switchLensButton = ViewFinder.findChildViewById(rootView, id);
            if (switchLensButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentSwitchModeButtonFrame;
            FrameLayout switchModeButtonFrame = ViewFinder.findChildViewById(rootView, id);
            if (switchModeButtonFrame == null) {
                break missingId;
            }

            id = R.id.cameraFragmentSwitchToPhotoButton;
            ImageView switchToPhotoButton = ViewFinder.findChildViewById(rootView, id);
            if (switchToPhotoButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentSwitchToVideoButton;
            ImageView switchToVideoButton = ViewFinder.findChildViewById(rootView, id);
            if (switchToVideoButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentTakePhotoButton;
            ImageView takePhotoButton = ViewFinder.findChildViewById(rootView, id);
            if (takePhotoButton == null) {
                break missingId;
            }

            id = R.id.cameraFragmentTakeVideoButton;
            ImageView takeVideoButton = ViewFinder.findChildViewById(rootView, id);
            if (takeVideoButton == null) {
                break missingId;
            }

            // Both guidelines are required, bottom first and top near the end, so a layout missing
            // both reports the bottom one.
            id = R.id.cameraFragmentTopGuideline;
            Guideline topGuideline = ViewFinder.findChildViewById(rootView, id);
            if (topGuideline == null) {
                break missingId;
            }

            id = R.id.cameraFragmentUnableToStartCameraContainer;
            ConstraintLayout unableToStartCameraContainer = ViewFinder.findChildViewById(rootView, id);
            if (unableToStartCameraContainer == null) {
                break missingId;
            }

            id = R.id.cameraFragmentUnableToStartCameraTextView;
            TextView unableToStartCameraTextView = ViewFinder.findChildViewById(rootView, id);
            if (unableToStartCameraTextView == null) {
                break missingId;
            }

            // The last lookup; reaching the return below means every earlier lookup returned
            // non-null.
            id = R.id.cameraFragmentUnableToStartCameraTryAgainButton;
            Button unableToStartCameraTryAgainButton = ViewFinder.findChildViewById(rootView, id);
            if (unableToStartCameraTryAgainButton == null) {
                break missingId;
            }

            // The FrameLayout cast runs only after every lookup has succeeded; a root of another
            // type throws ClassCastException here.
            return new FragmentCameraBinding((FrameLayout) rootView, bottomGuideline, cameraUiContainer, cameraCenterButton, exitButton, flashAutoButton, flashButtonContainer, flashOffButton, flashOnButton, previewView, previewViewContainer, recordingIndicatorCircle, recordingIndicatorContainer, recordingTimerTextView, stopVideoButton, switchLensButton, switchModeButtonFrame, switchToPhotoButton, switchToVideoButton, takePhotoButton, takeVideoButton, topGuideline, unableToStartCameraContainer, unableToStartCameraTextView, unableToStartCameraTryAgainButton);
        }
        // getResourceName turns the integer id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
