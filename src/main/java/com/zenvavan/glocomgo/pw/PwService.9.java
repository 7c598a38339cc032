package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;
import androidx.lifecycle.LifecycleOwner;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;

import util.Logger;
import app.util.PhoneNumberUtils2;
import app.call.ApiRequest;
import app.chat.actions2.AssignAdminAction;
import app.chat.actions2.CreateSharedGroupAction;
import events.ServiceStartEvent;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Turns EventBus events into requests on the PwConnection. Each subscriber runs on the main
 * thread, builds an ApiRequest with an action id and a matching tag, and reacts only through the
 * listener callbacks.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();
    boolean bound;
    BroadcastReceiver receiver;
    SharedPreferences preferences;
    private PwConnection apiClient;
    private SysInfo sysInfo;
    private boolean connected;
    /**
     * This is resolved when the service object is constructed, so App.getInstance().appComponent
     * must already be set by then.
     */
    private PwRepository pwRepository = App.getInstance().appComponent.getPwRepository();
    private final IBinder binder = new LocalBinder();
    EventBus eventBus = EventBus.getDefault();
    /**
     * This handler is tied to the main looper, whatever thread created the service.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int previousState = -1;
    private int pendingState = -1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceStartEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        PwService.moveToStartedState(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchDashboardData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("start_conf");
        apiRequest.getBody().addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        apiRequest.getBody().addProperty("device", 3);
        apiRequest.getBody().addProperty("number", event.getCallUid());

        String dynamicId = event.getDynamicConferenceId();
        // Without a dynamic id, both dynamic-meetme fields are left out entirely rather than sent
        // empty.
        if (dynamicId != null) {
            apiRequest.getBody().addProperty("dynamic-meetme", 1);
            apiRequest.getBody().addProperty("join-dynamic-meetme-id", dynamicId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynamicId);
        }

        JsonArray numbers = new JsonArray();
        // The participant list must not be null, since the for-each would throw. An empty list
        // sends an empty "numbers" array. Numbers are sent unchanged here, while AddToCall formats
        // each one first.
        for (String number : event.getParticipantNumbers()) {
            numbers.add(number);
        }

        apiRequest.getBody().add("numbers", numbers);
        apiRequest.setTag("ACTION_JOIN_CONFERENCE");

        // This handler does not check apiClient, unlike the chat handlers below, so apiClient must
        // be non-null whenever this event is delivered.
        apiClient.createTypedRequest(apiRequest, JsonObject.class).execute(new PwCommand.ResponseListener<JsonObject>() {
            @Override
            public void onResult(JsonObject result) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("kick");
        apiRequest.getBody().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        apiRequest.getBody().addProperty("bridge_uid", event.getSessionId());
        apiRequest.getBody().addProperty("participant_uid", event.getParticipantNumber());
        apiRequest.setTag("ACTION_KICK_PARTICIPANT");

        // The result is only logged. No event is posted back for a kick.
        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("mute");
        apiRequest.getBody().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        apiRequest.getBody().addProperty("bridge_uid", event.getSessionId());
        apiRequest.getBody().addProperty("participant_uid", event.getParticipantNumber());
        apiRequest.getBody().addProperty("mute", event.isMuted() ? "1" : "0");
        apiRequest.setTag("ACTION_MUTE_PARTICIPANT");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("add_into_call");
        apiRequest.getBody().addProperty("actionid", "ACTION_ADD_TO_CALL");
        apiRequest.getBody().addProperty("call_id", event.getCallUid());
        JsonArray numberArray = new JsonArray();
        for (String number : event.getParticipantNumbers()) {
            // Each number passes through PhoneNumberUtils2.formatNumber before it goes into the
            // request.
            numberArray.add(PhoneNumberUtils2.formatNumber(number));
        }
        apiRequest.getBody().add("numbers", numberArray);
        apiRequest.setTag("ACTION_ADD_TO_CALL");
        Logger.d(TAG, "ACTION_ADD_TO_CALL pwAction: " + apiRequest);

        apiClient.createTypedRequest(apiRequest, AddToCallResponse.class).execute(new PwCommand.ResponseListener<AddToCallResponse>() {
            @Override
            public void onResult(AddToCallResponse result) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + result);
                // An AddToCallResponse is posted only when a result arrives. On a transport error
                // nothing is posted, so a screen waiting for this event gets no reply. On failure
                // the conference number stays unset and only the error fields are filled.
                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if (result.isSuccess()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(result.getConferenceNumber());
                } else {
                    event.setErrorMessage(result.getErrorMessage());
                    event.setErrorCode(result.getErrorCode());
                }

                eventBus.post(event);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartSession event) {
        Logger.d(TAG, "onEvent" + event);
        Logger.d(TAG, "The request to create session has been sent");

        ApiRequest apiRequest = new ApiRequest("chat_action_create_session");
        apiRequest.getBody().addProperty("actionid", "ACTION_START_SESSION");
        apiRequest.getBody().addProperty("remote", event.getSessionId());
        Logger.d(TAG, "pwAction=" + apiRequest);

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "onCompleted: ");
                if (result.isSuccess()) {
                    // the created session arrives later as an event
                    Logger.d(TAG, "Do nothing wait for events");
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartGroupSession event) {
        String groupName = event.getName();
        List<String> numbers = event.getParticipantNumbers();
        JsonArray participants = new JsonArray();
        for (String number : numbers) {
            participants.add(number);
        }
        ApiRequest apiRequest = new ApiRequest("chat_action_create_group");
        apiRequest.getBody().addProperty("actionid", "ACTION_CREATE_GROUP");
        apiRequest.getBody().addProperty("name", groupName);
        apiRequest.getBody().add("participants", participants);
        apiRequest.setTag("ACTION_CREATE_GROUP");
        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                if (result.isSuccess()) {
                    // Chat sync is switched on only after a successful create. A failed result or
                    // a transport error leaves it as it was.
                    ChatSyncManager.getInstance().setActive(true);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RenameGroupSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_rename_group");
        request.getBody().addProperty("actionid", "ACTION_RENAME_GROUP");
        request.getBody().addProperty("session_id", event.getSessionId());
        request.getBody().addProperty("name", event.getName());
        request.setTag("ACTION_RENAME_GROUP");

        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LeaveChatSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest apiRequest = new ApiRequest("chat_action_leave_group");
        apiRequest.getBody().addProperty("actionid", "CHAT_ACTION_LEAVE_GROUP");
        apiRequest.getBody().addProperty("session_id", event.getSessionId());
        apiRequest.setTag("CHAT_ACTION_LEAVE_GROUP");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickChatParticipant event) {
        Logger.d(TAG, "onEvent: " + event);
        ApiRequest apiRequest = new ApiRequest("chat_action_kick_participant");
        apiRequest.getBody().addProperty("actionid", "CHAT_ACTION_KICK_PARTICIPANT");
        apiRequest.getBody().addProperty("session_id", event.getSessionId());
        apiRequest.getBody().addProperty("participant", event.getParticipantNumber());
        apiRequest.setTag("CHAT_ACTION_KICK_PARTICIPANT");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "onCompleted: ChatParticipantKick");
                // Only a failed result with code 1000 reaches the user. Success and every other
                // code are only logged.
                if (!result.isSuccess()) {
                    // 1000: the server does not support this action
                    if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ChatParticipantKick");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteChatSession event) {
        Logger.d(TAG, "onEvent" + event);

        ApiRequest apiRequest = new ApiRequest("chat_action_sessions_delete");
        // The action id and the tag are both keyed by the session, so deletes of different
        // sessions stay distinct. For example, session "abc" gives "DELETE_SESS_abc".
        apiRequest.getBody().addProperty("actionid", "DELETE_SESS_" + event.getSessionId());
        // The capacity of 1 matches the single session id added below.
        JsonArray sessionsArray = new JsonArray(1);
        sessionsArray.add(event.getSessionId());
        apiRequest.getBody().add("sessions", sessionsArray);
        apiRequest.setTag("DELETE_SESS_" + event.getSessionId());

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteChatSession event) {
        Logger.d(TAG, "Analytics: MuteChatSession");
        // Analytics is recorded before the apiClient check, so the mute is counted even when no
        // request goes out.
        App.getInstance().pjsipManager.getAnalytics().trackMute();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_mute");
        request.getBody().addProperty("actionid", "ACTION_MUTE");
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("muted", event.muted);
        request.setTag("ACTION_MUTE");

        Logger.d(TAG, "onEvent: " + request.toString());
        // With no apiClient the request is dropped without a log or an error event.
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinChatSession event) {
        Logger.d(TAG, "Analytics: PinChatSession");
        // Analytics is counted before the request is built and before the apiClient check.
        App.getInstance().pjsipManager.getAnalytics().trackPin();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_session");
        request.getBody().addProperty("actionid", "ACTION_PIN_SESSION_" + event.sessionId);
        request.getBody().addProperty("session_id", event.sessionId);

        // When there is no pin time, the "timestamp" field is left out rather than sent as null.
        if (event.pinTime != null) {
            request.getBody().addProperty("timestamp", event.pinTime);
        }

        request.setTag("ACTION_PIN_SESSION_" + event.sessionId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "PwEvents.PinChatSession" + " onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatSession event) {
        Logger.d(TAG, "Analytics: UnpinChatSession");
        App.getInstance().pjsipManager.getAnalytics().trackPin();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_unpin_session");
        request.getBody().addProperty("actionid", "ACTION_UNPIN_SESSION_" + event.sessionId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.setTag("ACTION_UNPIN_SESSION_" + event.sessionId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinReorderChatSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_reorder_session");
        request.getBody().addProperty("session_id", event.sessionId);
        // The position is sent under the "timestamp" key. The tag is built from the position, not
        // the session: position 3 gives "ACTION_PIN_REORDER_SESSION_3". No actionid property is
        // added, so the tag alone names this request.
        request.getBody().addProperty("timestamp", event.position);
        request.setTag("ACTION_PIN_REORDER_SESSION_" + event.position);

        Logger.d(TAG, "onEvent" + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    Logger.d(TAG, "onCompleted: response: " + result);
                    // Every completed request posts exactly one PinReorderChatSessionResponse, on
                    // both the result path and the error path, so listeners are always answered.
                    // When apiClient is null, nothing is sent and nothing is posted.
                    PinReorderChatSessionResponse response = new PinReorderChatSessionResponse();
                    response.setErrorCode(result.getErrorCode());
                    response.setErrorMessage(result.getErrorMessage());
                    response.setSuccessCode(result.getSuccessCode());
                    response.setAction(result.getAction());
                    response.setActionId(result.getActionId());
                    eventBus.post(response);
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                    PinReorderChatSessionResponse response = new PinReorderChatSessionResponse();
                    // Both codes are set to -1 so a transport failure can be told apart from a
                    // server reply. The action and action id stay unset on this path.
                    response.setErrorCode(-1);
                    response.setSuccessCode(-1);
                    response.setErrorMessage(error.getMessage());
                    eventBus.post(response);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteChatMessage event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_msgs_delete");

        // The server takes an array of message ids, so the one id is wrapped in a list. It is
        // serialized with the app-wide Gson instance.
        List<String> msgIds = new ArrayList<>();
        msgIds.add(event.messageId);

        // The action id and the tag are keyed by the message id, so deleting "m1" gives
        // "CHAT_ACTION_DELETE_MESSAGES_m1".
        request.getBody().addProperty("actionid", "CHAT_ACTION_DELETE_MESSAGES_" + event.messageId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("everyone", event.forEveryone);
        request.getBody().add("msg_ids", App.getInstance().gson.toJsonTree(msgIds).getAsJsonArray());
        request.setTag("CHAT_ACTION_DELETE_MESSAGES_" + event.messageId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinChatMessage event) {
        Logger.d(TAG, "Analytics: chatPinMessageEvent");
        // Analytics is counted whether or not the request is actually sent.
        App.getInstance().pjsipManager.getAnalytics().trackPinMessage();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_message");
        request.getBody().addProperty("actionid", "ACTION_PIN_MESSAGE_" + event.messageId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("msg_id", event.messageId);
        request.setTag("ACTION_PIN_MESSAGE_" + event.messageId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatMessage event) {
        Logger.d(TAG, "Analytics: chatPinMessageEvent");
        App.getInstance().pjsipManager.getAnalytics().trackPinMessage();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_unpin_message");
        request.getBody().addProperty("actionid", "ACTION_UNPIN_MESSAGE_" + event.sessionId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.setTag("ACTION_UNPIN_MESSAGE_" + event.sessionId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AssignAdminAction action) {
        // The current apiClient is passed as it is, possibly null. The action decides how to send
        // with it.
        action.sendAssignAdmin(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateSharedGroupAction action) {
        // Here too the action receives the apiClient as it is, possibly null.
        action.send(apiClient);
    }
}
