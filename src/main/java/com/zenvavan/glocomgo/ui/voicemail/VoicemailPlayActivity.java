package com.zenvavan.glocomgo.ui.voicemail;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.voicemail.VoicemailPagerAdapter2;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the voicemails whose ids VoicemailAdapter passes in EXTRA_VOICEMAIL_IDS, one
 * VoicemailPlayFragment each, opening at EXTRA_CURRENT_POSITION.
 */
public class VoicemailPlayActivity extends AppCompatActivity {

    public static final String EXTRA_VOICEMAIL_IDS = "EXTRA_VOICEMAIL_IDS";
    public static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Long> ids = (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_VOICEMAIL_IDS);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        List<VoicemailPlayFragment> fragments = new ArrayList<>();
        for (Long id : ids) {
            fragments.add(VoicemailPlayFragment.newInstance(id));
        }

        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        setContentView(pager);
        pager.setAdapter(new VoicemailPagerAdapter2(getSupportFragmentManager(), fragments));
        int position = getIntent().getIntExtra(EXTRA_CURRENT_POSITION, 0);
        if (position >= 0 && position < fragments.size()) {
            pager.setCurrentItem(position, false);
        }
    }
}
