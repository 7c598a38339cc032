package com.zenvavan.glocomgo.ui.voicemail;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.chat.Voicemail;
import app.util.Logger;
import app.voicemail.VoicemailViewModel;

import com.zenvavan.glocomgo.pw.model.PwEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;

/**
 * One voicemail: caller, time and length, and a play/pause button. The audio file is played from
 * files/voicemail/{new|old}/; when it is not there yet it is fetched from the server first
 * (FetchVoicemailFile, answered by VoicemailFile once saved).
 */
public class VoicemailPlayFragment extends Fragment {

    private static final String TAG = "VoicemailPlayFragment";
    private static final String ARG_VOICEMAIL_ID = "ARG_VOICEMAIL_ID";

    private Voicemail voicemail;
    private MediaPlayer player;
    private boolean waitingForFile;
    private TextView nameText;
    private TextView detailsText;
    private ImageButton playButton;

    public static VoicemailPlayFragment newInstance(long voicemailId) {
        VoicemailPlayFragment fragment = new VoicemailPlayFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VOICEMAIL_ID, voicemailId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        nameText = new TextView(requireContext());
        nameText.setTextSize(22);
        nameText.setGravity(Gravity.CENTER);
        detailsText = new TextView(requireContext());
        detailsText.setGravity(Gravity.CENTER);
        playButton = new ImageButton(requireContext());
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(v -> togglePlayback());
        root.addView(nameText);
        root.addView(detailsText);
        root.addView(playButton);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long id = requireArguments().getLong(ARG_VOICEMAIL_ID);
        VoicemailViewModel viewModel = new ViewModelProvider(requireActivity()).get(VoicemailViewModel.class);
        viewModel.getVoicemail(id).observe(getViewLifecycleOwner(), this::bind);
    }

    private void bind(Voicemail voicemail) {
        this.voicemail = voicemail;
        if (voicemail == null) {
            return;
        }
        String name = voicemail.getFromName();
        nameText.setText(name != null && !name.isEmpty() ? name : voicemail.getFromExtension());
        detailsText.setText(voicemail.getFromExtension() + "\n"
                + DateUtils.formatDateTime(requireContext(), voicemail.getTimestamp() * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                + "\n" + voicemail.getDurationText());
    }

    /** Server folder of the voicemail: folder 0 (inbox) is "new", the archive is "old". */
    private String serverFolder() {
        return voicemail.getFolder() == 0 ? "new" : "old";
    }

    private File audioFile() {
        return new File(requireContext().getFilesDir(), "voicemail/" + serverFolder() + "/" + voicemail.getFileName());
    }

    private void togglePlayback() {
        if (voicemail == null) {
            return;
        }
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        if (player != null) {
            player.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            return;
        }
        if (audioFile().exists()) {
            play();
        } else if (!waitingForFile) {
            waitingForFile = true;
            EventBus.getDefault().post(new PwEvents.FetchVoicemailFile(voicemail.getFileName(), serverFolder()));
        }
    }

    private void play() {
        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile().getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            Logger.e(TAG, "play: " + e.getMessage());
            player.release();
            player = null;
            return;
        }
        player.setOnCompletionListener(mp -> playButton.setImageResource(android.R.drawable.ic_media_play));
        player.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailFile event) {
        if (!waitingForFile || voicemail == null || event.getFileName() == null
                || !event.getFileName().equals(voicemail.getFileName())) {
            return;
        }
        waitingForFile = false;
        if (getView() != null && audioFile().exists()) {
            play();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }
}
