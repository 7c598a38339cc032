package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Image files for avatars and attachments: copying a picked image into the app's cache, scaling it down for an
 * avatar, compressing it to JPEG, and the Glide source of a server image.
 */
public final class ImageUtils {

    /** The longest side of an avatar, in pixels. */
    private static final int AVATAR_SIZE = 512;
    private static final int JPEG_QUALITY = 80;

    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ImageLoadCallback {
        void onLoaded(Uri imageUri);
    }

    public interface ImageResizeCallback {
        void onResized(Uri resizedImageUri);

        void onError(String error);
    }

    private ImageUtils() {
    }

    /** A new empty file for a camera picture, in the app's pictures folder. */
    public static File createImageFile() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = App.getInstance().getCacheDir();
        }
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }

    /** Copies the picked image into the cache off the main thread; the callback gets the copy on the main thread. */
    public static void loadImage(Context context, Uri source, ImageLoadCallback callback) {
        final Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            Uri result = source;
            try (InputStream in = appContext.getContentResolver().openInputStream(source)) {
                if (in != null) {
                    File copy = new File(appContext.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
                    try (OutputStream out = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    result = Uri.fromFile(copy);
                }
            } catch (IOException | SecurityException e) {
                // the original uri is handed on as it is
            }
            final Uri loaded = result;
            MAIN.post(() -> callback.onLoaded(loaded));
        });
    }

    /** Scales the image so that its longer side is at most 512 px and writes it as JPEG into the cache. */
    public static void resizeImage(Context context, Uri source, ImageResizeCallback callback) {
        final Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                Bitmap bitmap = decodeForAvatar(appContext, source);
                if (bitmap == null) {
                    throw new IOException("Cannot decode " + source);
                }
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                float scale = Math.min(1f, (float) AVATAR_SIZE / Math.max(w, h));
                Bitmap scaled = scale < 1f
                        ? Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true)
                        : bitmap;
                File out = new File(appContext.getCacheDir(), "resized_" + System.currentTimeMillis() + ".jpg");
                write(scaled, out.getAbsolutePath());
                MAIN.post(() -> callback.onResized(Uri.fromFile(out)));
            } catch (IOException | SecurityException | OutOfMemoryError e) {
                MAIN.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Writes the image as JPEG to the path; false when it cannot be read or written. */
    public static boolean compressImage(Context context, Uri source, String destinationPath) {
        if (source == null || destinationPath == null) {
            return false;
        }
        try {
            Bitmap bitmap = decode(context, source, null);
            if (bitmap == null) {
                return false;
            }
            write(bitmap, destinationPath);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /** What Glide loads for an image: a server URL with the account's authorization, else the uri. */
    public static Object getImageSource(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Authorization", ApiClient.getInstance().authHeader())
                    .build());
        }
        return url == null ? null : Uri.parse(url);
    }

    private static Bitmap decode(Context context, Uri source, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Decodes the image subsampled by a power of two while its longer side stays at least the avatar size. */
    private static Bitmap decodeForAvatar(Context context, Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, source, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= AVATAR_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(context, source, options);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + path);
            }
        }
    }
}
