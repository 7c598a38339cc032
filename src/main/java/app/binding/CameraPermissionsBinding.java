/*
 * Binds the views of the fragment_camera_permissions layout to typed fields: inflate builds the
 * layout and passes its root to bind. bind finds six child views by id and returns an instance
 * only if all of them are present. A missing view ends the lookup at once, and bind throws
 * NullPointerException naming that view's resource. Every child bind finds is kept as a field,
 * alongside the ConstraintLayout root that getRoot returns.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class CameraPermissionsBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Found under the id ending in NotAllowedPermissionsCameraIconImageView; the microphone and
     * storage icons follow the same id pattern.
     */
    @NonNull
    public final ImageView cameraIconImageView;

    @NonNull
    public final TextView exitTextView;

    @NonNull
    public final TextView notAllowedPermissionsTextView;

    @NonNull
    public final ImageView microphoneIconImageView;

    @NonNull
    public final TextView requestPermissionsTextView;

    @NonNull
    public final ImageView storageIconImageView;

    /**
     * The parameter order differs from the field order and must match the call in bind; swapping
     * two views of the same type, such as two of the three icons or two of the three text views,
     * would still compile but bind the wrong view.
     */
    private CameraPermissionsBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView exitTextView, @NonNull ImageView cameraIconImageView,
            @NonNull ImageView microphoneIconImageView, @NonNull ImageView storageIconImageView,
            @NonNull TextView notAllowedPermissionsTextView,
            @NonNull TextView requestPermissionsTextView) {
        this.rootView = rootView;
        this.cameraIconImageView = cameraIconImageView;
        this.exitTextView = exitTextView;
        this.notAllowedPermissionsTextView = notAllowedPermissionsTextView;
        this.microphoneIconImageView = microphoneIconImageView;
        this.requestPermissionsTextView = requestPermissionsTextView;
        this.storageIconImageView = storageIconImageView;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CameraPermissionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root layout params from parent and
        // returns the root itself, which bind needs; attaching is done by hand below.
        View root = inflater.inflate(R.layout.fragment_camera_permissions, parent, false);
        // attachToParent true needs a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CameraPermissionsBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // If exitTextView is found but the camera icon is not, the break leaves id at the camera
        // icon's id, and the remaining four lookups never run.
        missingId: {
            id = R.id.cameraPermissionsFragmentExitTextView;
            TextView exitTextView = ViewFinder.findChildViewById(rootView, id);
            if (exitTextView == null) {
                break missingId;
            }

            id = R.id.cameraPermissionsFragmentNotAllowedPermissionsCameraIconImageView;
            ImageView cameraIconImageView = ViewFinder.findChildViewById(rootView, id);
            if (cameraIconImageView == null) {
                break missingId;
            }

            id = R.id.cameraPermissionsFragmentNotAllowedPermissionsMicrophoneIconImageView;
            ImageView microphoneIconImageView = ViewFinder.findChildViewById(rootView, id);
            if (microphoneIconImageView == null) {
                break missingId;
            }

            id = R.id.cameraPermissionsFragmentNotAllowedPermissionsStorageIconImageView;
            ImageView storageIconImageView = ViewFinder.findChildViewById(rootView, id);
            if (storageIconImageView == null) {
                break missingId;
            }

            id = R.id.cameraPermissionsFragmentNotAllowedPermissionsTextView;
            TextView notAllowedPermissionsTextView = ViewFinder.findChildViewById(rootView, id);
            if (notAllowedPermissionsTextView == null) {
                break missingId;
            }

            id = R.id.cameraPermissionsFragmentRequestPermissionsTextView;
            TextView requestPermissionsTextView = ViewFinder.findChildViewById(rootView, id);
            if (requestPermissionsTextView == null) {
                break missingId;
            }

            // The cast to ConstraintLayout happens only after all six lookups succeed, so a root
            // of another type throws ClassCastException here.
            return new CameraPermissionsBinding((ConstraintLayout) rootView, exitTextView,
                    cameraIconImageView, microphoneIconImageView, storageIconImageView,
                    notAllowedPermissionsTextView, requestPermissionsTextView);
        }
        // The resource name in the message identifies exactly which id in the layout is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
