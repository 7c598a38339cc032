/*
 * Collects MediaFolder objects keyed by bucket id, and keeps a separate all-media count and newest
 * cover. addFolder folds each row into its folder, while incrementMediaCount and updateCover keep
 * the totals. merge and the copying constructor fold one aggregator into another: they replay its
 * folders through addFolder, add its count and offer its cover.
 */
package app.mediapicker;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the picker's folders from MediaStore rows: one MediaFolder per bucket id with its item
 * count and newest file, plus the total count and newest file of all media (for the all-media
 * entry).
 */
public class FolderAggregator {

    /**
     * Insertion order is kept, so folders come back in the order their buckets were first added.
     */
    private final Map<String, MediaFolder> folders = new LinkedHashMap<>();
    private int mediaCount;
    private Uri latestUri;
    private long latestDate;

    public FolderAggregator() {
    }

    /** Starts from another aggregator's folders and totals. */
    public FolderAggregator(FolderAggregator other) {
        merge(other);
    }

    public void incrementMediaCount() {
        mediaCount++;
    }

    /** The first row of a bucket creates its folder; later rows add to its count and may replace its cover. */
    public void addFolder(MediaFolder folder) {
        MediaFolder existing = folders.get(folder.getBucketId());
        if (existing == null) {
            folders.put(folder.getBucketId(), folder);
        } else {
            existing.addItems(folder.getCount());
            existing.updateCover(folder.getCoverUri(), folder.getDateAdded());
        }
    }

    /** Keeps the newest file seen as the all-media cover. */
    public void updateCover(Uri uri, long date) {
        // Example: covers dated 100, then 90, then 100 leave the first one in place, and a later
        // 120 replaces it. A null Uri is never taken.
        if (uri != null && (latestUri == null || date > latestDate)) {
            latestUri = uri;
            latestDate = date;
        }
    }

    /** Adds the other aggregator's folders (same bucket: counts added) and totals to this one. */
    public void merge(FolderAggregator other) {
        for (MediaFolder folder : other.folders.values()) {
            addFolder(folder);
        }
        mediaCount += other.mediaCount;
        updateCover(other.latestUri, other.latestDate);
    }

    public List<MediaFolder> getFolders() {
        // Returns a new list on each call, so changing the list does not change the map.
        return new ArrayList<>(folders.values());
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public Uri getLatestUri() {
        return latestUri;
    }

    public long getLatestDate() {
        return latestDate;
    }
}
