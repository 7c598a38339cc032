/*
 * Pages over a caller-supplied list of VoicemailPlayFragment instances: the page count is the list
 * size, and each position returns the fragment already held at that index.
 */
package app.voicemail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvavan.glocomgo.ui.voicemail.VoicemailPlayFragment;

import java.util.List;

public class VoicemailPagerAdapter2 extends FragmentStatePagerAdapter {

    List<VoicemailPlayFragment> fragments;

    public VoicemailPagerAdapter2(FragmentManager fm, List<VoicemailPlayFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
