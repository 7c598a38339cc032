/*
 * Keeps one session of newline-separated JSON over a TLS socket. connect() opens or reuses a
 * socket on a pool thread, and that same thread then runs the read loop until the stream ends or a
 * disconnect is asked for. Each line that comes in is parsed: chat actions and chat events go into
 * a queue that a single-thread executor drains one message at a time and that suspend() and
 * resume() can pause, and everything else is dispatched at once, first to a registered event class
 * and otherwise to the fallback response pipe. login() is a separate call, and a successful reply
 * to it starts initSession(), which sends a batch of initial commands. An integer connectionState
 * rises through the handshake, drops back to 0 on any failure, and reconnectOnError() then
 * schedules connect() again after three seconds unless the disconnect was manual.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;
import android.os.Looper;

import org.xbill.DNS.SRVRecord;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.FeaturesEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.ChatFetchedMessageTypeModelDeserializer;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;

import app.util.AppUtils;
import app.util.Logger;

import app.call.ApiRequest;
import api.PwInitResult;
import api.ResponsePipe;
import app.crypto.CredentialVault;

import failover.Failover;

import kotlin.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PwConnection {
    private static final String TAG = "d";
    /**
     * Maps an incoming "event" name to the class that handlePwEvent deserializes it into before it
     * goes to messageSink; a later registration for the same name replaces the earlier one.
     */
    private HashMap<String, Class> eventClasses = new HashMap<>();
    private ConnectionListener listener;
    private MessageSink messageSink;
    /**
     * Values are set as follows: 0 when idle or failed, 1 when connect starts, 2 when the socket
     * is ready, 3 when auth is sent, 4 when auth succeeds, 5 when init is sent and 6 when init
     * completes; isAtLeastState depends on this order rising.
     */
    private int connectionState;
    private ExecutorService singleExecutor;
    /**
     * When true, drainQueue stops taking queued chat messages, and those messages stay in the
     * queue until resume().
     */
    private AtomicBoolean dispatchPaused;
    /**
     * Holds received chat messages, in arrival order, until the single-thread executor dispatches
     * them.
     */
    private LinkedBlockingQueue<JsonObject> sendQueue;
    /**
     * The drainQueue task that is running or was last submitted; startDispatch submits a new one
     * only when this one is finished or cancelled.
     */
    private Future workerFuture;
    /**
     * Has two threads: connect() holds one for the whole session (the connect step plus the read
     * loop), and disconnect() also runs its work here.
     */
    private Executor executor;
    /**
     * Bound to the looper of the thread that built this object; delayed reconnects are posted
     * here.
     */
    private Handler reconnectHandler;
    private Handler callbackHandler;
    /**
     * Set by closeSocket and disableReconnect; it stops the read loop after the current line and
     * stops reconnectOnError from scheduling a retry.
     */
    private boolean manualDisconnect;
    /**
     * Assigned only in connectSocket, so requests can be created only after a connect has
     * succeeded.
     */
    private PwRequestPipe requestPipe;
    private SSLSocket socket;
    /**
     * host and port come from the SRV result and are used when a socket has to be opened directly.
     */
    private String host;
    private int port;
    private Runnable reconnectRunnable = new ReconnectRunnable();
    private Failover srvResolver = new Failover();
    private Gson serializer;
    private ResponsePipe fallbackDispatcher;

    /**
     * The check reads the old state before it is overwritten. So the chat sync reset runs on
     * leaving state 0 (for example 0 to 1 in connect) or when 0 is set again, not when some other
     * state drops to 0.
     */
    private void setConnectionState(int state) {
        Logger.warn(TAG, "SetCOnnectionState:" + state);
        if (connectionState == 0) {
            ChatSyncManager.getInstance().setFetching(false);
            ChatSyncManager.getInstance().clearThrottles();
        }
        connectionState = state;
    }

    /**
     * Takes an already opened socket; connectSocket skips the SRV lookup while this socket stays
     * connected and open.
     */
    public PwConnection(SSLSocket sock, ConnectionListener cl, MessageSink hl, Handler sl) {
        this(cl, hl, sl);
        socket = sock;
        Logger.debug(TAG, "Creating pw connection with socket: " + socket + " from " + Arrays.toString(new Exception().getStackTrace()));
    }

    public PwConnection(ConnectionListener cl, MessageSink hl, Handler sl) {
        Logger.debug(TAG, "Creating pw connection from" + Arrays.toString(new Exception().getStackTrace()));
        synchronized (this) {
            setConnectionState(0);
        }
        messageSink = hl;
        callbackHandler = sl;
        listener = cl;
        if (Looper.myLooper() == null) // the reconnect handler needs a looper on this thread
            Looper.prepare();
        // With no argument this Handler uses the current thread's looper, which is why the looper
        // is prepared just above.
        reconnectHandler = new Handler();
        singleExecutor = Executors.newSingleThreadExecutor();
        dispatchPaused = new AtomicBoolean(false);
        sendQueue = new LinkedBlockingQueue<>();
        Logger.debug(TAG, "PwConnection: Creating new executor pool");
        executor = Executors.newFixedThreadPool(2);
        fallbackDispatcher = new ResponsePipe();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(BaseFetchedChatMessage.class, new ChatFetchedMessageTypeModelDeserializer());
        // Both line parsing and event deserialization use the application-wide Gson instance.
        serializer = App.getInstance().gson;
    }

    /**
     * Reads one JSON object per line until end of stream, an IO error or a manual disconnect. It
     * always ends by throwing DisconnectedException, so that connect() runs the close, notify and
     * reconnect path.
     */
    private void readLoop() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String line = null;
        try {
            while (!manualDisconnect) {
                line = reader.readLine();
                if (line != null) {
                    try {
                        // A bad line is logged by the catch below and skipped, and the loop goes
                        // on with the next line.
                        JsonObject event = serializer.fromJson(line, JsonElement.class).getAsJsonObject();
                        String action = null;
                        String eventName = null;
                        if (event.has("action")) {
                            action = event.get("action").getAsString();
                        }
                        if (event.has("event")) {
                            eventName = event.get("event").getAsString();
                        }
                        // Do not dispatch new chat actions here use the queue and handle them sequentially...
                        if (action != null && action.startsWith("chat_") &&
                                !action.equals("chat_action_sync") &&
                                !action.equals("chat_action_sessions") || eventName != null && eventName.startsWith("chat_")) {
                            enqueue(event);
                        } else {
                            dispatchMessage(event);
                        }

                    } catch (Exception e) {
                        Logger.warn(TAG, "Error processing response:\n" + line);
                        e.printStackTrace();
                    }
                } else {
                    // readLine returns null only at end of stream, so the session is over.
                    break;
                }
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Socket IO exception while reding");
            e.printStackTrace();
        }
        // Drops the chat messages that were never dispatched and cancels the drainer before the
        // disconnect is reported.
        clearPending();
        if (fallbackDispatcher != null) {
            fallbackDispatcher.cancelAll();
        }
        Logger.debug(TAG, "startListening: while exited; manualDisconnect " + manualDisconnect + " line:" + line);
        throw new DisconnectedException("Socket disconnected or is null");
    }

    /**
     * The synchronized check makes sure at most one drainQueue task runs, so queued chat messages
     * are handled one at a time and in order.
     */
    private void startDispatch() {
        synchronized (this) {
            if (workerFuture == null || workerFuture.isCancelled() || workerFuture.isDone())
                workerFuture = singleExecutor.submit(this::drainQueue);
        }
    }

    /**
     * Gets a usable socket, first from the SRV lookup and otherwise by opening a TLS socket to the
     * resolved host and port, and then wraps it in a new PwRequestPipe.
     */
    private void connectSocket() throws Exception {

        Logger.debug(TAG, "connectSocket");
        // This branch runs only when no connected, open socket exists, so a socket passed to the
        // constructor skips the lookup.
        if (socket == null || socket.isClosed() || !socket.isConnected()) { // no usable socket, look one up via SRV
            Logger.debug(TAG, "ConnectSocket Socket is null or closed, doing srv lookup");
            Pair<SRVRecord, SSLSocket> srvList = srvResolver.resolveSrvRecords(App.getInstance().profile.getServerAddress(), App.getInstance().profile, App.getInstance().pwService);
            Logger.debug(TAG, "ConnectSocket resolveSRVRecords returned " + srvList);
            host = srvList.getFirst().getTarget().toString(true);
            port = srvList.getFirst().getPort();
            socket = srvList.getSecond();
        }
        // Runs when the SRV result carried no connected socket, in which case a socket is opened
        // directly with the host and port just taken from the SRV record.
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            Logger.debug(TAG, "ConnectSocket srv failed creating socket with address: " + host + " port: " + port);
            SSLContext ctx = SSLContext.getInstance("TLS");
            TrustManager[] tm = {new PwTrustManager()};
            ctx.init(null, tm, null);
            SSLSocketFactory ssf = ctx.getSocketFactory();

            SSLParameters params = ctx.getDefaultSSLParameters();
            List<String> tls_params = new ArrayList<>(Arrays.asList(params.getProtocols()));
            Logger.debug(TAG, "protocols: " + tls_params);

            // Keeps every protocol the context enables by default except SSLv3.
            tls_params.remove("SSLv3");
            params.setProtocols(tls_params.toArray(new String[tls_params.size()]));
            List<String> cipher_suites = new ArrayList<>(Arrays.asList(params.getCipherSuites()));
            Logger.debug(TAG, "ciphers: " + cipher_suites);

            List<String> useSuites = Arrays.asList(new String[]{
                    "TLS_AES_128_GCM_SHA256",
                    "TLS_AES_256_GCM_SHA384",
                    "TLS_CHACHA20_POLY1305_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
                    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
                    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA"});

            // Keeps only the suites that are both supported and in the list above, in the order
            // the platform gave; a suite in the list that the platform does not support is simply
            // dropped.
            cipher_suites.retainAll(useSuites);
            params.setCipherSuites(cipher_suites.toArray(new String[cipher_suites.size()]));
            // Makes the handshake check the server certificate's identity against host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket = (SSLSocket) ssf.createSocket(host, port);
            socket.setSSLParameters(params);
            requestPipe = new PwRequestPipe(socket);
        } else {
            Logger.debug(TAG, "ConnectSocket Socket is not null creating pw request pipe");
            requestPipe = new PwRequestPipe(socket);
        }
        Logger.debug(TAG, "connectSocket for: " + this + " requestPipe is:" + requestPipe);
    }

    /**
     * Sets manualDisconnect before it closes the socket, so the IOException this causes in
     * readLine is treated as deliberate, and no reconnect is scheduled.
     */
    private void closeSocket() {
        manualDisconnect = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every startup command in one "init" request. On success the state becomes 6 and the
     * collected responses go to listener.onMessages; on failure the state drops to 0 and a
     * reconnect is scheduled.
     */
    private void initSession() {
        setConnectionState(5);
        ApiRequest request = new ApiRequest("init");
        JsonArray actions = new JsonArray();
        JsonObject event1 = new JsonObject();
        event1.addProperty("action", "cmd_meetme_list");
        actions.add(event1);
        JsonObject extensionsMessage = new JsonObject();
        String extensionsChecksum = "";
        // The checksum stays empty unless a profile exists and at least one extension is already
        // cached.
        if (!(App.getInstance().profile == null || App.getInstance().extensionsByNumber == null || App.getInstance().extensionsByNumber.size() <= 0)) {
            extensionsChecksum = App.getInstance().profile.getExtensionsPwChecksum();
        }
        extensionsMessage.addProperty("action", "extensions");
        extensionsMessage.addProperty("checksum", extensionsChecksum);
        actions.add(extensionsMessage);
        JsonObject event3 = new JsonObject();
        event3.addProperty("action", "cmd_vm_list");
        actions.add(event3);
        JsonObject event4 = new JsonObject();
        event4.addProperty("action", "sys_info");
        actions.add(event4);
        JsonObject event5 = new JsonObject();
        event5.addProperty("action", "cmd_sys_features");
        actions.add(event5);
        JsonObject event6 = new JsonObject();
        event6.addProperty("action", "cmd_pbxware_config");
        actions.add(event6);
        JsonObject event7 = new JsonObject();
        event7.addProperty("action", "cmd_get_dashboard_data");
        actions.add(event7);
        JsonObject event8 = new JsonObject();
        event8.addProperty("action", "cmd_get_enhanced_services");
        actions.add(event8);
        JsonObject event9 = new JsonObject();
        event9.addProperty("action", "cmd_calls");
        actions.add(event9);
        JsonObject event10 = new JsonObject();
        event10.addProperty("action", "cmd_get_sms_permissions");
        actions.add(event10);
        JsonObject event11 = new JsonObject();
        event11.addProperty("action", "cmd_get_mobile_phones");
        actions.add(event11);
        JsonObject event12 = new JsonObject();
        event12.addProperty("action", "cmd_get_call_history");
        // The call history is fetched from the profile's stored sync timestamp, with at most 200
        // entries.
        event12.addProperty("last_fetch", App.getInstance().profile.getRecentsSyncTimestamp());
        event12.addProperty("limit", 200);
        actions.add(event12);
        request.getBody().add("actions", actions);
        Logger.debug(TAG, "body: " + request);
        createRequest(request).execute(new PwCommand.ResponseListener<PwInitResult>() {
            @Override
            public void onError(Throwable e) {
                Logger.warn(TAG, "handleInit: ACTION_INIT call.enqueue onError " + e);
                setConnectionState(0);
                reconnectOnError(new Exception(e.getMessage()));

            }

            @Override
            public void onResult(PwInitResult result) {
                Logger.info(TAG, "handleInit:ACTION_INIT onCompleted: " + result);
                setConnectionState(6);
                listener.onMessages(result.getResponses());
            }
        });
    }

    /**
     * Returns true only for a message whose "type" is "event" and whose event name is registered;
     * that message is deserialized into the registered class and given to messageSink.
     */
    private boolean handlePwEvent(JsonObject response) {
        Logger.debug(TAG, "handlePwEvent " + response);
        if (response.has("type")) {
            if (response.get("type").getAsString().equals("event")) {
                String event = response.get("event").getAsString();
                if (eventClasses.containsKey(event)) {
                    Object pwResponse = serializer.fromJson(response, eventClasses.get(event));
                    messageSink.onMessage(pwResponse);
                    return true;
                } else {
                    Logger.debug(TAG, "no eventListener registered for " + event);
                }
            }
        }
        return false;
    }

    private void dispatchMessage(JsonObject event) {
        if (!handlePwEvent(event)) {
            // pass to the fallback dispatcher
            fallbackDispatcher.dispatch(event);
        }
    }

    /**
     * Stops when the queue is empty or dispatch is paused, so take() finds an item waiting. An
     * interrupt from clearPending's cancel(true) ends the loop.
     */
    private void drainQueue() {
        while (sendQueue != null && !sendQueue.isEmpty() && !isDispatchPaused()) {
            try {
                JsonObject msg = sendQueue.take();
                if (msg != null)
                    dispatchMessage(msg);
                else
                    break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * A message that is already being dispatched still finishes, and later ones wait for resume().
     */
    public void suspend() {
        ChatSyncManager.getInstance().setFetching(false);
        dispatchPaused.set(true);
    }

    /**
     * The check and the set of state 3 happen under one lock, so calls made at the same time send
     * only one auth request.
     */
    public void login() {
        Logger.debug(TAG, "login");

        synchronized (this) {
            if (isAtLeastState(3)) {
                Logger.warn(TAG, "login: authenticated or waiting for auth response. State: " + connectionState);
                return;
            }
            setConnectionState(3);
        }
        // Registered before the request goes out so that a features event arriving after auth gets
        // deserialized.
        registerEventClass("chat_event_features", FeaturesEvent.class);
        ApiRequest request = new ApiRequest("auth");
        CredentialVault credentialVault = CredentialVault.INSTANCE;
        String username = credentialVault.getEmail();
        String password = credentialVault.getPassword();

        request.getBody().addProperty("email", username);
        request.getBody().addProperty("password", password);
        request.getBody().addProperty("client_type", "glocom_android");
        request.getBody().addProperty("client_name", AppUtils.getAppVersionName());
        request.getBody().addProperty("client_build_number", 290);
        request.getBody().addProperty("internal_version", "7");
        request.getBody().addProperty("chat_protocol_version", 1);
        request.getBody().addProperty("edition", 8);

        JsonObject events = new JsonObject();
        JsonArray eventsToSend = new JsonArray();
        eventsToSend.add("event_conf_talking");
        eventsToSend.add("extension_hint");
        events.add("list", eventsToSend);
        events.addProperty("allow", 0x0);

        request.getBody().add("events", events);

        createTypedRequest(request, LoginResponse.class).execute(new PwCommand.ResponseListener<LoginResponse>() {
            @Override
            public void onError(Throwable e) {
                Logger.warn(TAG, "login: ACTION_AUTH call.enqueue onError " + e);
                setConnectionState(0);
                reconnectOnError(new Exception(e.getMessage()));
            }

            @Override
            public void onResult(LoginResponse result) {
                Logger.debug(TAG, "ACTION_AUTH call.enqueue onCompleted: " + result);
                if (result.isSuccess()) {
                    App.getInstance().settingsManager.onLoggedIn();
                    setConnectionState(4);
                    // Cache profile
                    long regTimestamp = App.getInstance().profile.getDisplayMessageTimestamp();
                    if (regTimestamp == 0)
                        regTimestamp = System.currentTimeMillis();

                    App.getInstance().profile
                            .setUserId(result.getChatUserId())
                            .setExtension(result.getExtension())
                            .setTenantCode(result.getTenantCode())
                            .setPbxVersion(result.getPbxwareVersion())
                            .setProtocolVersion(String.valueOf(result.getProtocolVersion()))
                            .setSecret(result.getSecret())
                            .setDisplayMessageText(result.getDisplayMessageText())
                            .setDisplayMessageCode(result.getDisplayMessageCode())
                            .setDisplayMessageTimestamp(regTimestamp)

                            .save();
                    if (App.getInstance().pwService != null)
                        App.getInstance().pwService.retryRegisterIfNeeded("onLoginResponse");
                    EventBus.getDefault().post(new PwEvents.LoginSuccessful());
                    initSession();
                } else {
                    // A rejected login drops the state to 0 but does not schedule a reconnect; the
                    // codes checked below each add their own handling.
                    setConnectionState(0);
                    App.getInstance().settingsManager.onConnectionStatus(false, 0, result.getErrorMessage());
                    if (result.getErrorCode() == 102) {
                        if (App.getInstance().pwService != null)
                            App.getInstance().pwService.stopAll();

                    }
                    if (result.getErrorCode() == 110) {
                        App.getInstance().settingsManager.onConnectionStatus(false, result.getErrorCode(), result.getErrorMessage());
                    }
                    if (result.getErrorCode() == 103) {
                        App.getInstance().settingsManager.onConnecting();
                    }
                }

                // The login response is posted to the EventBus both on success and on failure.
                EventBus.getDefault().post(result);
            }
        });
    }

    public PwInitCommand createRequest(ApiRequest request) {
        return new PwInitCommand(requestPipe, fallbackDispatcher, request, callbackHandler);
    }

    public PwCommand createTypedRequest(ApiRequest request, Class type) {
        return new PwCommand(requestPipe, fallbackDispatcher, request, type, callbackHandler);
    }

    /**
     * Relies on the state values rising through the handshake; for example, state 4 counts as at
     * least 3, so login() returns early.
     */
    public boolean isAtLeastState(int state) {
        return connectionState >= state;
    }

    /**
     * Does nothing after a manual disconnect. If no network is available when it runs, no retry is
     * scheduled here.
     */
    public void reconnectOnError(Exception exception) {
        if (!manualDisconnect) {
            Logger.debug(TAG, "reconnectOnException: " + exception.getMessage());
            exception.printStackTrace();
            App.getInstance().settingsManager.onConnectionStatus(false, 0, exception.getMessage());
            if (App.getInstance().isNetworkAvailable())
                reconnectHandler.postDelayed(reconnectRunnable, 3000);
        }

    }

    public void registerEventClass(String eventName, Class eventClass) {
        eventClasses.put(eventName, eventClass);
    }

    /**
     * Synchronized with startDispatch; it empties the queue, unpauses dispatch and interrupts a
     * drainer that is running.
     */
    public synchronized void clearPending() {
        sendQueue.clear();
        dispatchPaused.set(false);
        if (workerFuture != null)
            workerFuture.cancel(true);
    }

    public void resume() {
        dispatchPaused.set(false);
        startDispatch();
    }

    /**
     * The queue is unbounded, so add() returns true, and the drainer is started if none is
     * running.
     */
    public boolean enqueue(JsonObject event) throws IllegalStateException {
        boolean ret = sendQueue.add(event);
        startDispatch();
        return ret;
    }

    public void disableReconnect() {
        manualDisconnect = true;
    }

    public synchronized boolean isDispatchPaused() {
        return dispatchPaused.get();
    }

    /**
     * Only runs from state 0; the state check, the change to 1 and the reset of manualDisconnect
     * happen under one lock, so one connect attempt runs at a time.
     */
    public void connect() {
        Logger.debug(TAG, "Calling connect");

        synchronized (this) {
            if (connectionState != 0) {
                Logger.debug(TAG, "connect: connecting or is connected.  State: " + connectionState);
                return;
            }
            setConnectionState(1);
            manualDisconnect = false;
        }
        App.getInstance().settingsManager.onConnecting();
        executor.execute(new Runnable() { // connect and listen in one thread
            @Override
            public void run() {
                try {
                    connectSocket();
                    setConnectionState(2);
                    // The listener callbacks and reconnect scheduling are posted to
                    // callbackHandler, not run on the socket thread.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnected();
                        }
                    });
                } catch (Exception e) {
                    setConnectionState(0);
                    Logger.debug(TAG, "connectAndInit: Could not connect");
                    e.printStackTrace();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                            reconnectOnError(e);
                        }
                    });
                    return;
                }

                try {
                    readLoop();
                } catch (Exception e) {
                    Logger.debug(TAG, "Socket disconnected");
                    // The socket may still be open when the loop ended by a parse-free exit such
                    // as a manual-disconnect check, so it is closed here before the state resets.
                    if (socket != null && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                        }
                    }
                    e.printStackTrace();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Resets the state before reconnectOnError, because the connect() that
                            // gets scheduled returns early unless the state is 0.
                            setConnectionState(0);
                            listener.onDisconnected(manualDisconnect, e);
                            reconnectOnError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * The close runs on the executor, and the callback runs on callbackHandler once the state is 0
     * and any pending reconnect has been removed.
     */
    public void disconnect(final StopCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                if (reconnectHandler != null)
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                setConnectionState(0);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStopped();
                    }
                });
            }
        });
    }

    public boolean isSocketOpen() {
        if (socket == null || !socket.isConnected() || socket.isClosed())
            return false;
        return true;
    }

    /**
     * Calls connect(), which does nothing unless the state is 0 when it runs.
     */
    private class ReconnectRunnable implements Runnable {
        @Override
        public void run() {
            Logger.debug(TAG, "ReconnectRunnable running...");
            connect();
        }
    }

    /**
     * Thrown whenever readLoop finishes, whether the stream ended, reading failed or a manual
     * disconnect was asked for.
     */
    public class DisconnectedException extends Exception {
        public DisconnectedException(String message) {
            super(message);
        }
    }

    /**
     * onConnected, onError and onDisconnected are posted to callbackHandler from the connect
     * thread; onMessages receives the responses to the init request.
     */
    public static interface ConnectionListener {
        void onConnected();

        void onMessages(List<JsonObject> response);

        void onError(Throwable e);

        void onDisconnected(boolean manual, Throwable exception);
    }

    public static interface StopCallback {
        void onStopped();
    }

    public static interface MessageSink {
        void onMessage(Object message);
    }
}
