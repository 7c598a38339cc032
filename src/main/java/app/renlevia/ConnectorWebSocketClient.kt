/*
 * Keeps one signed-in WebSocket connection open over OkHttp, reopens it after a close or a
 * failure, and sorts each incoming message into either a reply to a request or an event.
 * connectWithCredentials stores the credentials and the socket request and then opens the socket.
 * onOpen sends a nonce request, the nonce reply triggers a login, and a successful result marks
 * the client CONNECTED and sends the queued requests. Requests made before that point wait in
 * queuedRequests, and replies reach their caller through pendingRequests, keyed by actionId.
 * Events are published on shared flows, and some of them start a meeting lookup that ends in a
 * notification.
 */
package app.renlevia

import android.content.Context

import api.request.ApiRequest
import api.request.GetMeetingRequest
import api.request.NonceRequest

import app.auth.Action
import app.auth.ActionParser
import app.auth.ActionResult
import app.auth.NonceAction

import app.chat.Extension

import app.meeting.model.ConnectorResponse

import app.model.ChatEntity
import app.model.EventParser
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.model.PayloadEntity
import app.model.ReceiptEntity

import app.notification.NotificationHelper

import app.util.IpAddressValidator
import app.util.Logger

import com.google.gson.reflect.TypeToken

import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The listener callbacks run on OkHttp's threads and the lookups run on IO coroutines, so shared
 * state lives in an atomic integer and in concurrent collections.
 */
class ConnectorWebSocketClient(
    private val regexUtils: IpAddressValidator,
    private val commonNotificationsManager: NotificationHelper,
    extensionsMap: ConcurrentHashMap<String, Extension>,
    applicationContext: Context,
) {
    private var socket: WebSocket? = null
    private var userEmail: String? = null
    private var userPassword: String? = null
    private var socketRequest: Request? = null
    private var coroutineScope: CoroutineScope? = null
    private val httpClient: OkHttpClient = OkHttpClient.Builder().build()
    private val gson = GsonBuilder().create()
    private val messageParser = ActionParser()
    private val eventParser = EventParser()
    /**
     * Holds a ConnectionState ordinal, not the enum itself, so every check compares against
     * .ordinal. It starts at CLOSED, which lets the first openSocket call go through.
     */
    private val connectionState = AtomicInteger(ConnectionState.CLOSED.ordinal)

    private val mainEvents = MutableSharedFlow<MediaEntity>()
    private val notificationEvents = MutableSharedFlow<ChatEntity>()
    private val roomEvents = MutableSharedFlow<MeetingDeletedEvent>()
    private val fileEvents = MutableSharedFlow<MessageEntity>()
    private val screenEvents = MutableSharedFlow<ReceiptEntity>()

    /**
     * Maps an actionId to the handler waiting for that reply. A reply whose actionId has no entry
     * here is dropped in handleAction.
     */
    val pendingRequests = ConcurrentHashMap<String, ResponseHandler>()
    /**
     * Requests written here before the client is CONNECTED are sent later by flushQueuedRequests.
     * sendEventNotification's handler also removes its request from this queue.
     */
    val queuedRequests = ConcurrentLinkedQueue<ApiRequest>()

    val mainEventsFlow: SharedFlow<MediaEntity> = mainEvents.asSharedFlow()
    val fileEventsFlow: SharedFlow<MessageEntity> = fileEvents.asSharedFlow()
    val roomEventsFlow: SharedFlow<MeetingDeletedEvent> = roomEvents.asSharedFlow()
    val notificationEventsFlow: SharedFlow<ChatEntity> = notificationEvents.asSharedFlow()
    val screenEventsFlow: SharedFlow<ReceiptEntity> = screenEvents.asSharedFlow()

    private val stateListeners = ConcurrentHashMap<Int, StateListener>()

    interface StateListener {
        fun onConnectionStateChanged(state: ConnectionState)
    }

    interface ResponseHandler {
        fun handleResponse(responseJson: JsonElement, gson: Gson)
    }

    companion object {
        const val TAG = "ConnectorWebSocketClient"
    }

    enum class ConnectionState {
        OPEN, AUTHENTICATING, CONNECTED, CLOSING, CLOSED,
    }

    fun connectWithCredentials(userEmail: String, userPassword: String, serverAddress: String) {
        this.userEmail = userEmail
        this.userPassword = userPassword
        // Both branches build the same wss URL with the /ignoows path.
        socketRequest = if (regexUtils.isIpv4(serverAddress)) {
            Request.Builder().url("wss://$serverAddress/ignoows").build()
        } else {
            Request.Builder().url("wss://$serverAddress/ignoows").build()
        }
        // Cancels the scope of an earlier connection so its lookups stop before a new IO scope
        // replaces it.
        coroutineScope?.let { scope -> if (scope.isActive) scope.cancel() }
        coroutineScope = CoroutineScope(Dispatchers.IO)
        openSocket()
    }

    fun addStateListener(socketConnectionStateChangedListener: StateListener) {
        // Listeners are keyed by hashCode, so adding the same listener twice keeps one entry, and
        // removal looks it up by that same key.
        stateListeners[socketConnectionStateChangedListener.hashCode()] = socketConnectionStateChangedListener
    }

    fun removeStateListener(socketConnectionStateChangedListener: StateListener) {
        stateListeners.remove(socketConnectionStateChangedListener.hashCode())
    }

    private fun notifyStateChanged(state: ConnectionState) {
        stateListeners.forEach { it.value.onConnectionStateChanged(state) }
    }

    fun disconnect() {
        // Clearing the request makes the openSocket call in onClosed and onFailure do nothing, so
        // this close is not followed by a reconnect. It must happen before close() for that to
        // hold.
        socketRequest = null
        socket?.close(1000, null)
        coroutineScope?.let { scope -> if (scope.isActive) scope.cancel() }
    }

    inner class SocketListener : WebSocketListener() {
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Logger.d(TAG, "Web socket closed $code:$reason")
            connectionState.set(ConnectionState.CLOSED.ordinal)
            notifyStateChanged(ConnectionState.CLOSED)
            // The state was just set to CLOSED, so openSocket reconnects at once unless disconnect
            // has cleared socketRequest.
            openSocket()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            Logger.d(TAG, "Web socket closing $code:$reason")
            connectionState.set(ConnectionState.CLOSING.ordinal)
            notifyStateChanged(ConnectionState.CLOSING)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            t.printStackTrace()
            Logger.d(TAG, "Web socket failure $response")
            connectionState.set(ConnectionState.CLOSED.ordinal)
            notifyStateChanged(ConnectionState.CLOSED)
            // An unknown host is not retried
            when (t) {
                is UnknownHostException -> {}
                else -> openSocket()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            processIncomingText(text)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            Logger.d(TAG, "Web socket open $response")
            connectionState.set(ConnectionState.OPEN.ordinal)
            notifyStateChanged(ConnectionState.OPEN)
            // Authentication starts at once on every open, including each automatic reconnect, so
            // queued requests wait until a new login succeeds.
            authenticate(webSocket = webSocket)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            // Binary frames are decoded with the platform default charset and then handled exactly
            // like text frames.
            processIncomingText(text = bytes.string(Charset.defaultCharset()))
        }
    }

    private fun processIncomingText(text: String) {
        Logger.d(TAG, "Got a message from web socket $text")
        // Each message is tried first as an action (a reply or an auth step). Only if that parse
        // returns null is it tried as an event, and a message that is neither is ignored after
        // logging.
        val action = messageParser.parseAction(gson = gson, jsonString = text)
        if (action != null) {
            handleAction(action = action)
        } else {
            val event = eventParser.parseEvent(gson = gson, jsonString = text)
            if (event != null) {
                dispatchEvent(event = event)
            }
        }

    }

    fun sendRequest(request: ApiRequest) {
        // Sends at once only in CONNECTED. In any other state, including AUTHENTICATING, the
        // request is queued and is sent only after a later successful login.
        if (connectionState.get() == ConnectionState.CONNECTED.ordinal) {
            val json = gson.toJson(request)
            sendText(json)
        } else {
            queuedRequests.add(request)
        }
    }

    private suspend fun sendEventNotification(event: PayloadEntity) {
        val request = GetMeetingRequest(event.id)
        // Waits up to 30_000 ms, which is 30 seconds, for the reply. On timeout the coroutine is
        // cancelled, invokeOnCancellation removes the handler, the result is null, and no
        // notification is shown.
        val response = withTimeoutOrNull(30_000L) {
            suspendCancellableCoroutine<ConnectorResponse?> { continuation ->
                Logger.d(
                    TAG,
                    "Enqueuing request $request"
                )
                continuation.invokeOnCancellation {
                    Logger.d(TAG, "Request with ${request.actionId} cancelled")
                    pendingRequests.remove(request.actionId)
                }
                val handler = object : ResponseHandler {
                    override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                        try {
                            Logger.d(
                                TAG,
                                "Received json response for ${request.actionId} : $responseJson"
                            )
                            val resp = gson.fromJson<ConnectorResponse>(
                                responseJson,
                                object : TypeToken<ConnectorResponse>() {}.type
                            )
                            // The isActive check keeps a reply that arrives after the timeout has
                            // cancelled the wait from resuming a finished continuation.
                            if (continuation.isActive) {
                                Logger.d(
                                    TAG,
                                    "Coroutine for request with action id : ${request.actionId} is active. Resuming.."
                                )
                                continuation.resume(resp)
                            }
                        } catch (e: JsonSyntaxException) {
                            Logger.e(
                                TAG,
                                "Unable to convert json response for request with action id : ${request.actionId}"
                            )
                            if (continuation.isActive) {
                                // The exception escapes withTimeoutOrNull and ends the coroutine
                                // that dispatchEvent launched, so no notification is shown.
                                continuation.resumeWithException(e)
                            }
                        } finally {
                            Logger.d(
                                TAG,
                                "Finally removing action with ${request.actionId} from enqueued map"
                            )
                            // This cleanup runs whether parsing succeeded or failed. After it, a
                            // later reconnect no longer resends the request, because
                            // flushQueuedRequests finds no handler for it.
                            queuedRequests.remove(request)
                            pendingRequests.remove(request.actionId)
                        }
                    }
                }
                // The handler is registered before the request is sent, so a fast reply still
                // finds its entry.
                pendingRequests[request.actionId] = handler
                sendRequest(request)
            }
        }
        response?.let {
            val notification = MeetingNotification(
                it.meetingId,
                it.name,
                it.number,
                it.hostExtension,
                it.utcDateTime,
            )
            commonNotificationsManager.showMeetingInvitation(notification)
        }
    }

    private fun handleAction(action: Action) {
        when (action) {
            is NonceAction -> {
                // The stored credentials must already be set by connectWithCredentials; if either
                // is null, the !! throws on the listener thread.
                val loginRequest = action.buildLoginRequest(
                    email = userEmail!!,
                    password = userPassword!!,
                    gson = gson
                )
                // The login request carries the user's credentials, so its content is not logged
                Logger.d(TAG, "Sending login request to web socket")
                sendText(loginRequest, logMessage = false)
            }

            is ActionResult -> {
                // Only a success value of 1 counts as a login. For example, 0 calls disconnect,
                // which clears socketRequest and closes the socket with no retry.
                when (action.success) {
                    1 -> {
                        Logger.d(TAG, "Connected")
                        connectionState.set(ConnectionState.CONNECTED.ordinal)
                        notifyStateChanged(ConnectionState.CONNECTED)
                        flushQueuedRequests()
                    }

                    else -> {
                        disconnect()
                    }
                }
            }

            else -> {
                // Any other action is treated as a reply. Its payload is forced non-null and
                // handed to the handler registered under its actionId.
                pendingRequests[action.actionId]?.handleResponse(
                    responseJson = action.payload!!,
                    gson = gson,
                )
            }
        }
    }

    private fun dispatchEvent(event: PayloadEntity) {
        when (event) {
            is MediaEntity -> {
                // runBlocking parks the OkHttp reader thread until emit returns. A shared flow
                // made with default settings has no buffer, so emit waits until every current
                // collector takes the event, while with no collectors it returns at once.
                runBlocking { mainEvents.emit(event) }
                // The lookup runs in the connection's IO scope, so it is skipped if no scope
                // exists and is cancelled by disconnect or reconnect.
                coroutineScope?.launch {
                    sendEventNotification(event)
                }
            }

            is ChatEntity -> {
                runBlocking { notificationEvents.emit(event) }
                // Chat events and meeting-deleted events both pass their id to
                // cancelSmsNotificationAsync after they are published.
                commonNotificationsManager.cancelSmsNotificationAsync(event.id)
            }

            is MeetingDeletedEvent -> {
                runBlocking { roomEvents.emit(event) }
                commonNotificationsManager.cancelSmsNotificationAsync(event.id)
            }

            is MessageEntity -> {
                runBlocking { fileEvents.emit(event) }
            }

            is ReceiptEntity -> {
                runBlocking { screenEvents.emit(event) }
                // Receipt events also trigger the meeting lookup, using the receipt's id as the
                // meeting id in GetMeetingRequest.
                coroutineScope?.launch {
                    sendEventNotification(event)
                }
            }
        }
    }

    private fun authenticate(webSocket: WebSocket) {
        Logger.d(TAG, "Authenticating...")
        connectionState.set(ConnectionState.AUTHENTICATING.ordinal)
        notifyStateChanged(state = ConnectionState.AUTHENTICATING)
        val nonceRequest = NonceRequest()
        // The nonce request goes straight to the socket that just opened, bypassing sendRequest.
        // Sending it there would only queue it, because the state is now AUTHENTICATING.
        webSocket.send(gson.toJson(nonceRequest).toString())
    }

    // Opens a new socket only while a request is set and the previous one is closed or closing
    private fun openSocket() {
        socketRequest?.let {
            // Requiring a closed or closing state keeps a second socket from opening while one is
            // open, authenticating or connected.
            if (connectionState.get() == ConnectionState.CLOSED.ordinal || connectionState.get() == ConnectionState.CLOSING.ordinal) {
                socket = httpClient.newWebSocket(it, SocketListener())
            }
        }
    }

    // Queued requests stay in the queue until their response has been handled; one whose caller
    // gave up (its handler is gone) is dropped instead of sent again
    private fun flushQueuedRequests() {
        // ConcurrentLinkedQueue allows removal during forEach without error, and the iteration
        // then continues over the remaining items.
        queuedRequests.forEach {
            if (pendingRequests.containsKey(it.actionId)) {
                sendText(
                    gson.toJson(it)
                )
            } else {
                queuedRequests.remove(it)
            }
        }
    }

    private fun sendText(text: String, logMessage: Boolean = true) {
        // send returns false when the socket cannot take the message, and null is logged when no
        // socket exists yet. With logMessage set to false, the text is replaced by <hidden> in the
        // log.
        Logger.d(TAG, "Writing message success ${socket?.send(text)}. Message: ${if (logMessage) text else "<hidden>"}")
    }
}
