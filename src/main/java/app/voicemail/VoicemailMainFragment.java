/*
 * Shows the voicemail screen: a toolbar installed as the activity's action bar and a tab strip
 * over a ViewPager with two VoicemailFragment pages. onCreateView inflates the layout, keeps the
 * tab and pager views and sets up the toolbar. onActivityCreated then syncs the drawer toggle,
 * hands the notification area to a DrawerActivity host and builds the tabs, which needs the views
 * found in onCreateView.
 */
package app.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.drawer.DrawerActivity;
import app.util.AppUtils;

import com.zenvavan.glocomgo.App;
import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

public class VoicemailMainFragment extends Fragment {

    public static final String TAG = VoicemailMainFragment.class.getSimpleName();

    VoicemailPagerAdapter adapter;
    private TabLayout tabLayout;
    public ViewPager viewPager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drawer sync and the notification area apply only when the host is a DrawerActivity; any
        // other host skips them.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).drawerToggle.syncState();
            ((DrawerActivity) getActivity()).setNotificationArea((FrameLayout) getView().findViewById(R.id.notif_wrapper));
        }
        setupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_voicemail_main, container, false);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.activity_voicemail_view_pager);

        // The casts below assume an AppCompatActivity host; the up button is enabled on the action
        // bar taken from this toolbar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.voicemail);
        toolbar.setSubtitle(null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        return view;
    }

    void setupTabs() {
        // Pages are created with 0 and 1 as their first argument, in tab order.
        List<VoicemailFragment> fragments = new ArrayList<>();
        fragments.add(VoicemailFragment.newInstance(0, false));
        fragments.add(VoicemailFragment.newInstance(1, false));

        adapter = new VoicemailPagerAdapter(getContext(), getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the pager adapter, so the tab font can only be
        // applied after it.
        tabLayout.setupWithViewPager(viewPager);
        AppUtils.configureTabFont(tabLayout, App.getInstance().regularTypeface);
    }
}
