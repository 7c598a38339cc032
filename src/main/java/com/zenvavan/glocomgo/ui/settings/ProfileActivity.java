/*
 * Shows the signed-in user's profile: name, extension, avatar with presence icon, a rebuilt list
 * of contact and server rows, and a list of registered devices. Changing the avatar runs as a
 * chain of activity results: a popup picks camera (request 111) or gallery (112), either one leads
 * to the crop screen (203), and the cropped file is resized and then uploaded by posting
 * ChangeAvatar on the EventBus. An upload tried while offline is stored as pending and posted from
 * the connection Observer callback once the user is logged in. EventBus delivery runs only between
 * onResume and onPause, and connection updates only between onStart and onStop. The call
 * controller is set up in onCreate before the ViewModel that lists devices is built from it.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ServiceContainer;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.ImageUtils;
import com.snetconnect.mobile6.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.chat.Extension;
import app.crypto.CredentialVault;
import app.settings.PhoneNumber;
import app.settings.PresenceDialogFragment;
import app.settings.ProfileActivityViewModel;
import app.settings.ViewModelFactory;
import app.util.AppUtils;
import app.util.Logger;
import app.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnClickListener for the change-avatar button, and Observer so that connection status
 * changes can send an avatar upload that was deferred.
 */
public class ProfileActivity extends AppCompatActivity
        implements View.OnClickListener, Observer {
    public static final String TAG = ProfileActivity.class.getSimpleName();
    private TextView nameView, extensionView;
    private LinearLayout infoContainer;
    private ContactIconView avatarView;
    private ProgressDialog progressDialog;
    /**
     * Absolute path of the file the camera app writes into; takePicture sets it and
     * onActivityResult reads it for request 111.
     */
    private String currentPhotoPath;
    /**
     * File URI the crop screen writes its result to; cropImage sets it and it is read when request
     * 203 returns.
     */
    private Uri cropOutputUri;
    /**
     * Holds the string form of the resized image URI, assigned right after uploadAvatar is called
     * with it.
     */
    private String resizedAvatarUri;
    /**
     * Set by uploadAvatar when there is no connection; update() clears it together with
     * pendingAvatarUrl once the upload has been posted.
     */
    private boolean pendingAvatarChange;
    private String pendingAvatarUrl;
    private RegisteredDeviceAdapter devicesAdapter;
    private RecyclerView devicesRecyclerView;
    private TextView noDevicesView;
    private ViewModelFactory viewModelFactory;
    private ProfileActivityViewModel viewModel;
    /**
     * Read from the App singleton when the activity is constructed; its call controller is
     * initialised in onCreate and released in onDestroy.
     */
    private ServiceContainer appManager = App.getInstance().pjsipManager;

    /**
     * Opens the presence editor dialog. The isFinishing check keeps a fragment dialog from being
     * shown on an activity that is closing. Inside the anonymous class, "this" is the listener, so
     * that is the object the lock is taken on.
     */
    private View.OnClickListener presenceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                if (!isFinishing()) {
                    PresenceDialogFragment.newInstance().show(getSupportFragmentManager(), "fragment_edit_presence");
                }
            }
        }
    };

    /**
     * REORDER_TO_FRONT brings an instance of this activity that is already in the task to the
     * front, so a second copy is not stacked on top of it.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Reply to the GetMobilePhones request posted in onResume. The whole info list is rebuilt
     * because the phone rows may have changed.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GotMobilePhones event) {
        Logger.debug(TAG, "[onEvent GotMobilePhones]");
        populateInfo();
    }

    /**
     * Dismisses the progress dialog shown by uploadAvatar or resetAvatar. On failure, the server's
     * error message is placed into the format string of the failure toast.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse response) {
        Logger.debug(TAG, "onEvent " + response.getClass().getSimpleName());
        hideProgressDialog();

        // If the avatar was changed successfully, show a toast
        if (response.success) Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
            // Otherwise, show the error returned
        else
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, response.errorMessage), Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-reads the user's own presence from the profile to refresh both the presence row and the
     * icon on the avatar.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated response) {
        Logger.debug(TAG, "[onEvent MyExtensionPresenceUpdated]");
        updatePresence();
        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    /**
     * Handles a bulk presence refresh the same way as an update to the user's own presence.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed response) {
        Logger.debug(TAG, "[onEvent ExtensionsPresenceRefreshed]");
        updatePresence();
        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    /**
     * Reacts only to avatar changes for the user's own extension; events from other extensions, or
     * events with no sender, are ignored. The new URL is taken from the profile, not from the
     * event.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AvatarChangeEvent event) {
        if (event == null || event.getFrom() == null || !Objects.equals(event.getFrom(), App.getInstance().profile.getExtension())) {
            return;
        }

        String url = App.getInstance().profile.getAvatarUri();
        avatarView.setAvatarUrl(url);

        // An empty URL means there is no custom avatar, so the view is asked to redraw its default
        // image.
        if (url.isEmpty()) {
            avatarView.refreshAvatar();
        }
        // Keeps the cached Extension for the user's own number in line with the new avatar, and
        // passes the user id and the URL to the extensions DAO.
        Extension ext = App.getInstance().extensionsByNumber.get(App.getInstance().profile.getExtension());
        if (ext != null) {
            ext.setAvatar(url);
            App.getInstance().getDatabase().getExtensionsDao().updateUserName(App.getInstance().profile.getUserId(), url);
        }
    }

    /**
     * Does nothing when no dialog has been created yet or when it is already hidden, so response
     * handlers can call it without checking.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * One dialog is created lazily and then reused. It is dismissed first if it is showing, so the
     * new message is shown by a fresh show() and dialogs never pile up.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Final step before upload. A null input, such as a crop result with no URI, only shows a
     * toast. A non-cancelable dialog covers the resize, and on success the resized URI is handed
     * to uploadAvatar.
     */
    private void resizeAvatar(Uri inputUri) {
        if (inputUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.debug(TAG, "resizeImage imageUri=" + inputUri.toString());

        final ProgressDialog dialog = new ProgressDialog(this, R.style.MyDialogTheme);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.resizing_image));
        dialog.show();

        ImageUtils.resizeImage(this, inputUri, new ImageUtils.ImageResizeCallback() {
            @Override
            public void onResized(Uri newUri) {
                dialog.dismiss();
                uploadAvatar(newUri.toString());
                resizedAvatarUri = newUri.toString();
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                Toast.makeText(ProfileActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The progress dialog is shown before connectivity is checked; the AvatarChangeResponse
     * handler dismisses it. When offline, only a toast is shown and, unlike uploadAvatar, nothing
     * is queued for later.
     */
    private void resetAvatar() {
        showProgressDialog(getString(R.string.uploading_new_avatar));
        if (App.getInstance().connectionStatus.isConnected()) {
            EventBus.getDefault().post(new PwEvents.ResetAvatar());
        } else {
            Toast.makeText(getBaseContext(), R.string.check_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When online, ChangeAvatar is posted directly. When offline, the URL is stored as pending and
     * the service is moved to its started state; update() posts the stored URL once connection
     * status reports a login.
     */
    private void uploadAvatar(String url) {
        showProgressDialog(getString(R.string.uploading_new_avatar));

        if (App.getInstance().connectionStatus.isConnected()) {
            EventBus.getDefault().post(new PwEvents.ChangeAvatar(url));
        } else {
            pendingAvatarChange = true;
            pendingAvatarUrl = url;

            PwService.moveToStartedState(this);
        }
    }

    /**
     * Fills the presence row with the profile's status message, colours it by status code, and
     * binds the click listener again on each refresh.
     */
    private void updatePresence() {
        View presenceLayout = findViewById(R.id.linear_layout_view_my_profile_info_entry_presence);
        TextView presenceMsg = presenceLayout.findViewById(R.id.view_my_profile_info_entry_presence_msg);
        presenceMsg.setText(App.getInstance().profile.getPresenceStatusMessage());
        presenceMsg.setTextColor(ContextCompat.getColor(ProfileActivity.this, ExtensionPresence.colorForStatusCode(App.getInstance().profile.getPresenceStatusCode())));
        presenceLayout.setOnClickListener(presenceClickListener);
        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    /**
     * Clears the container first, because this runs in onCreate and again on every GotMobilePhones
     * event; without the clear, rows would be duplicated. The rows are built in this order:
     * departments, phone numbers, email, an optional SMS number, and the server. Every row except
     * the server row is followed by a divider.
     */
    private void populateInfo() {
        infoContainer.removeAllViews();

        View windowsMessengerEntry = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
        TextView windowsMessengerEntryTitle = windowsMessengerEntry.findViewById(R.id.view_my_profile_info_entry_title);
        TextView windowsMessengerEntryValue = windowsMessengerEntry.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView windowsMessengerEntryIcon = windowsMessengerEntry.findViewById(R.id.view_my_profile_info_entry_icon);

        // The departments row has no title, only a value and an icon.
        windowsMessengerEntryTitle.setVisibility(View.GONE);
        windowsMessengerEntryValue.setText(App.getInstance().profile.getDepartments());
        windowsMessengerEntryIcon.setImageResource(R.drawable.sht_ic_departments_blue);

        infoContainer.addView(windowsMessengerEntry);
        LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);

        // Each element of the profile's phone list is cast to PhoneNumber and gets its own row.
        for (int i = 0; i < App.getInstance().profile.getPhoneNumbers().size(); i++) {
            final PhoneNumber phoneNumber = (PhoneNumber) App.getInstance().profile.getPhoneNumbers().get(i);
            View layout = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
            TextView title = layout.findViewById(R.id.view_my_profile_info_entry_title);
            TextView value = layout.findViewById(R.id.view_my_profile_info_entry_value);
            ImageView icon = layout.findViewById(R.id.view_my_profile_info_entry_icon);

            title.setText(phoneNumber.label);
            value.setText(phoneNumber.phoneNumber);

            // Only the first phone row shows the phone icon. The rest use INVISIBLE rather than
            // GONE, so the space is kept and the values stay aligned. With three numbers, row 1
            // shows the icon and rows 2 and 3 leave the space blank.
            if (i > 0) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setImageResource(R.drawable.sht_ic_phone_blue);
            }

            // A long press copies the number of this row; phoneNumber is final so the lambda can
            // capture it for each row.
            layout.setOnLongClickListener(v -> copyDeviceNumber(phoneNumber, v));
            infoContainer.addView(layout);
            LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);
        }

        View emailLayout = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
        TextView emailTitle = emailLayout.findViewById(R.id.view_my_profile_info_entry_title);
        TextView emailValue = emailLayout.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView emailIcon = emailLayout.findViewById(R.id.view_my_profile_info_entry_icon);

        emailTitle.setText(R.string.email);
        emailValue.setText(CredentialVault.INSTANCE.getEmail());
        emailIcon.setImageResource(R.drawable.sht_ic_email_blue);

        // Copy the e-mail address on long click
        emailLayout.setOnLongClickListener(v -> onEmailLongClick(v));
        infoContainer.addView(emailLayout);
        LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);

        // show sms number
        if (App.getInstance().profile.isCmdGetSmsPermissions() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {

            View smsNumberEntry = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
            TextView smsNumberEntryTitle = smsNumberEntry.findViewById(R.id.view_my_profile_info_entry_title);
            TextView smsNumberEntryValue = smsNumberEntry.findViewById(R.id.view_my_profile_info_entry_value);
            ImageView smsNumberEntryIcon = smsNumberEntry.findViewById(R.id.view_my_profile_info_entry_icon);

            smsNumberEntryTitle.setText(R.string.sms_number);
            smsNumberEntryValue.setText(App.getInstance().profile.getFiledSmsNumber());
            smsNumberEntryIcon.setImageResource(R.drawable.sht_ic_sms_blu);

            // Copy the sms number on long click
            smsNumberEntry.setOnLongClickListener(v -> onSmsLongClick(v));
            infoContainer.addView(smsNumberEntry);
            LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);
        }

        View serverLayout = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
        TextView serverTitle = serverLayout.findViewById(R.id.view_my_profile_info_entry_title);
        TextView serverValue = serverLayout.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView serverIcon = serverLayout.findViewById(R.id.view_my_profile_info_entry_icon);

        // The country code is uppercased with Locale.ROOT so the result does not depend on the
        // device's language rules. A Locale built with only a region makes getDisplayCountry
        // return the country name in the default locale; for example, "us" becomes "US" and then
        // "United States".
        String phoneNumberCode = App.getInstance().profile.getCountryCode().toUpperCase(Locale.ROOT);
        Locale locale = new Locale("", phoneNumberCode);
        serverTitle.setVisibility(View.GONE);
        // Shows, for example, "<server address> (United States)". If the region code is not
        // recognised, getDisplayCountry returns the code itself inside the brackets.
        serverValue.setText(App.getInstance().profile.getServerAddress() + " (" + locale.getDisplayCountry() + ")");
        serverIcon.setImageResource(R.drawable.sht_ic_server_blue);

        // Copy the server address when long clicking on the server address layout
        serverLayout.setOnLongClickListener(v -> onServerLongClick(v));
        infoContainer.addView(serverLayout);
    }

    /**
     * Each long-click handler copies one value with the "copied" text passed to AppUtils, and
     * returns true so that the long press is consumed and no normal click follows.
     */
    private boolean onServerLongClick(View view) {
        String tempText = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), tempText, App.getInstance().profile.getServerAddress());

        return true;
    }

    private boolean onEmailLongClick(View v) {
        String tempText = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), tempText, CredentialVault.INSTANCE.getEmail());

        return true;
    }

    private boolean onSmsLongClick(View v) {
        String tempText = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), tempText, App.getInstance().profile.getFiledSmsNumber());

        return true;
    }

    /**
     * Copies the number of the row that was pressed, not the first number in the list.
     */
    private boolean copyDeviceNumber(PhoneNumber phoneNumber, View v) {
        String tempText = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), tempText, phoneNumber.phoneNumber);
        return true;
    }

    /**
     * Writes into files/my_avatars, creating the folder if it is missing. createTempFile adds
     * random characters to the name, so two crops within the same second still get different
     * files. The output is a square (1:1 fixed); the result returns to onActivityResult under the
     * crop library's request code, handled there as 203.
     */
    private void cropImage(Uri inputUri) {
        Logger.debug(TAG, "cropImage inputUri=" + inputUri);

        // The prefix is an 8-digit date, an underscore and a 6-digit time, formatted with the
        // default locale.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String outputFileName = timestamp + "_cropped_";
        File outputDir = new File(this.getFilesDir() + "/my_avatars");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File outputFile;
        try {
            outputFile = File.createTempFile(outputFileName, ".jpg", outputDir);
            cropOutputUri = Uri.parse("file://" + outputFile.getAbsolutePath());

            CropImage.activity(inputUri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).setFixAspectRatio(true)
                .setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(true)
                .setCropMenuCropButtonTitle(getString(R.string.save))
                .setOutputUri(cropOutputUri).start(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera entry needs both CAMERA and WRITE_EXTERNAL_STORAGE; if either one is missing, the
     * permission flow starts instead. The listener returns true for every item, so each click
     * counts as handled.
     */
    private void showAvatarSourcePopup(View button) {
        Logger.debug(TAG, "showAvatarSourcePopup");
        PopupMenu popup = new PopupMenu(this, button);
        popup.inflate(R.menu.popup_avatar_sources);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_avatar_sources_camera:
                        boolean cameraPermission = PermissionUtils.hasPermission(ProfileActivity.this, Manifest.permission.CAMERA);
                        boolean extStoragePermission = PermissionUtils.hasPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Logger.debug(TAG, "Camera permission granted: " + cameraPermission + " storage granted: " + extStoragePermission);
                        if (cameraPermission && extStoragePermission) {
                            takePicture();
                        } else {
                            requestCameraPermissions();
                        }
                        break;
                    case R.id.popup_avatar_sources_gallery:
                        openGallery();
                        break;
                    case R.id.reset_to_default_avatar:
                        resetAvatar();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * When the system says a rationale should be shown, the message is chosen by which permissions
     * need one: both, camera only, or storage only. When no rationale is due, the request goes out
     * directly under code 102.
     */
    private void requestCameraPermissions() {
        boolean cameraPermission = PermissionUtils.hasPermission(this, Manifest.permission.CAMERA);
        boolean extStoragePermission = PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean showCameraPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        boolean showExtStoragePermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String rational = "";

        if (showCameraPermission && showExtStoragePermission) {
            rational = getString(R.string.rationale_camera_external_storage_, getString(R.string.app_name));
        } else if (showCameraPermission) {
            rational = getString(R.string.rationale_camera_, getString(R.string.app_name));
        } else if (showExtStoragePermission) {
            rational = getString(R.string.rationale_external_storage_, getString(R.string.app_name));
        }

        if (!rational.isEmpty()) {
            showPermissionRationale(rational);
        } else {
            String[] permissionsToRequest = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Asks only for what is missing. For example, with camera granted and storage not,
            // only WRITE_EXTERNAL_STORAGE is requested; with neither granted, the array of both is
            // kept.
            if (cameraPermission || extStoragePermission) {
                if (!cameraPermission) {
                    permissionsToRequest = new String[]{Manifest.permission.CAMERA};
                } else if (!extStoragePermission) {
                    permissionsToRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
            }
            ActivityCompat.requestPermissions(this, permissionsToRequest, 102);
        }
    }

    /**
     * The OK button requests CAMERA alone under code 102; Cancel closes the dialog with no
     * request.
     */
    private void showPermissionRationale(String rational) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.permission_needed).setMessage(rational)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 102);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Exits with a toast when the device has no camera. If no app can handle the capture intent,
     * or the image file cannot be created, nothing is started and there is no message.
     */
    private void takePicture() {
        Logger.debug(TAG, "takePictureUsingCamera");

        if (!App.getInstance().hasCameraFeature()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = ImageUtils.createImageFile();
                currentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.error(TAG, "Error creating picture file");
                Logger.error(TAG, ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", and it has to match a
                // FileProvider declared with that authority; the camera app writes through this
                // content URI.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 111);
                Logger.info(TAG, "requestCode =111");
            }
        }
    }

    /**
     * Offers a chooser for any image type; the result returns as request 112.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 112);
    }

    /**
     * Only RESULT_OK is handled, and each request code has its own check. The flow is 111 (camera
     * file) then crop, 112 (gallery pick) then load and crop, and 203 (crop result) then resize
     * and upload. super is called last so that other result handlers still get the result.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                Logger.info(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + currentPhotoPath);
                cropImage(Uri.parse("file://" + currentPhotoPath));
            }

            if (requestCode == 112) {
                // A non-cancelable dialog blocks the UI while the selected image is loaded; the
                // callback closes it before starting the crop.
                final ProgressDialog dialog = new ProgressDialog(this, R.style.MyDialogTheme);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.processing_image));
                dialog.show();
                ImageUtils.loadImage(this, data.getData(),
                        new ImageUtils.ImageLoadCallback() {
                            @Override
                            public void onLoaded(Uri uri) {
                                dialog.cancel();
                                cropImage(uri);
                            }
                        });
            }

            // Result of the crop screen
            if (requestCode == 203) {
                resizeAvatar(cropOutputUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Only the change-avatar view is registered with this listener, so other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_profile_change_avatar) {
            showAvatarSourcePopup(view);
        }
    }

    /**
     * initCallController runs before ViewModelFactory reads getCallController. setupDevicesList
     * runs before observeDevices, so the adapter exists when LiveData delivers its first list. The
     * viewModel is also created here, before onResume calls refresh on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        appManager.initCallController();

        nameView = findViewById(R.id.activity_profile_name);
        extensionView = findViewById(R.id.activity_profile_extension);
        avatarView = findViewById(R.id.activity_profile_avatar);
        infoContainer = findViewById(R.id.activity_profile_extra);
        noDevicesView = findViewById(R.id.activityProfileTextViewNoRegisteredDevices);
        setupDevicesList();
        View changeAvatar = findViewById(R.id.activity_profile_change_avatar);
        changeAvatar.setOnClickListener(this);


        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameView.setText(App.getInstance().profile.getName());
        extensionView.setText(App.getInstance().profile.getExtension());
        String myAvatarUrl = App.getInstance().profile.getAvatarUri();
        avatarView.setAvatarUrl(myAvatarUrl);

        populateInfo();

        pendingAvatarChange = false;

        viewModelFactory = new ViewModelFactory(appManager.getCallController());
        viewModel = new ViewModelProvider(this, viewModelFactory).get(ProfileActivityViewModel.class);

        observeDevices();
    }

    /**
     * On a configuration change the ViewModel is kept and still holds the controller, so the
     * controller is released only when the activity is really finishing.
     */
    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) {
            appManager.releaseCallController();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // If the back button is pressed from the activity action bar, close this/self the activity
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so EventBus events reach this activity only
        // while it is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both checks use code 102. A one-element result comes from a single-permission request; a
     * two-element result needs both granted. For example, a request for storage alone that is
     * granted takes the first branch, while a two-permission request with one denial takes neither
     * branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult");
        if (requestCode == 102) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                takePicture();
            }

            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                takePicture();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before the GetMobilePhones post so that the GotMobilePhones reply can
        // be received. Presence and devices are refreshed each time the screen returns.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
        updatePresence();
        viewModel.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing connection status from onStart to onStop lets a pending avatar upload go out
        // while the activity is visible.
        App.getInstance().connectionStatus.addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().connectionStatus.deleteObserver(this);
    }

    /**
     * Called by the connection status Observable. It checks isLoggedIn rather than isConnected. If
     * the user is not yet logged in, the pending flag stays set and the upload waits for the next
     * notification.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (pendingAvatarChange) {
            final boolean stateConfig = App.getInstance().connectionStatus.isLoggedIn();

            if (stateConfig && pendingAvatarUrl != null) {
                EventBus.getDefault().post(new PwEvents.ChangeAvatar(pendingAvatarUrl));
                pendingAvatarChange = false;
                pendingAvatarUrl = null;
            }
        }
    }

    /**
     * Opens a dialog with the details of the tapped device, shown without a fragment tag.
     */
    private class DeviceActionHandler implements RegisteredDeviceAdapter.OnDeviceInfoClickListener {

        @Override
        public void onDeviceInfoClick(RegisteredDeviceModel device) {
            RegisteredDeviceInfoDialogFragment fragment =
                    RegisteredDeviceInfoDialogFragment.Companion.newInstance(device);
            fragment.show(getSupportFragmentManager(), null);
        }
    }


    /**
     * Starts with an empty list; the devices arrive later from the ViewModel's LiveData.
     */
    private void setupDevicesList() {
        devicesRecyclerView = findViewById(R.id.activityProfileRecyclerViewRegisteredDevices);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        devicesAdapter = new RegisteredDeviceAdapter(new ArrayList<>(), new DeviceActionHandler());
        devicesRecyclerView.setAdapter(devicesAdapter);
    }

    private void observeDevices() {
        // The observer is tied to this activity's lifecycle, so updates stop when the activity is
        // destroyed.
        viewModel.getDevices().observe(this, devices -> {
            updateDeviceList(devices);
        });
    }

    /**
     * An empty list shows the "no registered devices" text and hides the list; in both cases the
     * adapter is given the new list.
     */
    private void updateDeviceList(List<RegisteredDeviceModel> devices) {
        if (devices.isEmpty()) {
            noDevicesView.setVisibility(View.VISIBLE);
            devicesRecyclerView.setVisibility(View.GONE);
        } else {
            noDevicesView.setVisibility(View.GONE);
            devicesRecyclerView.setVisibility(View.VISIBLE);
        }

        devicesAdapter.updateDevices(devices);
    }
}
