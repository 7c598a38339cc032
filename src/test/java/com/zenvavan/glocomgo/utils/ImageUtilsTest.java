/*
 * Checks ImageUtils on real PNG files written to the cache directory, using native graphics so
 * that bitmaps are actually encoded and decoded. resizeImage reports through a callback that is
 * polled while idling the main looper, and compressImage returns its result directly. The bounds
 * helper reads each output's size and MIME type without decoding its pixels.
 */
package com.zenvavan.glocomgo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A new avatar (profile screen, drawer) is scaled to at most 512 px before upload; pictures are sent as JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void avatarIsScaledDownToAtMost512PixelsKeepingItsShape() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 2000×1000 picture has a 2:1 shape and a long side well over 512.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Holds either the resized image's Uri or the error text, so a failure message can show
        // which one came back.
        Object[] result = new Object[1];
        ImageUtils.resizeImage(app, Uri.fromFile(picked), new ImageUtils.ImageResizeCallback() {
            @Override
            public void onResized(Uri resizedImageUri) {
                result[0] = resizedImageUri;
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        // Idles the main looper and polls for up to 20 s until either callback has run.
        long deadline = System.currentTimeMillis() + 20_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("no resized image: " + result[0], result[0] instanceof Uri);
        // The result is a file Uri, so its path is a readable file.
        BitmapFactory.Options bounds = bounds(new File(((Uri) result[0]).getPath()));
        // The long side is scaled from 2000 to 512, and the short side by the same factor: 1000 ×
        // 512 / 2000 = 256.
        assertEquals(512, bounds.outWidth);
        assertEquals(256, bounds.outHeight);
        // The resized file is JPEG even though the picked file was PNG.
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    @Test
    public void pictureIsWrittenAsJpegOrRefusedWhenItCannotBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File jpeg = new File(app.getCacheDir(), "out.jpg");
        assertTrue(ImageUtils.compressImage(app, Uri.fromFile(picked), jpeg.getAbsolutePath()));
        BitmapFactory.Options bounds = bounds(jpeg);
        assertEquals("image/jpeg", bounds.outMimeType);
        // A 40-pixel-wide picture keeps its width, so compressImage changes only the format here.
        assertEquals(40, bounds.outWidth);
        // The file was never written, so the picture cannot be read and compressImage returns
        // false instead of throwing.
        assertFalse(ImageUtils.compressImage(app, Uri.fromFile(new File(app.getCacheDir(), "gone.png")),
                jpeg.getAbsolutePath()));
    }

    /**
     * With inJustDecodeBounds, decodeStream fills in only outWidth, outHeight and outMimeType and
     * does not allocate the bitmap.
     */
    private static BitmapFactory.Options bounds(File file) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        return bounds;
    }
}
