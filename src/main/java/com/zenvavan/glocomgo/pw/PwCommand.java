/*
 * Runs one request and response exchange over a request pipe and a response pipe. execute
 * registers the command as an observer on the response pipe and sends the request as JSON. After
 * the write succeeds it starts a timeout keyed by the action id. onResponse and onTimeout race to
 * finish the command: the first one to arrive sets done, deregisters the observer and posts either
 * the deserialized result or an error to the listener through the handler. The done and timedOut
 * flags are shared by these callbacks and by subclasses, and they make a late response or timeout
 * a no-op.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import app.call.ApiRequest;
import api.PwResponseObserver;
import api.ResponsePipe;
import app.util.Logger;

import com.zenvavan.glocomgo.App;

import com.google.gson.JsonObject;

public class PwCommand<T> implements PwResponseObserver {

    public static final String LOG_TAG = "c";

    /**
     * Holds the response deserialized into resultClass once a matching response arrives.
     */
    protected Object result;
    private ApiRequest request;

    /**
     * Set once the exchange has finished, whether by a matching response or by a timeout.
     */
    protected boolean done;
    /**
     * Set only by onTimeout, so responses that arrive after it are dropped.
     */
    protected boolean timedOut;

    protected Class resultClass;

    protected ResponsePipe responsePipe;
    private PwRequestPipe requestPipe;
    protected Handler handler;

    protected ResponseListener listener;
    /**
     * Zero, the default, means the pipe's standard timeout is used instead of a custom one.
     */
    private long timeout;

    /**
     * In the code shown, both callbacks are always invoked through the handler, never directly on
     * the pipe's thread.
     */
    public interface ResponseListener<T> {
        void onResult(T result);
        void onError(Throwable t);
    }

    public PwCommand(PwRequestPipe requestPipe, ResponsePipe responsePipe, ApiRequest request, Class resultClass, Handler handler) {
        this.requestPipe = requestPipe;
        this.responsePipe = responsePipe;
        this.request = request;
        this.handler = handler;
        this.resultClass = resultClass;
    }

    @Override
    public void onResponse(JsonObject response) {

        if (timedOut) {
            return;
        }

        // Only messages of type "response" can complete the command; all other messages fall
        // through.
        if (response.has("type") && response.get("type").getAsString().equals("response")) {
            String action = response.get("action").getAsString();
            String actionid = "";
            // When a response has the right action but no actionid, the request's id is cleared,
            // so both sides compare as "" and the response still matches. For example, a request
            // with action "x" and id "7" is completed by the reply
            // {"type":"response","action":"x"}.
            if (response.has("actionid")) {
                actionid = response.get("actionid").getAsString();
            } else if (action.equals(request.getAction())) {
                // no actionid in the response, use an empty one
                request.setActionId("");
            }

            if (action.equals(request.getAction()) && actionid.equals(request.getActionId())) {

                // The timeout is cancelled first so onTimeout cannot fire for a request that is
                // already answered.
                responsePipe.cancelTimeout(request.getActionId());

                // The whole response object, not only a sub-field, is mapped onto resultClass.
                result = App.getInstance().gson.fromJson(response, resultClass);
                done = true;
                responsePipe.removeListener(this);
            }
        }

        if (done && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }

    @Override
    public void onTimeout(Object id) {
        /*
         * Do nothing if
         * * response already arrived
         * * id is not a String
         * * request or its actionId is null
         * * onTimeout is not for this request
         * */
        if (done
            || id == null || !(id instanceof String)
            || request == null || request.getActionId() == null
            || !request.getActionId().equals(id)) {
            return;
        }

        // The checks above guarantee id is a non-null String equal to this request's action id.
        final String actionId = (String) id;

        // Deregistering stops any further responses from reaching this command, and timedOut
        // rejects any that are already in flight.
        responsePipe.removeListener(this);
        timedOut = true;
        done = true; // mark for internal use

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new Throwable("onPwTimeoutResponse " + actionId));
                }
            });
        }

    }

    /**
     * If there is no request pipe, the method returns without sending anything and the listener is
     * never called.
     */
    public void execute(final ResponseListener listener) {
        if (requestPipe == null) return;

        this.listener = listener;

        try {
            // The command registers before sending, so a fast reply cannot arrive before anyone is
            // listening for it.
            responsePipe.addListener(this);

            requestPipe.send(request.toJson().toString(), new PwRequestPipe.WriteCallback() {
                @Override
                public void onWritten() {
                    Logger.debug(LOG_TAG, "PwRequestPipe.PwRequestListener onDone");
                    // A timeout is started only for a non-empty action id with a handler;
                    // "chat_action_sync" requests never get one.
                    if (request.getActionId() != null && !request.getActionId().isEmpty() && handler != null) {
                        if (!request.getAction().equals("chat_action_sync")) {
                            if (responsePipe != null) {
                                if (timeout > 0) {
                                    responsePipe.startCustomTimeout(request.getActionId(), timeout);
                                } else {
                                    responsePipe.startTimeout(request.getActionId());
                                }
                            }
                        }
                    }
                }
                @Override
                public void onError(final Throwable t) {
                    // When the write fails, the command stops observing responses and reports the
                    // write error.
                    responsePipe.removeListener(PwCommand.this);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PwCommand.this.listener.onError(t);
                            }
                        });
                    }
                }
            });

        } catch (final Exception e) {
            // This catches exceptions from registering, serializing or sending.
            e.printStackTrace();
            Logger.debug(LOG_TAG, "PwCommand requestPipe: " + requestPipe);
            Logger.debug(LOG_TAG, "PwCommand responsePipe: " + responsePipe);

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PwCommand.this.listener.onError(e);
                        // Deregistration happens inside the posted task, so it is skipped when
                        // there is no listener.
                        responsePipe.removeListener(PwCommand.this);
                    }
                });
            }
        }

    }

    /**
     * Takes effect only if it is set before the write callback runs; any value of zero or less
     * selects the default timeout.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
