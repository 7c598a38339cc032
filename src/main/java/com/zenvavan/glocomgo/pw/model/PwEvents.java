/*
 * Defines the data objects, nested as static classes, that carry chat, SMS, conference, call,
 * voicemail, avatar, presence, callback and login requests and their results. Each one only holds
 * values, set through a constructor, setters or public fields, and hands them back through getters
 * or direct field access. Many extend the empty PwEvent class declared near the end, which gives
 * them one shared supertype, while the rest stand alone. Apart from field storage, the few methods
 * with logic are AddToCallResponse's error setters, ArchiveVoicemail's folder switch, the success
 * flags of the response types and the fluent methods that return this. Most lists are stored as
 * given, without a copy, so the caller and the event share the same list object.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import app.chat.Chat;
import app.chat.ChatMessage;
import app.chat.Extension;
import app.chat.FileMessage;
import app.chat.SmsMessage;
import app.chat.Voicemail;
import app.settings.PhoneNumber;
import ui.callback.CallbackPhoneNumber;

/**
 * Serves as a namespace only: it has no fields or methods of its own, and every nested class is
 * static, so each event is created without a PwEvents instance.
 */
public class PwEvents {
    /***********************
     * Start Chat Events for the Chat session
     ***********************/

    public static class SendSeen extends PwEvent {
        /**
         * Together with messageId, this names exactly one message in one session. The constructor
         * sets all four values, and there are no setters, so they cannot change after the event is
         * built.
         */
        String sessionId;
        String messageId;
        long timestamp;
        /**
         * The same type can report both seen (true) and not-seen (false), so a reader must check
         * this flag instead of assuming the event means seen.
         */
        boolean seen;

        public SendSeen(String sessionId, String messageId, long timestamp, boolean seen) {
            this.sessionId = sessionId;
            this.messageId = messageId;
            this.timestamp = timestamp;
            this.seen = seen;
        }

        public String getMessageId() {
            return messageId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSessionId() {
            return sessionId;
        }

        public boolean isSeen() {
            return seen;
        }
    }

    /** Send delivered for array list of String of messageID */
    public static class SendListDelivered extends PwEvent {
        /**
         * Reports several message ids of one session under a single timestamp, unlike
         * SendDelivered, which carries one id. The list is stored by reference, so later changes
         * to the caller's list show through getMessageIds.
         */
        String sessionId;
        List<String> messageIds;
        long timestamp;

        public SendListDelivered(String sessionId, List<String> messageIds, long timestamp) {
            this.sessionId = sessionId;
            this.messageIds = messageIds;
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<String> getMessageIds() {
            return messageIds;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    /** Send delivered for String of messageID */
    public static class SendDelivered extends PwEvent {
        /**
         * The constructor does not set this, so it starts false and changes only through
         * setDelivered. It is the only field of this event that can change after construction.
         */
        boolean delivered;
        String sessionId;
        String messageId;
        long timestamp;

        public SendDelivered(String sessionId, String messageId, long timestamp) {
            this.sessionId = sessionId;
            this.messageId = messageId;
            this.timestamp = timestamp;
        }

        public String getMessageId() {
            return messageId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSessionId() {
            return sessionId;
        }

        public boolean isDelivered() {
            return delivered;
        }

        public void setDelivered(boolean delivered) {
            this.delivered = delivered;
        }
    }

    public static class FetchSingleSession extends PwEvent {
        /**
         * No constructor takes the id, so the caller must call setSessionId after creating the
         * event; until then getSessionId returns null.
         */
        String sessionId;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Carries no data and does not extend PwEvent, so the type alone is the whole message.
     */
    public static class ResolveDnsEvent {
    }

    public static class SendTyping extends PwEvent {
        /**** Session for which to send the typing ****/
        String sessionId;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class AddParticipants extends PwEvents {
        // Adds participants to a group chat
        private String sessionId;
        /**
         * Both fields start null and are filled only through their setters. The list is kept as
         * given, not copied.
         */
        private List<String> participantNumbers;

        public List<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setParticipantNumbers(List<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class FetchParticipants extends PwEvent {
        /** Fetch contact of this group chat **/
        private long chatId;
        private String sessionId;

        /**
         * Keeps both the numeric chat id and the string session id of the same group; neither can
         * be changed after construction.
         */
        public FetchParticipants(long chatId, String sessionId) {
            this.chatId = chatId;
            this.sessionId = sessionId;
        }

        public long getChatId() {
            return chatId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    public static class LeaveChatSession extends PwEvent {
        String sessionId;

        /**
         * This no-argument form leaves sessionId null, and the class has no setter, so only the
         * one-argument constructor below yields an event that names a session.
         */
        public LeaveChatSession() {
        }

        public String getSessionId() {
            return sessionId;
        }

        public LeaveChatSession(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class RenameGroupSession extends PwEvent {
        String name;
        String sessionId;

        public RenameGroupSession() {
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getName() {
            return name;
        }

        /**
         * The new name comes first and the session id second. Both are String, so a call with the
         * two swapped still compiles.
         */
        public RenameGroupSession(String name, String sessionId) {
            this.name = name;
            this.sessionId = sessionId;
        }
    }

    public static class KickChatParticipant extends PwEvent {
        String participantNumber;
        String sessionId;

        /**
         * Takes the participant number before the session id, the reverse of ChatParticipantKicked
         * below. Both are String, so a swapped call compiles without warning.
         */
        public KickChatParticipant(String participantNumber, String sessionId) {
            this.participantNumber = participantNumber;
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }
    }

    public static class ChatParticipantKicked extends PwEvent {
        String sessionId;
        String participantNumber;

        public ChatParticipantKicked(String sessionId, String participantNumber) {
            this.sessionId = sessionId;
            this.participantNumber = participantNumber;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }
    }

    public static class ChatParticipantLeft extends PwEvent {
        String sessionId;
        String participantNumber;

        /**
         * As with LeaveChatSession, this form leaves both fields null with no setter to fill them
         * later.
         */
        public ChatParticipantLeft() {
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }

        public ChatParticipantLeft(String sessionId, String participantNumber) {
            this.sessionId = sessionId;
            this.participantNumber = participantNumber;
        }
    }

    public static class DeleteChatSession extends PwEvent {
        String sessionId;

        public DeleteChatSession() {
        }

        public String getSessionId() {
            return sessionId;
        }

        public DeleteChatSession(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class ChatSessionsDeleted extends PwEvent {
        /**
         * Reports several deleted sessions in one event. The no-argument constructor leaves the
         * list null rather than empty, so a reader must allow for null.
         */
        List<String> sessionIds;

        public ChatSessionsDeleted() {}

        public List<String> getSessionIds() {
            return sessionIds;
        }

        public ChatSessionsDeleted(List<String> sessionIds) {
            this.sessionIds = sessionIds;
        }
    }

    public static class MarkSessionAsUnread extends PwEvent {
        /**
         * Public with no constructor, so the caller assigns the session id directly after creating
         * the event.
         */
        public String sessionId;
    }

    public static class SendMessage extends PwEvent {
        private ChatMessage message;

        public SendMessage(ChatMessage message) {
            this.message = message;
        }

        public ChatMessage getMessage() {
            return message;
        }
    }

    public static class SendSms extends PwEvent {

        /**
         * Starts as an empty list, so the one-argument constructor gives no recipients rather than
         * null. The two-argument constructor replaces it with the caller's list as given, which
         * may itself be null.
         */
        private List<FileMessage> recipients = new ArrayList<>();
        private SmsMessage message;

        public SendSms(SmsMessage message) {
            this.message = message;
        }

        public SmsMessage getMessage() {
            return message;
        }

        public List<FileMessage> getRecipients() {
            return recipients;
        }

        public SendSms(SmsMessage message, List<FileMessage> recipients) {
            this.message = message;
            this.recipients = recipients;
        }
    }

    public static class MyGroupChatCreated extends PwEvent {
        /**
         * Public and written once by the constructor; it holds the numeric id of the new group
         * chat.
         */
        public long chatId;

        public MyGroupChatCreated(long chatId) {
            this.chatId = chatId;
        }
    }

    /**** Start new group session **/
    public static class StartGroupSession extends PwEvent {
        /**
         * After the no-argument constructor, both fields are null, and there are no setters. Only
         * the two-argument form carries participants and a name.
         */
        List<String> participantNumbers;
        String name;

        public StartGroupSession() {}

        public String getName() {
            return name;
        }

        public List<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public StartGroupSession(List<String> participantNumbers, String name) {
            this.participantNumbers = participantNumbers;
            this.name = name;
        }
    }

    /**** Start new single session ****/
    public static class StartSession extends PwEvent {
        /**
         * No constructor sets this; it is filled only through setSessionId after the event is
         * created.
         */
        String sessionId;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class DeleteChatMessage extends PwEvent {
        public String messageId;
        public String sessionId;
        /**
         * A boxed Boolean, so it can be null as well as true or false. The no-argument constructor
         * leaves all three fields null.
         */
        public Boolean forEveryone;

        public DeleteChatMessage() {}

        public DeleteChatMessage(String sessionId, String messageId, Boolean forEveryone) {
            this.messageId = messageId;
            this.sessionId = sessionId;
            this.forEveryone = forEveryone;
        }
    }

    public static class MuteChatSession extends PwEvent {
        public String sessionId;
        /**
         * Also a boxed Boolean that is null after the no-argument constructor. Unboxing it into a
         * boolean while it is null throws NullPointerException.
         */
        public Boolean muted;

        public MuteChatSession() {}

        public MuteChatSession(String sessionId, Boolean muted) {
            this.sessionId = sessionId;
            this.muted = muted;
        }
    }

    public static class PinChatSession extends PwEvent{
        /**
         * Boxed and null by default. The constructor sets only the session id, so a pin time is
         * present only if a caller assigns this public field.
         */
        public Long pinTime = null;
        public String sessionId;

        public PinChatSession(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class UnpinChatSession extends PwEvent {
        public String sessionId;

        public UnpinChatSession(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class PinReorderChatSession extends PwEvent{
        public String sessionId;
        /**
         * Boxed, and stored straight from the constructor, so null is accepted here as the target
         * position.
         */
        public Long position;

        public PinReorderChatSession(String sessionId, Long position) {
            this.sessionId = sessionId;
            this.position = position;
        }
    }

    /**
     * An empty subclass of PwEvent; its type alone is the message.
     */
    public static class PinnedChatEvent extends PwEvent{}

    public static class PinChatMessage extends PwEvent{
        public String messageId;
        public String sessionId;

        public PinChatMessage(String sessionId, String messageId) { // the order ChatFragment.pinMessage passes them in
            this.messageId = messageId;
            this.sessionId = sessionId;
        }
    }

    public static class UnpinChatMessage extends PwEvent{
        /**
         * Keeps only the message id, unlike PinChatMessage, which also carries the session id.
         */
        public String messageId;

        public UnpinChatMessage(String messageId) {
            this.messageId = messageId;
        }
    }

    public static class ChatSessionsPinChanged {
        /**
         * A primitive long set by the constructor, so unlike the boxed pinTime of PinChatSession
         * it always has a value. This class does not extend PwEvent.
         */
        public long pinTime;
        public String sessionId;

        public ChatSessionsPinChanged(String sessionId, long pinTime) {
            this.sessionId = sessionId;
            this.pinTime = pinTime;
        }

        public long getPinTime() {
            return pinTime;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    /**
     * This class, SmsEnabled and MeetingEnabled carry no fields and do not extend PwEvent; each is
     * told apart only by its type.
     */
    public static class ChatDisabled {
    }

    public static class SmsEnabled {
    }

    public static class MeetingEnabled {
    }

    // Chat event for new chat message notify
    public static class NewChatMessageNotify {
        /**
         * Pairs the chat with the message that arrived in it. Both are set once by the constructor
         * and are read only through getters.
         */
        private Chat chat;
        private ChatMessage message;

        public NewChatMessageNotify(Chat chat, ChatMessage message) {
            this.chat = chat;
            this.message = message;
        }

        public Chat getChat() {
            return chat;
        }

        public ChatMessage getMessage() {
            return message;
        }
    }

    // Chat event for new sms message notify
    public static class NewSmsMessageNotify {
        /**
         * Uses the PhoneNumber from the app.chat package. It is written fully qualified because
         * the import at the top binds the simple name PhoneNumber to app.settings.PhoneNumber in
         * this file.
         */
        public app.chat.PhoneNumber conversation;
        public SmsMessage message;

        public NewSmsMessageNotify(app.chat.PhoneNumber conversation, SmsMessage message) {
            this.conversation = conversation;
            this.message = message;
        }
    }

    public static class NewGroupChatMessagesNotify {
        private Chat groupChat;

        public Chat getGroupChat() {
            return groupChat;
        }
    }

    public static class NewGroupChatEventNotify {
        /**
         * Not a constructor argument; it defaults to false and changes only through setMuted after
         * the event is built.
         */
        private boolean muted = false;
        private Chat groupChat;
        private String sessionUid;
        private long timestamp;
        private Extension sender;

        public NewGroupChatEventNotify(
                Chat groupChat, String sessionUid, long timestamp, Extension sender
        ) {
            this.groupChat = groupChat;
            this.sessionUid = sessionUid;
            this.timestamp = timestamp;
            this.sender = sender;
        }

        public Chat getGroupChat() {
            return groupChat;
        }

        public Extension getSender() {
            return sender;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public boolean isMuted() {
            return muted;
        }
    }

    // A chat message failed to be sent
    public static class FailedChatMessageNotify {
        private ChatMessage message;

        public FailedChatMessageNotify(ChatMessage message) {
            this.message = message;
        }

        public ChatMessage getMessage() {
            return message;
        }
    }

    // An sms message failed to be sent
    public static class FailedSmsMessageNotify {
        private SmsMessage message;

        public FailedSmsMessageNotify(SmsMessage message) {
            this.message = message;
        }

        public SmsMessage getMessage() {
            return message;
        }
    }
    /***********************
     * End Chat Events
     ***********************/

    public static class JoinConference {
        /**
         * Only callUid comes from the constructor. The dynamic conference id starts null and the
         * participant list starts empty, and both are filled through setters.
         */
        private String callUid;
        private String dynamicConferenceId;
        private ArrayList<String> participantNumbers = new ArrayList<String>();

        public JoinConference(String callUid) {
            this.callUid = callUid;
        }

        public String getCallUid() {
            return callUid;
        }

        public String getDynamicConferenceId() {
            return dynamicConferenceId;
        }

        public ArrayList<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public void setDynamicConferenceId(String dynamicConferenceId) {
            this.dynamicConferenceId = dynamicConferenceId;
        }

        /**
         * Replaces the list rather than adding to it. Passing null makes getParticipantNumbers
         * return null instead of the initial empty list.
         */
        public void setParticipantNumbers(ArrayList<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            return "JoinConference{" +
                    "callUid='" + callUid + '\'' +
                    "dynamicConferenceId='" + dynamicConferenceId + '\'' +
                    ", participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    public static class AddToCall {
        private String callUid;
        /**
         * Starts as an empty list, so a new event reports no participants until
         * setParticipantNumbers replaces it.
         */
        private ArrayList<String> participantNumbers = new ArrayList<String>();

        public AddToCall(String callUid) {
            this.callUid = callUid;
        }

        public String getCallUid() {
            return callUid;
        }

        public ArrayList<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public void setParticipantNumbers(ArrayList<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            return "AddToCall{" +
                    "callUid='" + callUid + '\'' +
                    ", participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    public static class AddToCallResponse {
        /**
         * Defaults to false. Both error setters below force it back to false.
         */
        private boolean successful;
        /**
         * Has a setter but no getter in this class; its value is read only by toString.
         */
        private String conferenceNumber;
        private int errorCode;
        private String errorMessage;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public void setConferenceNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        /**
         * Recording an error code also clears the success flag, so call order matters. For
         * example, setSuccessful(true) then setErrorCode(5) ends with isSuccessful() false, while
         * setErrorCode(5) then setSuccessful(true) ends true.
         */
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            successful = false;
        }

        /**
         * Follows the same rule as setErrorCode: storing a message marks the response
         * unsuccessful, whatever setSuccessful set before.
         */
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            successful = false;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        @Override
        public String toString() {
            return "AddToCallResponse{" +
                    "errorCode=" + errorCode +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", successful=" + successful +
                    ", conferenceNumber='" + conferenceNumber + '\'' +
                    '}';
        }
    }

    public static class ErrorAddingIntoCall {
        String message;

        public ErrorAddingIntoCall(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "ErrorAddingIntoCall{" +
                    "message='" + message + '\'' +
                    '}';
        }
    }

    public static class ConferenceUpdatedByNumber {
        private String number;

        public ConferenceUpdatedByNumber(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    public static class StartConference {
        /**
         * Like recorded, this starts false. The conference number starts null and the participant
         * list starts empty, and all four values are set through setters.
         */
        private boolean video;
        private boolean recorded = false;
        private String conferenceNumber;
        private List<String> participantNumbers = new ArrayList<String>();

        public String getConferenceNumber() {
            return conferenceNumber;
        }

        public List<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public boolean isVideo() {
            return video;
        }

        public boolean isRecorded() {
            return recorded;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }

        public void setRecorded(boolean recorded) {
            this.recorded = recorded;
        }

        public void setConferenceNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        public void setParticipantNumbers(List<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            // Prints only the participant list, so the video, recording and conference number
            // settings do not appear when this event is logged.
            return "StartConference{" +
                    "participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    public static class HangupCall {
        private String callUid; // Call UID

        public String getCallUid() {
            return callUid;
        }
    }

    public static class SwitchDevice {
        /**
         * Boxed so it may be null. The constructor stores the id and name as given, with no check
         * that either one is present.
         */
        public Integer deviceId = null;
        public String deviceName = null;
        private String callUid; // Call UID

        public SwitchDevice(String callUid, Integer deviceId, String deviceName) {
            this.callUid = callUid;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
        }

        public String getCallUid() {
            return callUid;
        }
    }

    public static class MuteParticipant {
        /**
         * All three fields are set through setters after construction. If setMuted is never
         * called, muted stays false and the event reads as not muted.
         */
        private boolean muted;
        private String sessionId;
        private String participantNumber;

        public String getSessionId() {
            return sessionId;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }

        public boolean isMuted() {
            return muted;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public void setParticipantNumber(String participantNumber) {
            this.participantNumber = participantNumber;
        }
    }

    public static class KickParticipant {
        /**
         * Has the same shape as MuteParticipant without the flag: both fields stay null until
         * their setters run. Unlike KickChatParticipant, this class does not extend PwEvent.
         */
        private String sessionId;
        private String participantNumber;

        public String getSessionId() {
            return sessionId;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setParticipantNumber(String participantNumber) {
            this.participantNumber = participantNumber;
        }
    }

    public static class FetchCalls {
    }

    public static class FetchJobCompleted {
        /**
         * Names the finished job by its numeric id; the constructor fixes the value and there is
         * no setter.
         */
        private long jobId;

        public FetchJobCompleted(long jobId) {
            this.jobId = jobId;
        }

        public long getJobId() {
            return jobId;
        }
    }

    /**
     * Inside PwEvents, this nested class hides the top-level PwResponse of the same package.
     * ActiveCallsFetched and DashboardDataFetched therefore extend this class, not the Gson-mapped
     * response type.
     */
    public static class PwResponse {
        /**
         * Protected so subclasses can set it; it is false until a subclass marks success.
         */
        protected boolean success;

        /**
         * Does nothing in this base class. Subclasses may override it, or handleMessage, to react
         * to an error code or message.
         */
        public void handleErrorCode(int code) {}

        public void handleMessage(String message) {}
    }

    public static class ActiveCallsFetched extends PwResponse {
        /**
         * Sets the success flag and returns this, so it can be chained onto creation, as in new
         * ActiveCallsFetched().markSuccess(r).
         */
        public ActiveCallsFetched markSuccess(CallsResponse response) {
            this.success = true;
            return this;
        }
    }

    public static class FetchDashboardData {
    }

    public static class DashboardDataFetched extends PwResponse {
        private DashboardResponse dashboardResponse;

        public DashboardResponse getDashboardResponse() {
            return dashboardResponse;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * Stores the response and sets success in the same step, then returns this for chaining. A
         * fresh instance reports isSuccess false until this runs, and any call to it, even with
         * null, makes it true.
         */
        public DashboardDataFetched setDashboardResponse(
                DashboardResponse dashboardResponse
        ) {
            this.dashboardResponse = dashboardResponse;
            this.success = true;
            return this;
        }

        @Override
        public String toString() {
            return "DashboardDataFetched{" +
                    "dashboardResponse=" + dashboardResponse +
                    '}';
        }
    }

    public static class ExtensionPresenceUpdated {
        /** The extension number for which the change has been made **/
        private String extensionNumber;

        public ExtensionPresenceUpdated(String extensionNumber) {
            this.extensionNumber = extensionNumber;
        }

        public String getExtensionNumber() {
            return extensionNumber;
        }
    }

    public static class MyExtensionPresenceUpdated {
    }

    public static class ExtensionsPresenceRefreshed {
    }

    public static class CallerIdSettingsUpdated {
        public CallerIdSettingsUpdated withCallerId(String callerId) {
            return this;
        }
    }

    public static class CallForwardingSettingsUpdated {
        public CallForwardingSettingsUpdated withForwardingNumber(String number) {
            return this;
        }

        public CallForwardingSettingsUpdated withForwardingEnabled() {
            return this;
        }
    }

    public static class DndSettingsUpdated {
        /**
         * Written only by the two fluent methods below; it is false until enableDnd runs.
         */
        public boolean dndEnabled;

        /**
         * Clears the flag and returns this, so the event can be built and set in one expression.
         */
        public DndSettingsUpdated disableDnd(String number) {
            dndEnabled = false;
            return this;
        }

        public DndSettingsUpdated enableDnd() {
            dndEnabled = true;
            return this;
        }
    }

    public static class SetCallForwardingEnabled {
        public boolean enabled;
        public String forwardingNumber;

        /**
         * This form leaves forwardingNumber null; the two-argument form below sets both values.
         */
        public SetCallForwardingEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public SetCallForwardingEnabled(boolean enabled, String forwardingNumber) {
            this.enabled = enabled;
            this.forwardingNumber = forwardingNumber;
        }
    }

    public static class CallForwardingEvent extends PwEvent {
        public String extension;
        /**
         * Unlike the boolean in SetCallForwardingEnabled, this is a String. It holds whatever text
         * is assigned and is never parsed in this class.
         */
        public String enabled;
        public String forwardingNumber;
    }

    public static class BlockCallerId {
        public boolean enabled;
        public boolean blockAnonymous;

        /**
         * The constructor sets both flags together. They are public, so they can also be changed
         * afterwards.
         */
        public BlockCallerId(boolean enabled, boolean blockAnonymous) {
            this.enabled = enabled;
            this.blockAnonymous = blockAnonymous;
        }
    }

    public static class BlockCallerIdEvent extends PwEvent {
        public String extension;
        public String enabled;
        /**
         * Like enabled, this is a String rather than a boolean and is never parsed here.
         */
        public String blockAnonymous;
    }

    public static class GetCallForwardingStatus {
    }

    /***** START Voicemail PW Events ******/
    public static class VoicemailDelete {
        /**
         * Defaults to false, so the error-message constructor reports failure without setting it.
         */
        public boolean success;
        /**
         * Stays at this default when the success constructor is used, so readers should check
         * success before showing this text.
         */
        public String errorMessage = "Unknown error";
        /**
         * Starts empty, so the error form still has a non-null list. The success form replaces it
         * with the caller's list as given.
         */
        public List<Long> voicemailIds = new ArrayList<>();

        public VoicemailDelete(boolean success, List<Long> voicemailIds) {
            this.success = success;
            this.voicemailIds = voicemailIds;
        }

        /**
         * Sets only the message, so success stays false and voicemailIds keeps its initial empty
         * list.
         */
        public VoicemailDelete(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public static class VoicemailArchive {
        /**
         * Uses the same layout and defaults as VoicemailDelete: the error constructor leaves
         * success false and the id list empty.
         */
        public boolean success;
        public String errorMessage = "Unknown error";
        public List<Long> voicemailIds = new ArrayList<>();

        public VoicemailArchive(boolean success, List<Long> voicemailIds) {
            this.success = success;
            this.voicemailIds = voicemailIds;
        }

        public VoicemailArchive(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public static class VoicemailListFetched {
        public List<Voicemail> voicemails;

        public VoicemailListFetched(List<Voicemail> voicemails) {
            this.voicemails = voicemails;
        }

        @Override
        public String toString() {
            return "VoicemailListFetched{" +
                    "newVoicemailList=" + voicemails +
                    '}';
        }
    }

    public static class VoicemailWaiting extends PwEvent {
        public String mailbox;
        /**
         * All three fields are public, and the class has no constructor, so they are filled by
         * assignment. The two counts default to 0.
         */
        public int newMessages;
        public int oldMessages;

        @Override
        public String toString() {
            return "VoicemailWaiting [mailbox=" + mailbox + ", newMessages=" + newMessages + ", oldMessages=" + oldMessages + "]";
        }
    }

    public static class VoicemailFile {
        String fileName;
        /**
         * Package-private and not set by the constructor, so it stays null unless code in this
         * package assigns it.
         */
        String error;

        public VoicemailFile(String fileName) {
            this.fileName = fileName;
        }

        public String getError() {
            return error;
        }

        public String getFileName() {
            return fileName;
        }

        @Override
        public String toString() {
            return "VoicemailFileEvent [fileName=" + fileName + ", error=" + error + "]";
        }
    }

    public static class FetchVoicemailFile {
        String fileName;
        String folder;

        /**
         * Passes both strings through without checks. ArchiveVoicemail.getTargetFolder below works
         * with the folder names "new" and "old".
         */
        public FetchVoicemailFile(String fileName, String folder) {
            this.fileName = fileName;
            this.folder = folder;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFolder() {
            return folder;
        }

        @Override
        public String toString() {
            return "FetchVoicemailFileEvent [fileName=" + fileName + ", folder=" + folder + "]";
        }
    }

    public static class DeleteVoicemail {
        /**
         * The constructor replaces these empty-list initializers, so the getters return exactly
         * the lists passed in, including null.
         */
        List<String> fileNames = new ArrayList<>();
        List<Long> voicemailIds = new ArrayList<>();
        String originalFolder;

        /**
         * Takes the file names, then the folder, then the ids, the same order as
         * ArchiveVoicemail's constructor.
         */
        public DeleteVoicemail(List<String> fileNames, String originalFolder, List<Long> voicemailIds) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
            this.voicemailIds = voicemailIds;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public String getOriginalFolder() {
            return originalFolder;
        }

        public List<Long> getVoicemailIds() {
            return voicemailIds;
        }

        @Override
        public String toString() {
            return "DeleteVoicemail{" +
                    "fileNames=" + fileNames +
                    ", originalFolder='" + originalFolder + '\'' +
                    ", voicemailIdsToDelete=" + voicemailIds +
                    '}';
        }
    }

    public static class ArchiveVoicemail {
        List<String> fileNames = new ArrayList<>();
        List<Long> voicemailIds = new ArrayList<>();
        String originalFolder;

        public ArchiveVoicemail(List<String> fileNames, String originalFolder, List<Long> voicemailIds) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
            this.voicemailIds = voicemailIds;
        }

        /**
         * Switches between the two folders: "new" gives "old", and any other value, such as "old",
         * gives "new". originalFolder must not be null, because equals is called on it.
         */
        public String getTargetFolder() {
            return originalFolder.equals("new") ? "old" : "new";
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public String getOriginalFolder() {
            return originalFolder;
        }

        public List<Long> getVoicemailIds() {
            return voicemailIds;
        }

        @Override
        public String toString() {
            return "ArchiveVoicemail{" +
                    "fileNames=" + fileNames +
                    ", originalFolder='" + originalFolder + '\'' +
                    ", voicemailsToBeArchived=" + voicemailIds +
                    '}';
        }
    }

    public static class CheckVoiceMail {
    }

    public static class GetVoicemailList {
    }

    /***** END Voicemail PW Events ******/

    // PW Event - Avatar changed
    public static class AvatarChangeResponse extends PwEvent {
        public boolean success;
        /**
         * The one-argument constructor leaves this null; the two-argument form also stores the
         * error text.
         */
        public String errorMessage;

        public AvatarChangeResponse(boolean success) {
            this.success = success;
        }

        public AvatarChangeResponse(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    public static class ChatFileSyncFailed extends PwEvent{}

    public static class AvatarsDownloaded {
    }

    public static class ChangeAvatar extends PwEvent {
        /**
         * Kept as a plain String, not parsed into a URI, and fixed at construction.
         */
        private String avatarUri;

        public ChangeAvatar(String avatarUri) {
            this.avatarUri = avatarUri;
        }

        public String getAvatarUri() {
            return avatarUri;
        }

        @Override
        public String toString() {
            return "ChangeAvatar{" +
                    "avatarUriStr=" + avatarUri +
                    '}';
        }
    }

    public static class ResetAvatar extends PwEvent{
        /**
         * Static, so one value is shared by every instance and can be read without creating one.
         * It is not final, so an assignment anywhere changes it for all readers.
         */
        public static String resetAvatarAction = "reset-avatar";
    }

    public static class ChangePresence extends PwEvent {
        /**
         * Presence and expire time are plain int codes stored as given; this class defines no
         * range or meaning for them.
         */
        private int presence;
        private String statusMessage;
        private int expireTime;

        public ChangePresence(int presence, String statusMessage, int expireTime) {
            this.presence = presence;
            this.statusMessage = statusMessage;
            this.expireTime = expireTime;
        }

        public int getPresence() {
            return presence;
        }

        public int getExpireTime() {
            return expireTime;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }

    public static class GotMobilePhones extends PwEvent {
        /**
         * Each constructor sets one of these two fields and leaves the other null, so a reader can
         * tell which form was used by checking for null.
         */
        public String errorMessage;
        public List<PhoneNumber> phoneNumbers;

        public GotMobilePhones(List<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }

        @Override
        public String toString() {
            return "GotMobilePhones{" +
                    "phoneNumbers=" + phoneNumbers +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }

        public GotMobilePhones(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public static class ExtensionsLoaded {

        public ExtensionsLoaded() {
        }
    }

    public static class GetMobilePhones {
    }

    public static class GetEditions {
    }

    public static class DnsResolutionDone {
        /**
         * Defaults to success with an empty message. A failure must set success to false
         * explicitly, because a new instance alone reports success.
         */
        public boolean success = true;
        public String message = "";

        @Override
        public String toString() {
            return "DnsResolutionDone{" +
                    "message='" + message + '\'' +
                    ", success=" + success +
                    '}';
        }
    }

    public static class CallbackForcedChanged {
    }

    public static class MaxConnectionsReached {
        public String message;
    }

    public static class PwDisconnected extends PwEvent {
        public String message; // error message for the disconnect

        @Override
        public String toString() {
            return "PwDisconnected{" +
                    "message='" + message + '\'' +
                    '}';
        }
    }

    public static class CallerIdNumberChanged {
        public boolean enabled;

        public CallerIdNumberChanged(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**** Call recording state element ***/
    public static class CallRecordingState extends PwEvent {
        /**
         * The recording state is a bare int with no constants defined here.
         * CallRecordingStateUpdatedEvent has the same two fields but does not extend PwEvent.
         */
        public String callId;
        public int recordingState;
    }

    public static class CallRecordingStateUpdatedEvent{
        public String callId;
        public int recordingState;
    }

    public static class CallbackPhonesChangedEvent {
        /**
         * The only constructor always overwrites this initial 0, so the value is whatever count
         * the caller passes.
         */
        public int phoneCount=0;

        public CallbackPhonesChangedEvent(int phoneCount) {
            this.phoneCount = phoneCount;
        }
    }

    public static class SetPhoneNumbers {
        /**
         * Stored as given by the constructor, without a copy.
         */
        public List<CallbackPhoneNumber> phoneNumbers;

        public SetPhoneNumbers(List<CallbackPhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }
    }

    public static class ClearFeedbackFields {
    }

    public static class RenderMissedCallCount {
        public RenderMissedCallCount(int callCount) {
        }
    }

    public static class MarkMissedCallSeen {
    }

    public static class DeleteCallHistory extends PwEvent {
    }

    public static class SetPhoneNumbersResponse extends PwEvent {
        /**
         * The message constructor leaves success false, and the boolean constructor leaves message
         * null, so each form fills only one field.
         */
        public String message; // error message
        public boolean success;

        public SetPhoneNumbersResponse(String message) {
            this.message = message;
        }

        public SetPhoneNumbersResponse(boolean success) {
            this.success = success;
        }
    }

    public static class InitiateCallback {
        public String number;

        public InitiateCallback(String number) {
            this.number = number;
        }
    }

    public static class CallbackSuccessful {
    }

    public static class CallbackFailed extends PwEvent {
        /**
         * Public with no constructor, so the error text is set by assignment after creation.
         */
        public String errorMessage;
    }

    public static class PhoneNumbersChanged extends PwEvent {

        public PhoneNumbersChanged() {
        }
    }

    public static class LoginSuccessful {
    }

    public static class LoginFailed {
        public LoginFailed(String errorCode) {
        }
    }

    public static class CheckForUpdates {
    }

    public static class SendUsageReport {
    }

    public static class RetryLogin {
    }

    public static class InitDone {
    }

    public static class DownloadAvatars {
    }

    public static class LogoutRequest extends PwEvent {
        /**
         * No constructor sets either field, so both are null until assigned, and toString then
         * prints null for them.
         */
        public String from;
        public String to;

        @Override
        public String toString() {
            return "LogoutRequest [from=" + from + ", to=" + to + "]";
        }
    }

    public static class StartStopPwEvents {
    }

    public static class Reload extends PwEvent {
    }

    public static class TokenUpdated {
        private String token;

        public TokenUpdated(String postInsert, String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    public static class StopNotifications {
    }

    public static class DeleteToken {
    }

    /**
     * An empty common supertype for many of the events above. It adds no state, so extending it
     * only places a class under this type.
     */
    public static class PwEvent {
    }

    public static class FetchChatMessagesFromPendingJob {
    }

    public static class EnhancedServicesUpdated {
        // Event for enhanced services update
    }

    public static class CheckEnhancedServices {}

    public static class FetchChatMessagesRangeFile {
        /**
         * The range bounds are Strings, not numbers. They are stored without parsing or any check
         * that the start comes before the end.
         */
        public String sessionId;
        public String rangeStart;
        public String rangeEnd;

        public FetchChatMessagesRangeFile(String sessionId, String rangeStart, String rangeEnd) {
            this.sessionId = sessionId;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }
}
