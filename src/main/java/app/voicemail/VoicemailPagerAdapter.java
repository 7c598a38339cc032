/*
 * Pages through a fixed list of voicemail fragments supplied by the caller, titling position 0 as
 * new and every other position as archive.
 */
package app.voicemail;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.snetconnect.mobile6.R;

import java.util.List;

public class VoicemailPagerAdapter extends FragmentPagerAdapter {

    List<VoicemailFragment> fragments;
    Context context;
    public VoicemailPagerAdapter(Context context, FragmentManager fm, List<VoicemailFragment> list) {
        super(fm);
        fragments = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's existing instance instead of creating one, so the order of the list
        // decides which folder each page shows.
        return fragments.get(position);
    }

    @Override
    public String getPageTitle(int position) {
        return position == 0 ? context.getString(R.string.label_new) : context.getString(R.string.label_archive);
    }
}
