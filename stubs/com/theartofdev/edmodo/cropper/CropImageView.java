// Stand-in for the Android Image Cropper library's CropImageView (com.theartofdev.edmodo:android-image-cropper),
// which is not served by the registry: only the guideline setting the app passes.
package com.theartofdev.edmodo.cropper;

/**
 * A plain class here, unlike the library's CropImageView, which is a FrameLayout view.
 */
public class CropImageView {
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
