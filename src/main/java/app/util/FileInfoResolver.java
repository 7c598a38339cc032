/*
 * Stateless static helpers around a uri. fromUri joins getFileName, getMimeType and getFileSize
 * into one LocalFileInfo, and only a missing name makes it fail. Content uris are asked through
 * the content resolver, while other uris fall back to their path. The remaining methods split
 * names, format sizes, read image bounds, delete files and place message files in a folder under
 * the app's files directory.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.chat.LocalFileInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Facts about the files that the user picks or that the app keeps: name, size, type and image size of a uri,
 * the app's folder for message files, and sizes written for people.
 */
public final class FileInfoResolver {

    private static final String DEFAULT_TYPE = "application/octet-stream";
    /** Where message attachments are kept (App deletes its content on log-out). */
    private static final String LOCAL_DIR = "mms";

    private FileInfoResolver() {
    }

    /** Name, type and size of the file behind the uri; null when it cannot be read. */
    public static LocalFileInfo fromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String name = getFileName(resolver, uri);
        // The name is the only required fact: an unknown size (0) or type (the default) still
        // yields an info.
        if (name == null) {
            return null;
        }
        return new LocalFileInfo(uri.toString(), getMimeType(context, uri), name, getFileSize(resolver, uri));
    }

    public static LocalFileInfo getLocalFileInfo(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    public static LocalFileInfo resolveFileInfo(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    public static LocalFileInfo resolve(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    /** The display name of a content uri, or the last path segment of a file uri. */
    public static String getFileName(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The cursor is closed by try-with-resources on every path; a null cursor, no row or a
            // null name falls through to the last path segment.
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // A failing query, including a SecurityException for a uri without read access,
                // gives null rather than the path segment.
                return null;
            }
        }
        return uri.getLastPathSegment();
    }

    /** The size in bytes, 0 when unknown. */
    public static long getFileSize(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                return 0;
            }
            return 0;
        }
        String path = uri.getPath();
        return path == null ? 0 : new File(path).length();
    }

    /** The mime type from the content provider, else from the extension; "application/octet-stream" if unknown. */
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The provider's type wins; for "photo.JPG" with no provider type, getExtension gives
            // "jpg" and MimeTypeMap maps that to "image/jpeg".
            type = context.getContentResolver().getType(uri);
        }
        if (type == null) {
            String ext = getExtension(uri.getLastPathSegment());
            if (ext != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return type != null ? type : DEFAULT_TYPE;
    }

    /** True when the uri can be opened and holds at least one byte. */
    public static boolean isFileValid(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Only the first byte is read: an empty file reads -1 and is invalid, and a missing
            // file or a denied read throws and gives false.
            return in != null && in.read() != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** The lower-case extension without the dot, or null when the name has none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // "a.tar.GZ" gives "gz", "name." gives null, and ".bashrc" gives "bashrc", since a leading
        // dot still counts.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The name without its extension. */
    public static String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is cut: "a.tar.gz" gives "a.tar", "name." gives "name" and
        // ".bashrc" gives "".
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** Bytes for people: "512 B", "1.5 KB", "2.0 MB", "1.1 GB". */
    public static String formatFileSize(long bytes) {
        return formatSize((double) bytes);
    }

    public static String formatSize(double bytes) {
        if (bytes < 1024) {
            return String.format(Locale.getDefault(), "%.0f B", bytes);
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // For 1536 bytes, 1536 / 1024 = 1.5, which is under 1024, so the result is "1.5 KB";
        // 1048576 bytes divides once more to "1.0 MB". TB is the largest unit, so 2^50 bytes shows
        // as "1024.0 TB". The default locale sets the decimal mark, for example "1,5 KB".
        double value = bytes / 1024;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /** Width and height of an image, without decoding its pixels; null when it cannot be read. */
    public static int[] getImageDimensions(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a stream
        // that is not an image leaves them at -1, so the array can hold -1 rather than being null.
        options.inJustDecodeBounds = true;
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Deletes a local copy (a file uri) or the provider's document. */
    public static boolean deleteFile(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        // A uri without a scheme is taken as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            String path = uri.getPath();
            return path != null && new File(path).delete();
        }
        try {
            // True only when the provider reports at least one deleted row.
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The path for a message file of this name in the app's files ("files/mms/name"). */
    public static String getLocalFilePath(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), LOCAL_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    public static String getLocalPath(Context context, String fileName) {
        return getLocalFilePath(context, fileName);
    }

    /** Keeps read (and write, when granted) access to a picked document after a restart. */
    public static void persistUriPermission(Intent data, Uri uri, Context context) {
        // Only the read and write bits of the result intent are kept, so just the grants the
        // picker gave are asked to persist.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            // a uri that offers no persistable grant is used only while this permission lasts
        }
    }
}
