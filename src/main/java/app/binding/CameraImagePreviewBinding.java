/*
 * Holds typed references to the views of the fragment_camera_image_preview layout so callers can
 * reach them without searching the view tree themselves. inflate builds the layout and hands the
 * root to bind. bind looks up each required child by id in a fixed order and either returns a
 * filled instance or throws, naming the first id it could not find. Two guidelines, a download
 * button container and an image container must be present for bind to succeed, but only the root
 * and six image or text views are kept as final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class CameraImagePreviewBinding {
    /**
     * The layout root passed to bind, cast to ConstraintLayout; getRoot hands it back so callers
     * can install it as their content view.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView downloadButton;

    @NonNull
    public final TextView downloadStateTextView;

    @NonNull
    public final ImageView downloadedButton;

    @NonNull
    public final ImageView exitButton;

    /**
     * Found under R.id.imagePreviewFragmentImageView, the one id in this class without the
     * cameraImagePreviewFragment prefix.
     */
    @NonNull
    public final ImageView imagePreviewView;

    @NonNull
    public final ImageView sendButton;

    /**
     * Receives every view bind found, in bind's lookup order, but assigns only those exposed as
     * fields; the guidelines and both containers are checked for presence and then not stored.
     */
    private CameraImagePreviewBinding(@NonNull ConstraintLayout rootView,
            @NonNull Guideline bottomGuideline, @NonNull ImageView downloadButton,
            @NonNull FrameLayout downloadButtonContainer, @NonNull TextView downloadStateTextView,
            @NonNull ImageView downloadedButton, @NonNull ImageView exitButton,
            @NonNull CardView imageContainer, @NonNull ImageView sendButton,
            @NonNull Guideline topGuideline, @NonNull ImageView imagePreviewView) {
        this.rootView = rootView;
        this.downloadButton = downloadButton;
        this.downloadStateTextView = downloadStateTextView;
        this.downloadedButton = downloadedButton;
        this.exitButton = exitButton;
        this.imagePreviewView = imagePreviewView;
        this.sendButton = sendButton;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CameraImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build the root's layout params
        // from parent without adding it, and the call returns the layout root itself rather than
        // parent, which is what bind must receive.
        View root = inflater.inflate(R.layout.fragment_camera_image_preview, parent, false);
        // attachToParent true needs a non-null parent, because parent.addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CameraImagePreviewBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // id is reassigned before each lookup, so a break leaves it naming the view just found
        // missing; for example, if the bottom guideline and download button are found but the
        // container is not, id holds R.id.cameraImagePreviewFragmentDownloadButtonContainer and
        // the later lookups never run.
        missingId: {
            id = R.id.cameraImagePreviewFragmentBottomGuideline;
            Guideline bottomGuideline = ViewFinder.findChildViewById(rootView, id);
            if (bottomGuideline == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentDownloadButton;
            ImageView downloadButton = ViewFinder.findChildViewById(rootView, id);
            if (downloadButton == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentDownloadButtonContainer;
            FrameLayout downloadButtonContainer = ViewFinder.findChildViewById(rootView, id);
            if (downloadButtonContainer == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentDownloadStateTextView;
            TextView downloadStateTextView = ViewFinder.findChildViewById(rootView, id);
            if (downloadStateTextView == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentDownloadedButton;
            ImageView downloadedButton = ViewFinder.findChildViewById(rootView, id);
            if (downloadedButton == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentExitButton;
            ImageView exitButton = ViewFinder.findChildViewById(rootView, id);
            if (exitButton == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentImageContainer;
            CardView imageContainer = ViewFinder.findChildViewById(rootView, id);
            if (imageContainer == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentSendButton;
            ImageView sendButton = ViewFinder.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            id = R.id.cameraImagePreviewFragmentTopGuideline;
            Guideline topGuideline = ViewFinder.findChildViewById(rootView, id);
            if (topGuideline == null) {
                break missingId;
            }

            id = R.id.imagePreviewFragmentImageView;
            ImageView imagePreviewView = ViewFinder.findChildViewById(rootView, id);
            if (imagePreviewView == null) {
                break missingId;
            }

            // The ConstraintLayout cast runs only after every lookup has succeeded; a root of
            // another type throws ClassCastException here instead of the missing-view error.
            return new CameraImagePreviewBinding((ConstraintLayout) rootView, bottomGuideline, downloadButton, downloadButtonContainer, downloadStateTextView, downloadedButton, exitButton, imageContainer, sendButton, topGuideline, imagePreviewView);
        }
        // getResourceName turns the numeric id into its full resource name, so the exception
        // message points at the layout entry instead of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
