/*
 * Shows the password reset layout and logs its lifecycle callbacks and launch extras through
 * Logger. It contains no other logic.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.snetconnect.mobile6.R;

import app.util.Logger;

public class PasswordResetActivity extends FragmentActivity {

    /**
     * Log tag shared by every lifecycle message in this class.
     */
    private static String TAG = "PasswordResetActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate called");
        setContentView(R.layout.activity_password_reset);
        // Logs the Bundle's string form. When the intent carries no extras, concatenation prints
        // "null".
        Logger.d(TAG, "extras: " + getIntent().getExtras());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause called");
    }

    /**
     * Saving and restoring state only call the superclass, so only framework-managed view state
     * survives recreation.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume called");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop called");
    }
}
