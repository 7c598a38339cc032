/*
 * Declares how a captured file's Uri and info become a media item.
 */
package app.camera.preview;

import android.content.Context;
import android.net.Uri;

import app.mediapicker.MediaItem;
import media.save.CameraFileInfo;

public interface MediaLoader {

    MediaItem createMediaSource(Context ctx, Uri sourceUri, CameraFileInfo fileInfo);

}
