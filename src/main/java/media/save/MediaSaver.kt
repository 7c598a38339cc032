/*
 * Copies a captured photo or video into shared storage, in a folder named after the app_name
 * string resource. It registers the copy with MediaStore and reads the new row back as a
 * MediaItem. saveImagePreview and saveVideoPreview only choose a directory constant, and saveMedia
 * builds the column values, deletes the earlier preview entry, then branches on SDK level. On Q
 * and later, insertViaMediaStore inserts a row and streams the bytes into it; before Q,
 * saveToLegacyStorage writes a real file and inserts its path. Both end by querying with
 * imageProjection or videoProjection and mapping the cursor through imageFromCursor or
 * videoFromCursor.
 */
package media.save

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import app.mediapicker.MediaItem
import app.util.Logger
import com.masoudss.lib.R
import java.io.File
import java.io.FileOutputStream

class MediaSaver : CameraDownloadUtils {

    override fun saveImagePreview(
        context: Context,
        imagePreviewcameraFileInfo: CameraFileInfo,
        imagePreviewUri: Uri?
    ): MediaItem? {
        // The directory constant also acts as the image or video switch, since every later step
        // compares it with DIRECTORY_PICTURES or DIRECTORY_MOVIES to pick columns, collection and
        // projection.
        val saveDir = Environment.DIRECTORY_PICTURES
        return saveMedia(context, imagePreviewcameraFileInfo, imagePreviewUri, saveDir)
    }

    override fun saveVideoPreview(
        context: Context,
        videoPreviewCameraFileInfo: CameraFileInfo,
        videoPreviewUri: Uri?
    ): MediaItem? {
        val saveDir = Environment.DIRECTORY_MOVIES
        return saveMedia(context, videoPreviewCameraFileInfo, videoPreviewUri, saveDir)
    }

    /**
     * These are the columns imageFromCursor reads; a column missing here makes getColumnIndex
     * return -1, and the read at that index fails.
     */
    private val imageProjection = arrayOf(
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.MIME_TYPE,
        MediaStore.Images.ImageColumns.DATE_ADDED,
        MediaStore.Images.ImageColumns.ORIENTATION,
        MediaStore.Images.ImageColumns.WIDTH,
        MediaStore.Images.ImageColumns.HEIGHT,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
    )

    private fun imageFromCursor(cursor: Cursor): MediaItem {
        val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // This is a file Uri built from the DATA path, while contentNewUri below is the content
        // Uri built from the row id, and MediaItem receives both.
        val uri = Uri.fromFile(File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))))
        val orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION))
        val type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE))
        val date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED))
        // For a row stored as 4000 by 3000 with orientation 90, the width read here is 3000 and
        // the height is 4000.
        val width = cursor.getInt(cursor.getColumnIndex(widthColumn(orientation)))
        val height = cursor.getInt(cursor.getColumnIndex(heightColumn(orientation)))
        val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE))
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))
        val contentNewUri = ContentUris.withAppendedId(contentUri, id)
        // Images have no duration, so -1 fills the last slot where videoFromCursor passes
        // DURATION.
        return MediaItem(uri, type, date, width, height, size, contentNewUri, id, -1)
    }

    // For other orientations the stored width and height are swapped
    private fun widthColumn(orientation: Int): String {
        return when (orientation) {
            0, 180 -> MediaStore.Images.ImageColumns.WIDTH
            else -> MediaStore.Images.ImageColumns.HEIGHT
        }
    }

    private fun heightColumn(orientation: Int): String {
        return when (orientation) {
            0, 180 -> MediaStore.Images.ImageColumns.HEIGHT
            else -> MediaStore.Images.ImageColumns.WIDTH
        }
    }

    /**
     * The video projection has no ORIENTATION column, so videoFromCursor reports the stored width
     * and height without swapping.
     */
    private val videoProjection = arrayOf(
        MediaStore.Video.VideoColumns.DATA,
        MediaStore.Video.VideoColumns.MIME_TYPE,
        MediaStore.Video.VideoColumns.DATE_ADDED,
        MediaStore.Video.VideoColumns.WIDTH,
        MediaStore.Video.VideoColumns.HEIGHT,
        MediaStore.Video.VideoColumns.SIZE,
        MediaStore.Video.VideoColumns._ID,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
    )

    private fun videoFromCursor(cursor: Cursor): MediaItem {
        val contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val uri = Uri.fromFile(File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))))
        val type = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE))
        val date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED))
        val width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH))
        val height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT))
        val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE))
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID))
        val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))
        val contentNewUri = ContentUris.withAppendedId(contentUri, id)
        return MediaItem(uri, type, date, width, height, size, contentNewUri, id, duration)
    }

    /**
     * Returns null when any step throws or the new row cannot be read back, because the exception
     * is caught and logged rather than rethrown.
     */
    private fun saveMedia(
        context: Context,
        cameraFileInfo: CameraFileInfo,
        imagePreviewUri: Uri?,
        saveDir: String
    ): MediaItem? {
        var media: MediaItem? = null
        // Any saveDir other than DIRECTORY_PICTURES takes the video branch and its DURATION
        // column.
        val contentValues = if (saveDir == Environment.DIRECTORY_PICTURES) {
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, cameraFileInfo.fileName)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, cameraFileInfo.mimeType)
                put(MediaStore.Images.ImageColumns.SIZE, cameraFileInfo.size)
                put(MediaStore.Images.ImageColumns.WIDTH, cameraFileInfo.width)
                put(MediaStore.Images.ImageColumns.HEIGHT, cameraFileInfo.height)
                put(MediaStore.Images.ImageColumns.ORIENTATION, cameraFileInfo.orientation)
            }
        } else {
            ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, cameraFileInfo.fileName)
                put(MediaStore.Video.VideoColumns.MIME_TYPE, cameraFileInfo.mimeType)
                put(MediaStore.Video.VideoColumns.SIZE, cameraFileInfo.size)
                put(MediaStore.Video.VideoColumns.WIDTH, cameraFileInfo.width)
                put(MediaStore.Video.VideoColumns.HEIGHT, cameraFileInfo.height)
                put(MediaStore.Video.VideoColumns.DURATION, cameraFileInfo.duration)
                // The video ORIENTATION column is only written from Q onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.VideoColumns.ORIENTATION, cameraFileInfo.orientation)
                }
            }
        }

        try {
            // The delete sits inside the try, so a failing delete also ends the save with a null
            // result.
            imagePreviewUri?.let { context.contentResolver.delete(it, null, null) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentUri = if (saveDir == Environment.DIRECTORY_PICTURES) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
                // If the camera file has no uri, the !! throws before anything is inserted, and
                // the catch turns that into null.
                media = insertViaMediaStore(context, cameraFileInfo.uri!!, contentValues, saveDir, contentUri)
            } else {
                // Before Q, the file name is also required, because it becomes the name of the
                // file on disk.
                media = saveToLegacyStorage(
                    context,
                    cameraFileInfo.uri!!,
                    cameraFileInfo.fileName!!,
                    contentValues,
                    saveDir
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("DownloadImageUtils", "Download failed $Unit")
        }
        return media
    }


    @RequiresApi(Build.VERSION_CODES.Q)
    private fun insertViaMediaStore(
        context: Context,
        photoUri: Uri,
        contentValues: ContentValues,
        saveDir: String,
        contentUri: Uri,
    ): MediaItem? {
        // With an app_name of "Snap", an image gets the relative path "Pictures/Snap" and a video
        // gets "Movies/Snap".
        val relativePath =
            if (saveDir == Environment.DIRECTORY_PICTURES) {
                Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.app_name)
            } else {
                Environment.DIRECTORY_MOVIES + "/" + context.getString(R.string.app_name)
            }
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)

        // When the insert yields no Uri, the method returns null and nothing is copied.
        val uri = context.contentResolver.insert(contentUri, contentValues) ?: return null
        // use closes both streams even when the copy throws; a null stream from the resolver fails
        // at !!, and saveMedia catches it.
        context.contentResolver.openOutputStream(uri).use { os ->
            context.contentResolver.openInputStream(photoUri).use {
                it!!.copyTo(os!!)
            }
        }

        val projection = if (saveDir == Environment.DIRECTORY_MOVIES) videoProjection else imageProjection
        // The row is read back to get values MediaStore fills in, such as _ID and DATE_ADDED, and
        // only the first row is used.
        context.applicationContext.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            return if (cursor.moveToNext()) {
                if (saveDir == Environment.DIRECTORY_MOVIES) {
                    videoFromCursor(cursor)
                } else {
                    imageFromCursor(cursor)
                }
            } else {
                null
            }
        }
        // Reached only when the query returns no cursor at all.
        return null
    }

    private fun saveToLegacyStorage(
        context: Context,
        uri: Uri,
        fileName: String,
        contentValues: ContentValues,
        saveDir: String
    ): MediaItem? {
        // For images this gives the public Pictures directory followed by the app_name folder,
        // which is created along with any missing parents.
        val myDir = File("${Environment.getExternalStoragePublicDirectory(saveDir)}/${context.getString(R.string.app_name)}")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val file = File(myDir, fileName)
        // createNewFile returns false if the file already exists; the result is ignored, and the
        // stream below replaces the file's contents.
        file.createNewFile()

        context.contentResolver.openInputStream(uri)?.use {
            it.copyTo(FileOutputStream(file))
        }

        // The absolute path goes into the DATA column so that the query below can find this row by
        // that same path.
        contentValues.put(MediaStore.Video.Media.DATA, file.absolutePath)

        val (contentUri, projection, where) = if (saveDir == Environment.DIRECTORY_MOVIES) {
            Triple(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, MediaStore.Images.ImageColumns.DATA + "=? ")
        } else {
            Triple(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, MediaStore.Images.ImageColumns.DATA + "=? ")
        }

        // The Uri returned by insert is not kept; the row is located again by path, which is
        // passed as the selection argument.
        context.contentResolver.insert(contentUri, contentValues)
        context.applicationContext.contentResolver.query(contentUri, projection, where, arrayOf(file.absolutePath), null)
            .use { cursor ->
                return if (cursor != null && cursor.moveToNext()) {
                    if (saveDir == Environment.DIRECTORY_MOVIES) {
                        videoFromCursor(cursor)
                    } else {
                        imageFromCursor(cursor)
                    }
                } else {
                    null
                }
            }
    }
}
