/*
 * Holds a folder's identity together with a cover and a count that FolderAggregator updates as
 * more rows of the same bucket arrive. The two constructors differ in count and MIME type. The
 * first takes a given count and sets no MIME type. The second counts one file's row as 1 and keeps
 * its MIME type for needsResize.
 */
package app.mediapicker;

import android.net.Uri;

/**
 * One media folder (MediaStore bucket) of the picker: its bucket id and name, the cover shown for
 * it (the newest file) and how many images and videos it holds.
 */
public class MediaFolder {

    private final String bucketId;
    private final String name;
    private Uri coverUri;
    private long dateAdded;
    private final String mimeType;
    private int count;

    /** A folder with a known item count (the all-media entry). */
    public MediaFolder(String bucketId, String name, Uri coverUri, long dateAdded, int count) {
        this.bucketId = bucketId;
        this.name = name;
        this.coverUri = coverUri;
        this.dateAdded = dateAdded;
        this.mimeType = null;
        this.count = count;
    }

    /** A folder read from one MediaStore row: that file is the cover and the count starts at 1. */
    public MediaFolder(String bucketId, String name, Uri coverUri, long dateAdded, String mimeType) {
        this.bucketId = bucketId;
        this.name = name;
        this.coverUri = coverUri;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
        this.count = 1;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getName() {
        return name;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public Uri getThumbnail() {
        return coverUri;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getCount() {
        return count;
    }

    /**
     * Animated GIF covers are shown at their own size; every other cover is scaled down for the
     * grid.
     */
    public boolean needsResize() {
        // A null MIME type, as set by the count constructor, counts as needing a resize, while
        // "image/gif" does not.
        return mimeType == null || !mimeType.contains("gif");
    }

    void addItems(int items) {
        // Adds another row's count; addFolder calls this when a second row of the same bucket is
        // folded in.
        count += items;
    }

    /** Makes the given file the cover when it is newer than the current one. */
    void updateCover(Uri uri, long date) {
        // Only a strictly newer date wins: with dateAdded 100, a file dated 100 leaves the cover
        // as it is.
        if (uri != null && date > dateAdded) {
            coverUri = uri;
            dateAdded = date;
        }
    }
}
