/*
 * Hosts the login fragment and owns the PwConnection held in the public passwordDialog field,
 * which is assigned from outside this class. onStop disconnects that connection and schedules a
 * check five seconds later that finishes the activity if the app has not returned to the
 * foreground. onDestroy disconnects it again if its socket is still open, then drops the
 * reference.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.snetconnect.mobile6.R;

import app.login.LoginFragment;

import app.util.AppLogger;

public class LoginActivity extends AppCompatActivity
{
	public static final String TAG = LoginActivity.class.getSimpleName();
	public PwConnection passwordDialog;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	private ForegroundHandler foregroundHandler = new ForegroundHandler();

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		getSupportFragmentManager().beginTransaction()
		    .replace(R.id.activity_login_content, new LoginFragment())
		    .commit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (passwordDialog != null && passwordDialog.isSocketOpen())
		{
			passwordDialog.disconnect(new PwConnection.StopCallback()
			{

				@Override
				public void onStopped()
				{

				}
			});
		}
		passwordDialog = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// finish later if the app has not come back to the foreground
		Message msg = foregroundHandler.obtainMessage(0);
		// The message is not removed in onStart, so it still fires after a return, but it only
		// finishes the activity if App.inForeground is false at that moment.
		foregroundHandler.sendMessageDelayed(msg, 5000L);

		if (passwordDialog != null)
		{
			passwordDialog.disconnect(new PwConnection.StopCallback()
			{

				@Override
				public void onStopped()
				{

				}
			});
		}
	}

	private class ForegroundHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!App.inForeground)
			{
				AppLogger.debug(TAG, "handleMessage: app not it foreground so finish");
				finish();
			}
		}
	}
}
