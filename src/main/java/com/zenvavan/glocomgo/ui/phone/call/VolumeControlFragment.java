package com.zenvavan.glocomgo.ui.phone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import org.pjsip.utils.PjSipException;

import app.util.Logger;

public class VolumeControlFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	static String TAG = VolumeControlFragment.class.getSimpleName();

	App app;

	private SeekBar speakerSeekBar;

	private SeekBar micSeekBar;

	/**
	 * Holds the last value from whichever bar moved most recently. It is shared by both bars and
	 * read when a drag ends.
	 */
	public int progress = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		this.app = (App)getContext().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_in_call_volume_control, container, false);
		speakerSeekBar = (SeekBar) view.findViewById(R.id.fragment_in_call_volume_control_speaker);
		micSeekBar = (SeekBar) view.findViewById(R.id.fragment_in_call_volume_control_mic);
		view.findViewById(R.id.fragment_in_call_volume_control_ok).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_in_call_volume_control_ok) {
			getDialog().dismiss();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
		Logger.debug(TAG, "onProgressChanged");
		this.progress = i;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Logger.debug(TAG, "onStopTrackingTouch");
		// Progress 0..100 maps to level 0..2
		float level = ((float) progress / 100f) * 2f;
		Logger.debug(TAG, "level=" + level);
		try {
			if (seekBar.getId() == R.id.fragment_in_call_volume_control_speaker) {
				// The preference is written only after the service accepts the level. A
				// PjSipException leaves the stored level unchanged.
				this.app.pwService.adjustSpeakerLevel(level);
				App.getInstance().prefs.edit().putFloat("SPEAKER_LEVEL", level).apply();
			}
			if (seekBar.getId() == R.id.fragment_in_call_volume_control_mic) {
				this.app.pwService.adjustMicLevel(level);
				App.getInstance().prefs.edit().putFloat("MIC_LEVEL", level).apply();
			}
		} catch (PjSipException e) {
			Logger.error(TAG, "Error adjusting volume: " + e.getMessage());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.debug(TAG, "onViewCreated");
		getDialog().setTitle(R.string.volume_control);
		this.speakerSeekBar.setMax(100);
		this.micSeekBar.setMax(100);
		this.speakerSeekBar.setOnSeekBarChangeListener(this);
		this.micSeekBar.setOnSeekBarChangeListener(this);
		// A stored level of 1.0 (the default) gives progress 50, and 1.5 gives 75. Setting
		// progress here only updates the progress field. Nothing is applied until a drag ends.
		float speakerLevel = app.prefs.getFloat("SPEAKER_LEVEL", 1f);
		float micLevel = app.prefs.getFloat("MIC_LEVEL", 1f);
		this.speakerSeekBar.setProgress((int)((speakerLevel / 2f) * 100));
		this.micSeekBar.setProgress((int)((micLevel / 2f) * 100));
	}
}
