/*
 * File messages are exercised end to end under Robolectric. Each test starts the server process,
 * connects bob or carol through OtherUser, signs alice in and drives the real screens, then checks
 * what the other user receives or what the chat stores. Outgoing files travel from the media
 * picker, the camera screen, the voice recorder or ShareActivity into ChatViewModel's attachments
 * and leave through the chat's send. Incoming files are uploaded by bobSends and read back through
 * message, downloaded and item over the chat's adapter. Started screens are built from the intents
 * Robolectric records, and their results reach the chat through receiveResult.
 */
package com.zenvavan.glocomgo.ui.chat;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.openChatWith;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.util.Size;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.service.AudioPlaybackService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.share.ShareActivity;
import com.zenvavan.glocomgo.ui.chat.camera.ChatCameraActivity;
import com.zenvavan.glocomgo.ui.chat.media_preview.MediaPreviewActivity;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import app.camera.CameraFragment;
import app.chat.ChatMessageAndExtension;
import media.save.CameraFileInfo;

/**
 * Files in alice's chat with bob (media picker, camera, voice messages) and sharing into a chat from another app,
 * signed in to the stand-in server; the device's media store, camera and microphone are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class ChatFilesTest {

    /**
     * These image bytes are the content of every image put on the device, written by the camera
     * step or sent by bob.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void twoImagesPickedInTheMediaPickerReachBob() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.networkUp();
            // Both images are in Robolectric's media store before the picker lists it.
            onDevice(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.png", "image/png", PNG);
            onDevice(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "hills.png", "image/png", PNG);
            // The picker reads the media store only with READ_EXTERNAL_STORAGE granted.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ChatActivity chat = openChatWith(bob.userId);

            chat.findViewById(R.id.fab_view_chat_share_menu).performClick();
            chat.findViewById(R.id.fab_view_chat_share_galery).performClick();
            // The gallery button starts the picker for a result, and the request is kept so the
            // picker can be built from its intent and answer it.
            ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
            MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().get();
            row(picker, R.id.recyclerview_fragment_media_picker_file, 0).performClick(); // the "All media" folder
            // The send button exists only once a folder's items are listed.
            waitFor(() -> picker.findViewById(R.id.mediaPickerFileFragmentSendFAB) != null);
            // The first two items of the opened folder are selected.
            row(picker, R.id.recyclerview_fragment_media_picker_file, 0).performClick();
            row(picker, R.id.recyclerview_fragment_media_picker_file, 1).performClick();
            picker.findViewById(R.id.mediaPickerFileFragmentSendFAB).performClick();
            // The picker's result is handed to the chat by hand, matched to the request's intent.
            shadowOf(chat).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // Send is tapped only once ChatViewModel holds the picked attachments.
            waitFor(() -> !new ViewModelProvider(chat).get(ChatViewModel.class).isAttachmentsEmpty());
            chat.findViewById(R.id.button_fragment_chat_send).performClick();

            String sent = filesTo(bob, 2);
            // The sent file names are checked only by their prefixes "beach-" and "hills-".
            assertTrue(sent, sent.contains("beach-") && sent.contains("hills-"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void photoAndVideoTakenWithTheCameraReachBob() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.networkUp();
            // the device's back camera, as CameraX reads it
            CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
            shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            // Each of the three formats gets two output sizes, 1280x720 and 320x240.
            StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
            for (int format : new int[]{0x21 /* JPEG */, ImageFormat.YUV_420_888, ImageFormat.PRIVATE}) {
                sizes.addOutputSize(format, new Size(1280, 720)).addOutputSize(format, new Size(320, 240));
            }
            shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
            // The camera is registered with the CameraManager under the id "0".
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertNotNull(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)); // where the camera screen saves
            ChatActivity chat = openChatWith(bob.userId);

            // The photo goes first and then the video, and each capture ends with its own chat
            // send, so bob receives two file messages.
            capture(chat, false, "IMG-1", "image/jpeg", R.id.cameraImagePreviewFragmentSendButton);
            capture(chat, true, "VID-1", "video/mp4", R.id.videoPreviewFragmentSendButton);
            String sent = filesTo(bob, 2);
            assertTrue(sent, sent.contains("IMG-1-") && sent.contains("VID-1-"));
        } finally {
            server.destroy();
        }
    }

    /**
     * From the chat's share menu: the camera screen, its shutter (or video mode), the preview's
     * send, then the chat's send. The device's camera writes the file and CameraX reports it (the host's part).
     */
    private static void capture(ChatActivity chat, boolean video, String name, String type, int send) throws Exception {
        chat.findViewById(R.id.fab_view_chat_share_menu).performClick();
        chat.findViewById(R.id.fab_view_chat_share_camera).performClick();
        // The camera button starts the camera screen for a result, handled the same way as the
        // picker's.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        ChatCameraActivity camera = Robolectric.buildActivity(ChatCameraActivity.class, request.intent).setup().get();
        // the camera shows once CameraX has the device's camera
        waitFor(() -> camera.findViewById(R.id.cameraFragmentCameraUIContainer) != null && ProcessCameraProvider.getInstance(camera).isDone());
        // idleMainLooper runs the work posted to the main looper before the buttons are used.
        ShadowLooper.idleMainLooper();
        if (video) {
            camera.findViewById(R.id.cameraFragmentSwitchModeButtonFrame).performClick();
            waitFor(() -> camera.findViewById(R.id.cameraFragmentTakeVideoButton).getVisibility() == View.VISIBLE);
            // recording itself is the device's (Robolectric's camera has no video encoder): it hands back the video
        } else {
            camera.findViewById(R.id.cameraFragmentTakePhotoButton).performClick();
        }
        // The file the capture hands back is made in the cache directory with the image bytes,
        // whether it is named as a photo or a video.
        File file = new File(camera.getCacheDir(), name + (video ? ".mp4" : ".jpeg"));
        Files.write(file.toPath(), PNG);
        // The last argument is set only for a video; a photo passes null.
        CameraFileInfo info = new CameraFileInfo(Uri.fromFile(file), name, type, PNG.length, 1, 1, 0, video ? 2_000_000_000L : null);
        // The activity, as a CameraFragment.CaptureListener, is handed the file as the capture's
        // result.
        if (video) ((CameraFragment.CaptureListener) camera).onVideoRecorded(info);
        else ((CameraFragment.CaptureListener) camera).onPhotoCaptured(info);
        // The preview's send button differs between photo and video, so the caller passes its id.
        waitFor(() -> camera.findViewById(send) != null);
        camera.findViewById(send).performClick();
        // Sending finishes the camera screen, and its result then goes back to the chat.
        waitFor(camera::isFinishing);
        shadowOf(chat).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitFor(() -> !new ViewModelProvider(chat).get(ChatViewModel.class).isAttachmentsEmpty());
        chat.findViewById(R.id.button_fragment_chat_send).performClick();
    }

    @Test
    public void recordedVoiceMessageReachesBob() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.networkUp();
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ChatActivity chat = openChatWith(bob.userId);
            ChatViewModel model = new ViewModelProvider(chat).get(ChatViewModel.class);
            chat.findViewById(R.id.button_fragment_chat_record_voice_msg).performClick();
            // Recording has begun once the view model names the file to record into.
            waitFor(() -> model.getMediaFile() != null);
            File recorded = model.getMediaFile();
            Files.write(recorded.toPath(), new byte[2048]); // the microphone's part: what the recorder wrote
            chat.findViewById(R.id.button_fragment_chat_stop_recording_voice_msg).performClick();
            // Stopping shows the voice preview, and send then sends the recording.
            waitFor(() -> chat.findViewById(R.id.fragment_chat_voice_msg_preview).getVisibility() == View.VISIBLE);
            chat.findViewById(R.id.button_fragment_chat_send).performClick();
            JsonObject voice = bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event")));
            assertEquals("voice", OtherUser.str(voice, "msg_type"));
            // bob's message body has to name the recorded file.
            assertTrue(OtherUser.str(voice, "body"), OtherUser.str(voice, "body").contains(recorded.getName()));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void sharedTextAndFileReachCarolAndABlankShareSendsNothing() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser carol = new OtherUser("carol@example.com", "carol-secret")) {
            ChatTesting.networkUp();
            // alice signs in here without opening any chat, and sharing goes through
            // ShareActivity.
            ChatTesting.signInAlice();
            // carol's message gives alice the chat that the share list offers.
            carol.sayToAlice("hi alice");
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

            share(new Intent(Intent.ACTION_SEND).setType("text/plain")); // nothing to send
            share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared from notes"));
            // the first message that reaches carol is the shared text: the blank share sent nothing
            assertEquals("shared from notes", OtherUser.str(carol.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event"))), "body"));
            // The PDF sits in the Downloads collection and is shared by its content URI.
            Uri pdf = onDevice(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "minutes.pdf", "application/pdf", "%PDF-1.4 minutes".getBytes());
            share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf));
            assertTrue(filesTo(carol, 1).contains("minutes.pdf"));
        } finally {
            server.destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the image as a device does
    public void bobsFileDownloadsOnATapAndHisImageOpensInThePreview() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            // the device is on Wi-Fi, where the chat fetches small images by itself
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            ChatTesting.networkUp();
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ChatActivity chat = openChatWith(bob.userId);
            byte[] pdf = "%PDF-1.4 minutes".getBytes();
            // Both are sent with msg_type file; they differ only in name and bytes.
            String file = bobSends(bob, "file", "minutes.pdf", pdf), image = bobSends(bob, "file", "beach.png", PNG);

            message(chat, file).findViewById(R.id.msgBubble).performClick(); // a file downloads on a tap
            assertArrayEquals(pdf, Files.readAllBytes(new File(downloaded(chat, file)).toPath()));
            message(chat, image); // an image downloads once its row is drawn
            assertArrayEquals(PNG, Files.readAllBytes(new File(downloaded(chat, image)).toPath()));
            message(chat, image).findViewById(R.id.msgBubble).performClick();
            Intent open = shadowOf(chat).getNextStartedActivity();
            MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
            waitFor(() -> preview.findViewById(R.id.photoView) != null);
            ImageView photo = preview.findViewById(R.id.photoView);
            // The preview must show a decoded drawable whose intrinsic width is 1.
            assertTrue(photo.isShown() && photo.getDrawable().getIntrinsicWidth() == 1);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void bobsVoiceMessageDownloadsAndItsPlayButtonReachesThePlaybackService() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.networkUp();
            // the system binds the chat screen's media browser to the playback service (Robolectric's binder would be null)
            AudioPlaybackService playback = Robolectric.buildService(AudioPlaybackService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(),
                    AudioPlaybackService.class), playback.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            LoginActivity login = ChatTesting.signInAlice();
            // bob's extension must be in Room before startChatByName is called with his user id.
            waitFor(() -> App.getInstance().roomDb.getExtensionsDao().getByUserId(bob.userId) != null);
            ChatActivity.startChatByName(login, bob.userId);
            // The intent that startChatByName started from the login screen is built into the chat
            // screen.
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            byte[] said = new byte[2048];
            // bob's voice message carries 2048 zero bytes, which the download must reproduce
            // exactly.
            String voice = bobSends(bob, "voice", "voice-1.m4a", said);

            assertArrayEquals(said, Files.readAllBytes(new File(downloaded(chat, voice)).toPath())); // fetched once its row is drawn
            View play = message(chat, voice).findViewById(R.id.voiceMessagePlayImageView);
            assertTrue(play.isShown());
            play.performClick();
            ShadowLooper.idleMainLooper();
            // the chat's player is connected: no "playback failed" (Robolectric's media sessions take no commands, so nothing plays)
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server.destroy();
        }
    }

    /** Bob uploads the file to the server's file store, as the app's upload does, and sends it to alice; the message's id. */
    private static String bobSends(OtherUser bob, String type, String name, byte[] data) throws Exception {
        // The bytes are posted to the server's /fss/file with bob's Basic credentials and the file
        // name in the query.
        HttpURLConnection upload = (HttpURLConnection) new URL("https://127.0.0.1/fss/file?name=" + name).openConnection();
        upload.setRequestMethod("POST");
        upload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob@example.com:bob-secret".getBytes()));
        upload.setDoOutput(true);
        upload.getOutputStream().write(data);
        JsonObject message = new JsonObject();
        message.addProperty("session_id", bob.sessionWithAlice());
        message.addProperty("msg_type", type);
        // Reading the response sends the request and waits for the answer, whose text becomes the
        // message body unchanged.
        message.addProperty("body", new String(upload.getInputStream().readAllBytes()));
        // as the app sends them: a voice message through the subtype action
        return bob.request(type.equals("voice") ? "chat_action_send_subtype_msg" : "chat_action_send_msg", message).get("msg_id").getAsString();
    }

    /** The row of the chat's message with this id, drawn. */
    private static View message(ChatActivity chat, String id) throws Exception {
        waitFor(() -> item(chat, id) != null);
        // The row is found at the item's index in the adapter's current list.
        return row(chat, R.id.recyclerview_fragment_chat_messages, rows(chat).getCurrentList().indexOf(item(chat, id)));
    }

    /** Where the app keeps the message's file once the chat shows it downloaded. */
    private static String downloaded(ChatActivity chat, String id) throws Exception {
        // localFilePath is filled in once the download has finished, so it is polled.
        waitFor(() -> item(chat, id) != null && item(chat, id).message.localFilePath != null);
        return item(chat, id).message.localFilePath;
    }

    private static ChatMessageAndExtension item(ChatActivity chat, String id) {
        // Null entries are skipped, and null is returned when no message has the id.
        for (ChatMessageAndExtension m : rows(chat).getCurrentList()) if (m != null && id.equals(m.message.uid)) return m;
        return null;
    }

    private static ChatMessageAdapter rows(ChatActivity chat) {
        return (ChatMessageAdapter) ((RecyclerView) chat.findViewById(R.id.recyclerview_fragment_chat_messages)).getAdapter();
    }

    /** Another app shares into alice's chat with carol: the share screen, carol's row, send. */
    private static void share(Intent send) throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        waitFor(() -> share.findViewById(R.id.shareRecyclerView).getVisibility() == View.VISIBLE); // shared files copied
        // The first row is carol's chat, the only chat alice has here.
        row(share, R.id.shareRecyclerView, 0).performClick();
        waitFor(() -> share.findViewById(R.id.selectionLinearLayout).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.sendTextView).performClick();
        // The share screen finishes once it has sent.
        waitFor(() -> share.isFinishing());
    }

    /** What the next count file (or voice) messages that reach the other user say about their files. */
    private static String filesTo(OtherUser to, int count) throws Exception {
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Text messages are skipped, so only file and voice events count; each await takes the
            // next such event. For example, a count of 2 joins the JSON of two events.
            files.append(to.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event")) && !"text".equals(OtherUser.str(o, "msg_type"))));
        }
        return files.toString();
    }

    /** A row of a list the screen shows, once it has it, laid out as the screen would. */
    private static View row(Activity screen, int list, int position) throws InterruptedException {
        RecyclerView[] rows = new RecyclerView[1];
        // The row is awaited until the list exists and its adapter has an item at the position.
        waitFor(() -> (rows[0] = screen.findViewById(list)) != null && rows[0].getAdapter().getItemCount() > position);
        // The list is measured and laid out at 1080x1920, so view holders exist for positions that
        // fit in that area.
        rows[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows[0].layout(0, 0, 1080, 1920);
        return rows[0].findViewHolderForAdapterPosition(position).itemView;
    }

    /** The device's part: a file in its media store (Robolectric's), as the device's gallery or another app put it there. */
    static Uri onDevice(Uri collection, String name, String type, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.SIZE, data.length);
        // insert returns the new item's URI, and the bytes are then written through it.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(data);
        }
        return uri;
    }
}
