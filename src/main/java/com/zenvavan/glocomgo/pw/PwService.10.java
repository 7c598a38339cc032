package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.lifecycle.LifecycleOwner;

import app.chat.actions2.FetchMessageInfoAction;
import app.chat.actions2.FetchSingleChatMessageAction;
import app.chat.actions2.SendChatMessageAction;
import app.call.ApiRequest;
import app.call.PjsuaMultipleAccountsManager;
import app.chat.FileMessage;
import app.chat.SmsMessage;
import app.notification.NotificationHelper;
import util.Logger;
import app.util.PhoneNumberUtils2;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.fcm.FcmAction;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.ChatFileSyncResponse;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.snetconnect.mobile6.R;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;

public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {
    public final static String TAG = PwService.class.getSimpleName();
    SharedPreferences prefs;
    /**
     * Read when the service object is constructed, so App's profile must already be set by then.
     */
    private ServerSyncMode settings = App.getInstance().profile.getServerSyncMode();
    private final IBinder binder = new LocalBinder();
    private PwConnection apiClient;
    private SysInfo sysInfo;
    private boolean connected;
    boolean bound;
    EventBus eventBus = EventBus.getDefault();
    private boolean initialized = false;
    BroadcastReceiver broadcastReceiver;
    private PjsuaMultipleAccountsManager accountManager;
    private Pjsua pjsua;
    private CallPhoneStateListener phoneStateListener;
    /**
     * At most two tasks run at once on this executor; further tasks queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 marks no call for this field and the two below.
     */
    private int activeCallId = -1;
    private int lastCallId = -1;
    private int completedElsewhereCallId = -1;
    private int retryCount = 0;
    Handler handler;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FetchMessageInfoAction action) {
        action.execute(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FetchSingleChatMessageAction action) {
        action.execute(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchSingleSession event) {
        fetchChatSession(event.getSessionId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangePresence event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest apiReq = new ApiRequest("cmd_change_status");
        apiReq.getPayload().A("status_code", event.getPresence());
        // status_message is left out when empty. getStatusMessage must not return null, or isEmpty
        // throws.
        if (!event.getStatusMessage().isEmpty())
            apiReq.getPayload().B("status_message", event.getStatusMessage());
        apiReq.getPayload().A("expiration", event.getExpireTime());

        PwCommand<PwResponse> cmd = apiClient.createTypedRequest(apiReq, PwResponse.class);
        cmd.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "PRESENCE_ACTION_CHANGE_PRESENCE call.enqueue onCompleted: " + response);
            }
            @Override
            public void onError(Throwable t) {
                // The application context is used for the toast, so it does not depend on any
                // visible screen.
                Toast.makeText(getApplicationContext(), R.string.failed_to_update_presence, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchParticipants action) {
        // Null events are ignored rather than dereferenced.
        if(action != null) {
            fetchChatParticipants(action.getChatId(), action.getSessionId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddParticipants action) {
        // An empty list still sends the request, with no participants added.
        List<String> participantNumbers = action.getParticipantNumbers();

        vh.i_2 numbersToAdd = new vh.i_2();

        for (String number : participantNumbers) {
            numbersToAdd.y(number);
        }

        ApiRequest apiReq = new ApiRequest("chat_action_add_participants");
        // Here and in the other handlers, the action id is written both into the payload and onto
        // the request, with the same value in each place.
        apiReq.getPayload().B("actionid", "ACTION_ADD_PARTICIPANTS");
        apiReq.getPayload().B("session_id", action.getSessionId());
        apiReq.getPayload().y("participants", numbersToAdd);
        apiReq.setActionId("ACTION_ADD_PARTICIPANTS");

        PwCommand<PwResponse> participants = apiClient.createTypedRequest(apiReq, PwResponse.class);
        participants.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "onCompleted: ");
                if (response.isSuccess()) {
                    Logger.debug(TAG, "Participants added !!!");
                }
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendMessage event) {
        new SendChatMessageAction(event.getMessage()).execute(apiClient, App.getInstance().pjsipManager.getAnalyticsTracker());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SendSms event) {
        Logger.debug(TAG, "Analytics: PwEvents.SendSms");
        App.getInstance().pjsipManager.getAnalyticsTracker().trackSmsSent();
        final SmsMessage smsMessage = event.getMessage();

        ApiRequest apiReq = new ApiRequest("cmd_send_sms");
        apiReq.getPayload().B("actionid", "ACTION_SEND_SMS");
        apiReq.setActionId("ACTION_SEND_SMS");
        apiReq.getPayload().A("glocom_id", smsMessage.getConversationId());
        apiReq.getPayload().B("to", smsMessage.getNumber());
        apiReq.getPayload().B("message", smsMessage.getMessage());

        // An empty attachment list sends a plain SMS. Any attachment switches the type to MMS and
        // adds the content of every FileMessage.
        if (event.getRecipients().isEmpty()) {
            apiReq.getPayload().B("type", "SMS");
        } else {
            apiReq.getPayload().B("type", "MMS");
            final List<FileMessage> recipients = event.getRecipients();
            vh.i_2 files = new vh.i_2();
            for (FileMessage recipient : recipients) {
                files.z(vh.q_2.c(recipient.getContent()));
            }
            apiReq.getPayload().y("files", files);
        }

        PwCommand<PwResponse> sendSmsMessage = apiClient.createTypedRequest(apiReq, PwResponse.class);
        sendSmsMessage.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                // The database update runs on the disk IO executor rather than in the response
                // callback, because Room rejects main-thread queries by default.
                App.getInstance().getExecutors().diskIO().execute(() -> updateSmsStatus(response, smsMessage));
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "pwSendSmsMessage: Response was not successful");
            }

            // Stores the delivery status and reports a failed message to the user
            private static void updateSmsStatus(PwResponse response, SmsMessage message) {

                if (response.isSuccess()) {
                    App.getInstance().roomDb.smsDao().updateStatus(message.getConversationId(), 1);
                } else {
                    App.getInstance().roomDb.smsDao().updateStatus(message.getConversationId(), 4);
                    // The in-app event is posted only when a subscriber for
                    // FailedChatMessageNotify is registered. Otherwise the failure is shown as a
                    // system notification.
                    if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                        EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(message));
                    } else {
                        NotificationHelper.getInstance(App.getInstance()).showSmsNotification(message);
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendDelivered event) {
        ApiRequest apiReq = new ApiRequest("chat_action_delivered");
        apiReq.getPayload().B("actionid", "ACTION_DELIVERED");
        apiReq.getPayload().B("session_id", event.getSessionId());
        apiReq.getPayload().B("msg_id", event.getMessageId());
        apiReq.getPayload().A("msg_timestamp", event.getTimestamp());
        if (event.isDelivered()) {
            // for_event is only added when true. A false value omits the key rather than sending
            // false.
            apiReq.getPayload().z("for_event", event.isDelivered());
        }
        apiReq.setActionId("ACTION_DELIVERED");

        PwCommand<PwResponse> sendDeliveredReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendDeliveredReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendListDelivered event) {
        ApiRequest apiReq = new ApiRequest("chat_action_list_delivered");
        apiReq.getPayload().B("actionid", "ACTION_LIST_DELIVERED");
        apiReq.getPayload().B("session_id", event.getSessionId());
        apiReq.getPayload().A("msg_timestamp", event.getTimestamp());
        apiReq.getPayload().y("msg_ids", App.getInstance().gson.z(event.getMessageIds()).j());
        apiReq.setActionId("ACTION_LIST_DELIVERED");

        PwCommand<PwResponse> sendDeliveredReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendDeliveredReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "onCompleted: List Delivery");
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SendSeen event) {
        ApiRequest apiReq = new ApiRequest("chat_action_seen");
        apiReq.getPayload().B("actionid", "ACTION_SEEN");
        apiReq.getPayload().B("session_id", event.getSessionId());
        apiReq.getPayload().B("msg_id", event.getMessageId());
        apiReq.getPayload().A("msg_timestamp", event.getTimestamp());
        // session_read is only added for a seen event. Otherwise the key is left out entirely.
        if (event.isSeen()) {
            apiReq.getPayload().z("session_read", Boolean.TRUE);
        }
        apiReq.setActionId("ACTION_SEEN");

        PwCommand<PwResponse> sendSeenReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendSeenReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                // Local seen state changes on any server result, whether or not it reports
                // success. On a request error nothing changes.
                ChatSyncManager.getInstance().markMessageSeen(event.getSessionId(), event.getMessageId());
                ChatSyncManager.getInstance().updateLastSeenMessage(event.getSessionId(), event.getMessageId());
                // The session is marked read only for the same case that sent session_read.
                if (event.isSeen()) {
                    ChatSyncManager.getInstance().setSessionUnread(event.getSessionId(), false);
                }
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.FetchChatMessagesRangeFile event) {
        // startRangeFetch is the per-session guard: when it returns false a fetch for this session
        // is already waiting, so no second request is sent. Both failure paths below call
        // cancelRangeFetch before handleFailedRangeFetch, so every started fetch ends in
        // onRangeFetched or cancelRangeFetch.
        if (!ChatSyncManager.getInstance().startRangeFetch(event.sessionId)) {
            Logger.info(TAG, "Already waiting for response for messages:" + event.sessionId);
            return;
        }
        ApiRequest apiReq = new ApiRequest("chat_action_sync_session_msgs");
        // The session id is part of the action id, so range fetches for different sessions carry
        // different ids.
        apiReq.getPayload().B("actionid", "ACTION_FROM_TO_" + event.sessionId);
        apiReq.getPayload().B("session_id", event.sessionId);
        apiReq.getPayload().B("start_msg_id", event.rangeStart);
        apiReq.getPayload().B("end_msg_id", event.rangeEnd);
        apiReq.setActionId("ACTION_FROM_TO_" + event.sessionId);

        PwCommand<ChatFileSyncResponse> fromToReq =
                apiClient.createTypedRequest(apiReq, ChatFileSyncResponse.class);
        // This is the only request in this class with its own timeout; all the others keep the
        // command's default.
        fromToReq.setTimeout(300L);
        Logger.info(TAG, "FETCH_FROM_TO_: " + event.sessionId + " -- " + event.rangeStart + " --- " + event.rangeEnd);
        fromToReq.execute(new PwCommand.ResponseListener<ChatFileSyncResponse>() {
            @Override
            public void onResult(ChatFileSyncResponse response) {
                if (response.isSuccess()) {
                    ChatSyncManager.getInstance().onRangeFetched(event.sessionId, response);
                } else {
                    ChatSyncManager.getInstance().cancelRangeFetch(event.sessionId);
                    handleFailedRangeFetch(event.sessionId, event.rangeStart, event.rangeEnd);
                }
            }
            @Override
            public void onError(Throwable t) {
                Logger.info(TAG, "Error doing chat FETCH_FROM_TO_:" + t.getMessage());
                ChatSyncManager.getInstance().cancelRangeFetch(event.sessionId);
                handleFailedRangeFetch(event.sessionId, event.rangeStart, event.rangeEnd);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchChatMessagesFromPendingJob event) {
        executePendingChatSyncJob();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference event) {
        Logger.debug(TAG, "onEvent " + event);
        Logger.debug(TAG, "Analytics startConference");
        App.getInstance().pjsipManager.getAnalyticsTracker().trackConferenceStarted(event.isRecorded(), true);
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        // GSM is used only when the device is on mobile data and the user turned SIP over mobile
        // off. The preference defaults to true, so GSM is off until set.
        boolean useGSM = App.getInstance().isMobileConnected() && !sipOverMobile;
        ApiRequest apiReq = new ApiRequest("start_conf");
        apiReq.getPayload().B("actionid", "ACTION_START_CONFERENCE");
        // With GSM, the server calls the profile's mobile number, formatted with the profile's
        // country and area code only when auto formatting is on. Otherwise a device id is sent
        // instead.
        if (useGSM) {
            String phoneNo = App.getInstance().profile.getMobileNumber();
            if (App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                phoneNo = PhoneNumberUtils2.formatNumber(phoneNo,
                        App.getInstance().profile.getCountryCode(),
                        App.getInstance().profile.getAreaCode());
            }
            apiReq.getPayload().B("from_number", phoneNo);
        } else {
            apiReq.getPayload().A("device", 3);
        }
        // The current time in milliseconds becomes the dynamic conference number and is saved as
        // the meet-me number. Two conferences started in the same millisecond would get the same
        // number.
        long meetMeId = System.currentTimeMillis();
        // A fixed conference number is used only for non-video calls that supply one. Video calls
        // and calls with an empty number always get a dynamic conference.
        if (!event.isVideo() && !TextUtils.isEmpty(event.getConferenceNumber())) {
            apiReq.getPayload().B("number", event.getConferenceNumber());
        } else {
            apiReq.getPayload().A("dynamic-meetme", 1);
            apiReq.getPayload().A("number", meetMeId);
            App.getInstance().contactsStore.saveMeetMeNumber(String.valueOf(meetMeId));
        }
        vh.i_2 numbers = new vh.i_2();
        for (String participantNo : event.getParticipantNumbers()) {
            // Each participant number is normalized before it is sent. The user's own GSM number
            // is formatted only when the preference asks for it.
            participantNo = PhoneNumberUtils2.normalizeNumber(participantNo);
            numbers.y(participantNo);
        }
        apiReq.getPayload().y("numbers", numbers);
        apiReq.setActionId("ACTION_START_CONFERENCE");
        Logger.debug(TAG, "pwAction=" + apiReq);
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
                // This local event shadows the handler's parameter. Subscribers receive a
                // StartConferenceResponse with success code 1 or the server's error. When the
                // request itself fails, nothing is posted.
                PwResponse event = new StartConferenceResponse();
                if (response.isSuccess()) {
                    event.setSuccessCode(1);
                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                eventBus.post(event);
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendTyping event) {
        ApiRequest apiReq = new ApiRequest("chat_action_typing");
        // The session id is appended to the action id, so typing notices for different sessions
        // carry different ids.
        apiReq.getPayload().B("actionid", "ACTION_TYPING" + event.getSessionId());
        apiReq.getPayload().B("session_id", event.getSessionId());
        apiReq.setActionId("ACTION_TYPING" + event.getSessionId());

        PwCommand<PwResponse> sendTypingReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendTypingReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls event) {
        Logger.debug(TAG, "onEvent " + event);
        fetchCalls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice event) {
        Logger.debug(TAG, "Analytics: PwEvents.SwitchDevice");
        App.getInstance().pjsipManager.getAnalyticsTracker().trackDeviceSwitched();
        Logger.debug(TAG, "onEvent " + event);
        ApiRequest apiReq = new ApiRequest("switch_device");
        apiReq.getPayload().B("call_id", event.getCallUid());
        // deviceId takes precedence over deviceName. When both are null, the request carries only
        // the call id.
        if (event.deviceId != null) {
            apiReq.getPayload().A("device", event.deviceId);
        } else  if (event.deviceName != null) {
            apiReq.getPayload().B("gsm_number", event.deviceName);
        }
        apiReq.setActionId("ACTION_SWITCH_DEVICE");
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + response);
                response.isSuccess();
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken cmd) {
        Logger.debug(TAG, "onEvent " + cmd);
        FirebaseMessaging.l().o().c(new lf.d_2<String>() {
            @Override
            public void a(lf.i_2<String> task) {
                if (!task.n()) {
                    return;
                }
                String token = task.j();
                ApiRequest apiReq = new ApiRequest("cmd_pns_delete_token");
                apiReq.getPayload().B("token", token);
                apiReq.setActionId("ACTION_DELETE_TOKEN");
                PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
                call.execute(new PwCommand.ResponseListener<PwResponse>() {
                    @Override
                    public void onResult(PwResponse response) {
                        Logger.debug(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + response);
                        response.isSuccess();
                    }
                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + t);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications cmd) {
        Logger.debug(TAG, "onEvent " + cmd);
        FirebaseMessaging.l().o().c(new lf.d_2<String>() {
            @Override
            public void a(lf.i_2<String> task) {
                if (!task.n()) {
                    return;
                }
                String token = task.j();
                ApiRequest apiReq = new ApiRequest("cmd_pns_stop_notifications");
                apiReq.getPayload().B("token", token);
                apiReq.setActionId("ACTION_STOP_NOTIFICATION");
                PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
                call.execute(new PwCommand.ResponseListener<PwResponse>() {
                    @Override
                    public void onResult(PwResponse response) {
                        Logger.debug(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + response);
                        response.isSuccess();
                    }
                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + t);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.HangupCall event) {
        Logger.debug(TAG, "onEvent " + event);
        ApiRequest apiReq = new ApiRequest("hangup");
        apiReq.getPayload().B("call_id", event.getCallUid());
        apiReq.setActionId("ACTION_HANGUP_CALL");
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + response);
                response.isSuccess();
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        Logger.debug(TAG, "onEventad " + event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallRecordingState event) {
        Logger.debug(TAG, "onEvent " + event);
        // A recordingState outside 1 to 4 leaves both action and request null. Analytics is still
        // tracked with a null action, but no command is sent.
        FcmAction action = null;
        ApiRequest request = null;
        // 1 = start, 2 = pause, 3 = resume, 4 = stop
        switch (event.recordingState) {
            case 1:
                action = FcmAction.START;
                request = new ApiRequest("cmd_record_start");
                break;
            case 2:
                action = FcmAction.PAUSE;
                request = new ApiRequest("cmd_record_pause");
                break;
            case 3:
                action = FcmAction.RESUME;
                request = new ApiRequest("cmd_record_resume");
                break;
            case 4:
                action = FcmAction.STOP;
                request = new ApiRequest("cmd_record_stop");
                break;
        }
        Logger.debug(TAG, "Analytics: CallRecordingState");
        App.getInstance().pjsipManager.getAnalyticsTracker().trackCallRecording(action);
        if (request != null) {
            request.getPayload().B("call_id", event.callId);
            request.setActionId("ACTION_CHANGE_CALL_RECORDING_STATE");
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse response) {
                    Logger.debug(TAG, "Call recording state change command executed " + response);
                    // Subscribers always get a CallRecordingResponse. On a result the server's
                    // codes, message and action are copied. On a failure the error code is -1 and
                    // the message comes from the exception.
                    PwResponse event = new CallRecordingResponse();
                    event.setErrorCode(response.getErrorCode());
                    event.setErrorMessage(response.getErrorMessage());
                    event.setSuccessCode(response.getSuccessCode());
                    event.setAction(response.getAction());
                    eventBus.post(event);
                }
                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "Call recording state change command execution failed");
                    PwResponse event = new CallRecordingResponse();
                    event.setErrorCode(-1);
                    event.setErrorMessage(t.getMessage());
                    eventBus.post(event);
                }
            });
        }
    }

    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int bitrate) {

        }
    }
}
