/*
 * Opens the back camera to scan a QR code and hands the first decoded text back to the caller as
 * the "RESULT" extra with RESULT_OK. The camera runs only between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.snetconnect.mobile6.R;

import app.util.AppLogger;

public class QrCodeReaderActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener
{
	public static final String TAG = QrCodeReaderActivity.class.getSimpleName();

	private QRCodeReaderView decoderView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qr_code_reader);

		Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		decoderView = findViewById(R.id.qr_decoder_view);
		decoderView.setOnQRCodeReadListener(this);
		decoderView.setQRDecodingEnabled(true);
		// Triggers autofocus every 2000 ms while the camera is running.
		decoderView.setAutofocusInterval(2000L);
		decoderView.setBackCamera();

		// Set up front so leaving through Up or back reports cancellation to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		decoderView.stopCamera();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		decoderView.startCamera();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void returnResult(String text)
	{
		Intent intent = new Intent();
		intent.putExtra("RESULT", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Callback method triggered when QR has been successfully decoded.
	 */
	@Override
	public void onQRCodeRead(String text, PointF[] points)
	{
		AppLogger.debug(TAG, "onQRCodeRead: " + text);
		// The first decoded text ends the activity with that text as its result.
		returnResult(text);
	}
}
