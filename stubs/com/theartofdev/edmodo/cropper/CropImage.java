// Stand-in for the Android Image Cropper library's CropImage (com.theartofdev.edmodo:android-image-cropper),
// which is not served by the registry. The builder keeps the options; start() crops the picture itself
// (the centred square when a fixed aspect ratio is asked for), writes it to the output Uri and opens
// CropImageActivity, which returns RESULT_OK under CROP_IMAGE_ACTIVITY_REQUEST_CODE like the real crop screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Uri output;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private int aspectX = 1;
        private int aspectY = 1;
        private boolean fixAspectRatio;
        private boolean allowRotation = true;
        private boolean allowCounterRotation;
        private boolean allowFlipping = true;
        private CharSequence cropButtonTitle;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            this.aspectX = x;
            this.aspectY = y;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            this.fixAspectRatio = fix;
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            this.output = output;
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            this.allowRotation = allow;
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allow) {
            this.allowCounterRotation = allow;
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            this.allowFlipping = allow;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            this.cropButtonTitle = title;
            return this;
        }

        /**
         * Crops at once and shows no screen, unlike the library, whose crop screen lets the user
         * choose the area, rotate and flip. The guideline, rotation, flipping and button-title
         * settings are stored but never read here. With no output Uri, the source comes back
         * uncropped, whereas the library writes its crop to a cache file.
         */
        public void start(Activity activity) {
            Uri result = output != null ? output : source;
            if (output != null) {
                crop(activity, source, output);
            }
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_RESULT, result);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private void crop(Activity activity, Uri from, Uri to) {
            try (InputStream in = activity.getContentResolver().openInputStream(from)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) return;
                Bitmap cropped = bitmap;
                // This cuts the largest centred area with the asked ratio, where the library lets
                // the user place the window. For example, 4000x3000 at 1:1 gives targetW =
                // min(4000, 3000) = 3000 and targetH = 3000, cut from x = 500, y = 0.
                if (fixAspectRatio && aspectX > 0 && aspectY > 0) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    int targetW = Math.min(w, h * aspectX / aspectY);
                    int targetH = targetW * aspectY / aspectX;
                    cropped = Bitmap.createBitmap(bitmap, (w - targetW) / 2, (h - targetH) / 2, targetW, targetH);
                }
                try (OutputStream out = activity.getContentResolver().openOutputStream(to)) {
                    if (out != null) cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } catch (Exception ignored) {
                // the picture stays uncropped, as when the user leaves the crop screen unchanged
            }
        }
    }

    /**
     * The crop screen: the picture is already cropped by start(), so it hands the result back at once.
     * Registered in the manifest as com.theartofdev.edmodo.cropper.CropImageActivity.
     */
    public static class CropImageActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            // The extra holds the bare Uri, where the library puts a CropImage.ActivityResult for
            // CropImage.getActivityResult(data) to read. A failed crop still reports RESULT_OK
            // here.
            data.putExtra(CROP_IMAGE_EXTRA_RESULT, (Uri) getIntent().getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
