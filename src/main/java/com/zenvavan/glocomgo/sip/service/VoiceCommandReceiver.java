/*
 * Broadcast receiver that only logs the extras of each intent it receives under its own tag and
 * does nothing else.
 */
package com.zenvavan.glocomgo.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

public class VoiceCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log("VoiceCommandReceiver", "onReceive " + intent.getExtras());
    }
}
