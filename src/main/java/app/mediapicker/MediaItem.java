/*
 * Carries one media file's metadata between screens as a Parcelable. It also answers how the file
 * must be sent: whether it is a video, whether compression is forced or optional, and, for a size
 * limit, whether to compress. Identity rests on the file Uri alone, so equals and hashCode ignore
 * every other field.
 */
package app.mediapicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picked or captured image or video: its file Uri, MIME type, date added, display size in
 * pixels, byte size, MediaStore content Uri and row id, and its duration in ms (-1 for an image).
 */
public class MediaItem implements Parcelable {

    private final Uri uri;
    private final String mimeType;
    private final long dateTaken;
    private final int width;
    private final int height;
    private final long size;
    private final Uri contentUri;
    private final long id;
    private final long duration;

    public MediaItem(Uri uri, String mimeType, long dateTaken, int width, int height, long size,
                     Uri contentUri, long id, long duration) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.size = size;
        this.contentUri = contentUri;
        this.id = id;
        this.duration = duration;
    }

    /**
     * An item known only by its content and file Uris, as kept in a feedback draft.
     */
    public MediaItem(Uri contentUri, String mimeType, Uri fileUri, long size) {
        // The file Uri becomes uri. Date, width, height and id are 0 and duration is -1, so only
        // the MIME type, size and both Uris carry real values.
        this(fileUri, mimeType, 0L, 0, 0, size, contentUri, 0L, -1L);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other mixes up the values.
     */
    protected MediaItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        mimeType = in.readString();
        dateTaken = in.readLong();
        width = in.readInt();
        height = in.readInt();
        size = in.readLong();
        contentUri = in.readParcelable(Uri.class.getClassLoader());
        id = in.readLong();
        duration = in.readLong();
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * fileUri and getUri return the same field, as do mimeType and getMimeType.
     */
    public Uri fileUri() {
        return uri;
    }

    public Uri contentUri() {
        return contentUri;
    }

    public String mimeType() {
        return mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getSize() {
        return size;
    }

    public long getId() {
        return id;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /** Photos other than GIFs are always scaled down before they are sent. */
    public boolean isCompressForced() {
        // Example: "image/jpeg" is forced, while "image/gif", "video/mp4" and a null type are not.
        return mimeType != null && mimeType.startsWith("image/") && !mimeType.contains("gif");
    }

    /** Videos are compressed only when they are too large (see shouldCompress). */
    public boolean isCompressOptional() {
        return isVideo();
    }

    /**
     * For a file-size limit in MB: false when the file is under it and goes as is, true when it is
     * larger but no longer than 5 seconds per MB of the limit and can be compressed, null when it
     * is too long to be sent.
     */
    public Boolean shouldCompress(int maxFileSizeMb) {
        // Example with a 20 MB limit: the threshold is 20,000,000 bytes, so a 15,000,000-byte file
        // gives false. A 30,000,000-byte video of 90,500 ms gives 90 s, which is under 100, so
        // true. A video of 120 s gives null. The long constant keeps the product from overflowing
        // int.
        if (size < maxFileSizeMb * 1000000L) {
            return false;
        }
        long durationSec = duration / 1000;
        return durationSec > -1 && durationSec < maxFileSizeMb * 5L ? Boolean.TRUE : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        // Two items with the same Uri are equal even if their size or type differ, which matches
        // hashCode below. A null Uri equals only another null Uri.
        return uri == null ? other.uri == null : uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(mimeType);
        dest.writeLong(dateTaken);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
        dest.writeParcelable(contentUri, flags);
        dest.writeLong(id);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
