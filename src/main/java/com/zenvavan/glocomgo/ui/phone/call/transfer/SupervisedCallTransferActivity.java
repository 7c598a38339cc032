/*
 * Runs an attended call transfer. When the screen opens it places a second call to the callee
 * number while the source call, identified by an id from the intent, stays as it is. It shows the
 * callee's directory details and the progress of the new call, filtering call-state reports down
 * to that call. The user either completes the transfer, which hands both call ids to
 * transferReplaceCall, or cancels it, which reinvites the source call and hangs up the new one.
 * The call-state listener is registered in onCreate and removed in onDestroy. The activity result
 * stays RESULT_CANCELED unless the transfer call succeeds.
 */
package com.zenvavan.glocomgo.ui.phone.call.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import locale.LocaleContextWrapper;

import app.chat.Extension;

import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.Logger;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.snetconnect.mobile6.R;

import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.bumptech.glide.request.RequestOptions;

public class SupervisedCallTransferActivity extends AppCompatActivity
                                            implements View.OnClickListener, PwService.CallInfoListener
{

    private static String TAG = SupervisedCallTransferActivity.class.getSimpleName();

    private ImageView avatarView;
    private TextView nameText;
    private TextView presenceText;
    private TextView extensionText;
    /**
     * Hidden in onCreate; shown only when the new call reports state 5 and hidden again on state
     * 6, so a transfer can be requested only while the callee's call is in that state.
     */
    private View     finishButton;

    /**
     * calleeName starts as the intent extra but is replaced by the extension's directory name when
     * the number is known; it is later shown in the disconnect dialog.
     */
    private String calleeNumber, calleeName;

    public static String ACTION_TRANSFER_CALL = "ACTION_TRANSFER_CALL";
    /**
     * Private, unlike the other extras, so callers build intents through createTransferIntent
     * instead of writing this key themselves.
     */
    private static String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";
    public static String EXTRA_CALLEE = "EXTRA_CALLEE";
    public static String EXTRA_CALLEE_NAME = "EXTRA_CALLEE_NAME";

    /**
     * -1 means "no call": sourceCallId keeps it when the extra is absent, and newCallId keeps it
     * when makeCall throws in onCreate.
     */
    private int sourceCallId = -1;
    private int newCallId = -1;

    /**
     * Only the dialogs created in onCallInfo are stored here, so onDestroy can dismiss one that is
     * still showing; dialogs from AppUtils.showAlertDialog are not tracked.
     */
    AlertDialog alertDialog = null;

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if(id == R.id.activity_supervised_call_transfer_finish)
        {
            try
            {
                // Joins the source call to the new call. On success the result is switched to OK
                // before finishing; on failure the screen stays open with an error so the user can
                // retry or cancel.
                App.getInstance().pwService.transferReplaceCall(sourceCallId, newCallId);
                setResult(Activity.RESULT_OK);
                finish();
            }
            catch (PjSipException e)
            {
                e.printStackTrace();

                AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                                         getResources().getString(R.string.error_transferring_call) +
                                         e.getMessage());
            }
        }
        else if(id == R.id.activity_supervised_call_transfer_cancel)
        {
            // Cancel runs the same rollback as the Up button, but only closes the screen when the
            // hangup succeeds.
            cancelTransfer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate");

        // The key matches the one written by createTransferIntent; a missing extra leaves -1.
        sourceCallId = getIntent().getIntExtra(EXTRA_SOURCE_CALL_ID, -1);
        calleeNumber = getIntent().getStringExtra(EXTRA_CALLEE);
        calleeName = getIntent().getStringExtra(EXTRA_CALLEE_NAME);

        setContentView(R.layout.activity_supervised_call_transfer);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        avatarView = findViewById(R.id.activity_supervised_call_transfer_avatar);
        nameText = findViewById(R.id.activity_supervised_call_transfer_name);
        presenceText = findViewById(R.id.activity_supervised_call_transfer_status);
        extensionText = findViewById(R.id.activity_supervised_call_transfer_extension);

        finishButton = findViewById(R.id.activity_supervised_call_transfer_finish);
        finishButton.setVisibility(View.GONE);
        finishButton.setOnClickListener(this);

        findViewById(R.id.activity_supervised_call_transfer_cancel).setOnClickListener(this);

        // Registered before makeCall below, so state reports for the new call can reach onCallInfo
        // from its first state onward.
        App.getInstance().pwService.registerCallStateListener(this);

        // Null for numbers that are not in the extension directory; in that case the raw number is
        // shown and no avatar is loaded.
        Extension extension = App.getInstance().extensionsByNumber.get(calleeNumber);
        Logger.debug(TAG,"extension=" + extension);

        if(extension != null)
        {
            nameText.setText(extension.getName());
            extensionText.setText(extension.getExtension());
            calleeName = extension.getName();

            ImageLoader.with(this)
                       .load(AppUtils.getAvatarRequest(extension.getAvatar()))
                       .placeholder(R.drawable.ic_profile)
                       .transition(DrawableTransitionOptions.withCrossFade())
                       .apply(new RequestOptions().circleCrop())
                       .into(avatarView);

        }
        else
        {
            nameText.setText(calleeNumber);
            extensionText.setText("");
        }


        try
        {
            // The returned id is what onCallInfo compares against to ignore reports about every
            // other call, including the source call.
            newCallId = App.getInstance().pwService.makeCall(calleeNumber, false, false);
        }
        catch (PjSipException e)
        {
            Logger.error(TAG, "Error making call: " + e);
            e.printStackTrace();

            // After this error newCallId stays -1 and the finish button stays hidden, so the only
            // way forward is cancel or Up.
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                                     getResources().getString(R.string.error_making_call_) +
                                     e.getMessage());
        }

        // Default result; only a successful transferReplaceCall in onClick overrides it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDestroy()
    {
        Logger.debug(TAG,"onDestroy");

        // Dismissing here keeps a dialog from outliving its activity window.
        if(alertDialog != null)
        {
            alertDialog.dismiss();
        }

        if(App.getInstance().pwService != null)
        {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // cancelTransfer finishes only when the hangup succeeds, so the explicit finish below
            // still closes the screen after a hangup error.
            cancelTransfer();

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The two steps are in separate try blocks, so a failed reinvite of the source call still lets
     * the new call be hung up. The screen closes only when the hangup does not throw; otherwise it
     * stays open with an error dialog.
     */
    private void cancelTransfer()
    {
        try
        {
            App.getInstance().pwService.reinviteCall(sourceCallId);
        }
        catch (PjSipException e)
        {
            e.printStackTrace();
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                                     getResources().getString(R.string.error_reinviting_call) +
                                     e.getMessage());
        }

        try
        {
            App.getInstance().pwService.hangupCall(newCallId);

            finish();
        }
        catch (PjSipException e)
        {
            e.printStackTrace();
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_hanging_up_call) +
                                    e.getMessage());
        }

    }


    /**
     * Builds the only intent shape onCreate understands: the transfer action plus the source call
     * id, callee number and callee name extras.
     */
    public static Intent createTransferIntent(Context context, int sourceCallId, String calleeNumber, String calleeName) {

        Intent intent = new Intent(context, SupervisedCallTransferActivity.class);

        intent.setAction(ACTION_TRANSFER_CALL);
        intent.putExtra(EXTRA_SOURCE_CALL_ID, sourceCallId);
        intent.putExtra(EXTRA_CALLEE, calleeNumber);
        intent.putExtra(EXTRA_CALLEE_NAME, calleeName);

        return intent;
    }

    @Override
    public void onCallInfo(CallInfo callInfo) {

        // Reports for any call other than the one placed in onCreate are dropped before they can
        // touch the UI.
        if(callInfo.getId() != newCallId)
        {
            return;
        }

        Logger.debug(TAG,"onCallStateChanged " + callInfo);

        Logger.debug(TAG,"inv state: " + callInfo.getInvState());

        // The numbers are the invite states reported by CallInfo. States 1, 3 and 4 share the same
        // "connecting" text, and any value without a case, such as 2, leaves the UI unchanged.
        switch (callInfo.getInvState())
        {
            case 0: {

                presenceText.setText(R.string.calling);

                break;
            }
            case 1: {

                presenceText.setText(R.string.connecting);

                break;
            }
            case 3: {

                presenceText.setText(R.string.connecting);

                break;
            }
            case 4: {

                presenceText.setText(R.string.connecting);

                break;
            }
            case 5: {

                finishButton.setVisibility(View.VISIBLE);
                presenceText.setText(R.string.connected);

                break;

            }

            case 6: {

                // Once the new call has ended, the transfer can no longer complete, so the finish
                // button is hidden first.
                finishButton.setVisibility(View.GONE);

                presenceText.setText(R.string.disconnected);

                try
                {
                    // If this reinvite fails, only the error dialog is shown and the method
                    // returns, so the screen stays open instead of closing through finishOnOk.
                    App.getInstance().pwService.reinviteCall(sourceCallId);
                }
                catch (PjSipException e)
                {
                    e.printStackTrace();

                    alertDialog = AppUtils.createAlertDialog(this, getResources().getString(R.string.error),
                            getResources().getString(R.string.error_reinviting_call) +
                                    e.getMessage());
                    alertDialog.show();

                    return;
                }

                // The message names both the callee's name and number. The only button is OK,
                // which closes the screen through finishOnOk.
                alertDialog = new AlertDialog.Builder(this,
                                                      R.style.AlertDialog)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.didnt_accept_the_call, calleeName, calleeNumber))
                        .setPositiveButton(R.string.ok, this::finishOnOk)
                        .create();

                alertDialog.show();

                break;
            }
        }
    }


    /**
     * Ignores its dialog and button arguments; it exists so it can be passed as a DialogInterface
     * click listener method reference.
     */
    private void finishOnOk(DialogInterface dialogInterface, int i)
    {
        finish();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Every resource this activity loads is read through the context returned by
        // LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }
}
