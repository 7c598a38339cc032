/*
 * Lists the device's media folders and the images and videos inside them by querying the platform
 * media store. Folder listing runs two folder queries, one for images and one for videos, through
 * queryFolders, merges them in collectFolders, sorts them by name and puts a synthetic all-media
 * folder first. Item listing runs getImages and getVideos with the same bucket filter and merges
 * their results newest first. Every query filters out rows with no file path, zero size, or a
 * bucket name that is null or starts with a dot. The shared all-media bucket id string switches
 * both item queries to cover every bucket.
 */
package app.mediapicker;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.snetconnect.mobile6.R;

import app.util.Logger;
import app.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaRepository {

    /**
     * Built eagerly when the class loads; the private constructor keeps this the only instance,
     * and the class holds no other state.
     */
    private static final MediaRepository INSTANCE = new MediaRepository();

    private MediaRepository(){}

    public static MediaRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty list when storage read permission is missing. Otherwise it returns the
     * merged image and video folders sorted by name, with an all-media entry at index 0 when any
     * rows were found.
     */
    public List<MediaFolder> getFolders2(final Context context){
        Logger.log("MediaRepository", "getFolders(): " );

        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return Collections.emptyList();
        }

        List<MediaFolder> folders;
        FolderAggregator aggregator = collectFolders(context);

        List<MediaFolder> _folders = aggregator.getFolders();

        // Sorts case-insensitively by folder name, so "beach" lands before "Camera".
        Collections.sort(_folders, (f1, f2) -> compareFolderNames(f1, f2));

        folders = _folders;

        // The all-media entry uses the aggregator's latest cover URI and date and its total row
        // count. Its id is the same constant that getImages and getVideos check to drop the bucket
        // filter.
        if (aggregator.getMediaCount() > 0) {
            folders.add(0, new MediaFolder(
                    "com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID",
                    context.getResources().getString(R.string.all_media),
                    aggregator.getLatestUri(),
                    aggregator.getLatestDate(),
                    aggregator.getMediaCount()));
        }

        return folders;
    }

    /**
     * Builds a FolderAggregator from one media-store table. Each row counts once toward the media
     * count, is handed to addFolder, and offers its file URI and date as a cover candidate.
     */
    public FolderAggregator queryFolders(Uri query, Context context) {
        Logger.log("MediaRepository", "getFolders(Uri uri): " );

        FolderAggregator aggregator = new FolderAggregator();

        String[] projection = folderColumns();
        String selection = folderSelection();
        String sortOrder = folderOrder();

        Cursor cursor = null;
        // A failing query is printed and leaves the cursor null, so the caller gets an empty
        // aggregator instead of an exception.
        try{
            cursor = context.getContentResolver().query(query, projection, selection, null, sortOrder);
        } catch (Exception e){
            e.printStackTrace();
        }

        if (cursor != null) {
            // Rows arrive sorted by bucket name and then newest first (see folderOrder), so within
            // a bucket the first row seen is the newest.
            while (cursor.moveToNext()) {
                MediaFolder folder = buildFolder(cursor);
                aggregator.incrementMediaCount();
                aggregator.addFolder(folder);
                aggregator.updateCover(folder.getCoverUri(), folder.getDateAdded());
            }
            cursor.close();
        }

        return aggregator;
    }

    /**
     * Lists images in one bucket, newest first. bucketId must not be null, because equals is
     * called on it.
     */
    public List<MediaItem> getImages(Context context, String bucketId) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String bucket = bucketId;

        List<MediaItem> items = new ArrayList<>();

        String selection = bucketSelection();
        String[] selectionArgs = {bucket};
        String order = dateOrder();
        String[] imageColumns = imageColumns();

        // For the all-media id the bucket clause and its argument are dropped together; a
        // selection without a "?" must not be given an argument.
        if (bucketId.equals("com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID")) {
            selection = allMediaSelection();
            selectionArgs = null;
        }

        // Query or read errors are printed, and whatever items were built so far are returned.
        try{
            Cursor cursor = context.getContentResolver().query(uri, imageColumns, selection, selectionArgs, order);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(buildImage(cursor));
                }
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }



        return items;
    }

    /**
     * Returns an empty list without read permission. Otherwise images and videos from the bucket
     * are combined in one list.
     */
    public List<MediaItem> getMedia(String bucketId, Context context){
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return Collections.emptyList();
        }

        List<MediaItem> images = getImages(context, bucketId);

        List<MediaItem> videos = getVideos(context, bucketId);

        List<MediaItem> media = new ArrayList<>();

        media.addAll(images);

        media.addAll(videos);

        // Images and videos were each sorted by the query, but the combined list has to be sorted
        // again to interleave the two newest first.
        Collections.sort(media, (m1, m2) -> compareMediaByDate(m1, m2));



        return media;
    }



    /**
     * Same steps as getImages, but against the video table and with videoColumns and buildVideo.
     */
    public List<MediaItem> getVideos(Context context, String bucketId) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String bucket = bucketId;

        List<MediaItem> items = new ArrayList<>();

        String selection = bucketSelection();
        String[] selectionArgs = {bucket};
        String order = dateOrder();
        String[] videoColumns = videoColumns();

        if (bucketId.equals("com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID")) {
            selection = allMediaSelection();
            selectionArgs = null;
        }

        try{
            Cursor cursor = context.getContentResolver().query(uri, videoColumns, selection, selectionArgs, order);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(buildVideo(cursor));
                }
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }



        return items;
    }

    /**
     * Builds an item from a video row: a file URI from the stored path, a content URI from the row
     * id, and the duration column.
     */
    private MediaItem buildVideo(Cursor cursor) {
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Uri uri = Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
        long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));

        // Rotation is fixed at 0, so width and height are read straight from their own columns.
        int rotation = 0;
        int width = cursor.getInt(cursor.getColumnIndex(displayWidthColumn(rotation)));
        int height = cursor.getInt(cursor.getColumnIndex(displayHeightColumn(rotation)));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
        long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

        // For example, id 42 gives the video content URI with "/42" appended. Images use the image
        // table's base URI in the same way.
        Uri itemUri = ContentUris.withAppendedId(baseUri, id);

        return new MediaItem(uri, mimeType, dateTaken, width, height, size, itemUri, id, duration);
    }

    private String dateOrder() {
        return MediaStore.MediaColumns.DATE_ADDED + " DESC";
    }

    /**
     * The single "?" is bound to the bucket id. The NOT LIKE '.%' clause skips buckets whose name
     * starts with a dot.
     */
    private String bucketSelection() {
        return "bucket_id = ? AND _data NOT NULL AND _size > 0 AND bucket_display_name NOT NULL AND bucket_display_name NOT LIKE '.%'";
    }

    private String allMediaSelection() {
        return "_data NOT NULL AND _size > 0 AND bucket_display_name NOT NULL AND bucket_display_name NOT LIKE '.%'";
    }

    // Width and height columns are swapped unless the orientation is 0 or 180 degrees
    private String displayWidthColumn(int orientation) {
        // Example: an image stored as 4000×3000 with orientation 90 reads width from HEIGHT (3000)
        // and height from WIDTH (4000). With orientation 0 or 180 the columns are used as they
        // are.
        if (orientation != 0 && orientation != 180) {
            return MediaStore.MediaColumns.HEIGHT;
        }
        return MediaStore.MediaColumns.WIDTH;
    }

    /**
     * Mirror of displayWidthColumn; the two must stay swapped as a pair.
     */
    private String displayHeightColumn(int orientation) {
        if (orientation != 0 && orientation != 180) {
            return MediaStore.MediaColumns.WIDTH;
        }
        return MediaStore.MediaColumns.HEIGHT;
    }

    private String folderSelection() {
        return "_data NOT NULL AND _size > 0 AND bucket_display_name NOT NULL AND bucket_display_name NOT LIKE '.%'";
    }

    /**
     * Groups rows by bucket name, ignoring case, and puts the newest row first within each bucket.
     */
    private String folderOrder() {
        return MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " COLLATE NOCASE ASC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC";
    }

    private static int compareFolderNames(MediaFolder first, MediaFolder second) {
        return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
    }

    /**
     * The arguments are reversed inside Long.compare, which gives descending order. Dates come
     * from the DATE_ADDED column.
     */
    private static int compareMediaByDate(MediaItem m1, MediaItem m2) {
        return Long.compare(m2.getDateTaken(), m1.getDateTaken());
    }

    private MediaItem buildImage(Cursor cursor) {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Uri uri = Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));

        // The orientation value picks which stored column counts as display width and which as
        // height.
        int rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
        int width = cursor.getInt(cursor.getColumnIndex(displayWidthColumn(rotation)));
        int height = cursor.getInt(cursor.getColumnIndex(displayHeightColumn(rotation)));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        // Images have no duration, so -1 marks "not a video".
        long duration = -1;

        Uri itemUri = ContentUris.withAppendedId(baseUri, id);

        return new MediaItem(uri, mimeType, dateTaken, width, height, size, itemUri, id, duration);
    }

    /**
     * Reads columns by position in folderColumns, so the indices here must follow that array's
     * order. Index 4 (size) is projected but not read.
     */
    private MediaFolder buildFolder(Cursor cursor) {
        String[] columns = folderColumns();
        Uri uri = Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(columns[0]))));
        String id = cursor.getString(cursor.getColumnIndex(columns[1]));
        String name = cursor.getString(cursor.getColumnIndex(columns[2]));
        long dateAdded = cursor.getLong(cursor.getColumnIndex(columns[3]));
        String mimeType = cursor.getString(cursor.getColumnIndex(columns[5]));

        return new MediaFolder(id, name, uri, dateAdded, mimeType);
    }

    private String[] videoColumns() {
        return new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE,
                BaseColumns._ID,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        };
    }

    private String[] imageColumns() {
        return new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE,
                BaseColumns._ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        };
    }

    /**
     * Order matters: buildFolder reads path, bucket id, bucket name, date added and MIME type by
     * indices 0, 1, 2, 3 and 5.
     */
    private String[] folderColumns() {
        return new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE
        };
    }
    /**
     * Queries images first and then videos, seeds a new aggregator from the image result, and
     * merges the video result into it.
     */
    private FolderAggregator collectFolders(Context context) {

        FolderAggregator imageAggregator = queryFolders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context);
        FolderAggregator videoAggregator = queryFolders(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, context);

        FolderAggregator aggregator = new FolderAggregator(imageAggregator);
        aggregator.merge(videoAggregator);

        return aggregator;
    }
}
