package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import app.call.ApiRequest;
import api.PwInitResult;
import api.ResponsePipe;
import util.Logger;

import com.zenvavan.glocomgo.App;

import vh.o_2;

import java.util.ArrayList;
import java.util.List;

public class PwInitCommand extends PwCommand {

    private static final String LOG_TAG = "b";

    private List<o_2> collected = new ArrayList<>();

    private boolean collecting;

    public PwInitCommand(PwRequestPipe requestPipe, ResponsePipe responsePipe, ApiRequest request, Handler handler) {
        super(requestPipe, responsePipe, request, PwInitResult.class, handler);
    }

    /**
     * Collects every response between the "begin" and "end" init responses into the result.
     */
    @Override
    public void onResponse(o_2 response) {

        Logger.debug(LOG_TAG, "onPwResponse: " + response);

        // A timed-out command ignores any late responses.
        if (timedOut) {
            return;
        }

        // While collecting, every response that is not init is stored. The init "end" response
        // becomes the result, carries the stored list and ends listening.
        if (collecting) {
            if (response.D("action").r().equals("init")) {
                if (response.D("state").r().equals("end")) {
                    collecting = false;

                    PwInitResult r = (PwInitResult) App.getInstance().gson.k(response, resultClass);
                    r.setResponses(collected);
                    result = r;
                    done = true;

                    responsePipe.removeListener(this);
                }
            } else {
                if (collecting) {
                    collected.add(response);
                }
            }

        } else {
            // Collecting starts only on an init "begin" response. Anything before it is ignored.
            if (response.F("type") && response.D("type").r().equals("response")) {
                if (response.D("action").r().equals("init") && response.D("state").r().equals("begin")) {
                    collecting = true;
                }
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
}
