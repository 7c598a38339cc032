/*
 * Supplies a view pager with a caller-supplied list of fragments and a tab title for each page.
 * The page count and the fragment for each position come straight from that list, while titles
 * come from string resources looked up through the stored context.
 */
package app.contacts;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.snetconnect.mobile6.R;

import java.util.List;

public class DirectoryPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;
    private Context context;

    public DirectoryPagerAdapter(Context context, FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public String getPageTitle(int position) {
        // Titles are fixed by position rather than taken from the fragments, so the list order
        // must match directory, contacts, favorites; any other position gets an empty title.
        switch (position) {
            case 0:
                return context.getString(R.string.directory);
            case 1:
                return context.getString(R.string.contacts);
            case 2:
                return context.getString(R.string.favorites);
            default:
                return "";
        }
    }
}
