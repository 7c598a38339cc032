/*
 * Directory screen fragment. onCreateView inflates the layout, keeps the tab bar, pager and drawer
 * views, and installs the toolbar as the activity's action bar. onActivityCreated then wires the
 * notification area when the host is a DrawerActivity. It also builds a three-page pager
 * (extensions, contacts, favorites) tied to the tabs, and moves to favorites when the arguments
 * carry the favorites flag. refreshFirstPage, showFavoritesPage and toggleRightDrawer act on the
 * views and adapter saved by those callbacks, so they need onCreateView to have run, and the pager
 * methods need setupViewPager as well.
 */
package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;

import app.conference.FavoritesFragment;
import app.contacts4.ContactsFragment;
import app.drawer.DrawerActivity;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    public static final String TAG = MainFragment.class.getSimpleName();
    DirectoryPagerAdapter pagerAdapter;
    ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    ScrollView rightDrawerScroll;

    /**
     * This argument key must match the one read in onActivityCreated, which selects the favorites
     * page after the pager is built.
     */
    public static MainFragment newFavoritesInstance() {
        MainFragment fragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("MainActivityFragment.EXTRA_SHOW_FAVORITES_FLAG", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void refreshFirstPage() {
        if (this.pagerAdapter != null) {
            // The cast relies on the extension list being the first fragment passed to the adapter
            // in setupViewPager; reordering that list would break it.
            ExtensionListFragment extList = (ExtensionListFragment) this.pagerAdapter.getItem(0);
            extList.scrollToTop();
        }
    }

    void showFavoritesPage() {
        int favoritesPagePosition = -1;
        // Keeps the last FavoritesFragment found; if there is none, the pager stays on its current
        // page.
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            if (this.pagerAdapter.getItem(i) instanceof FavoritesFragment) {
                favoritesPagePosition = i;
            }
        }
        if (favoritesPagePosition != -1) {
            viewPager.setCurrentItem(favoritesPagePosition);
        }
    }

    public void toggleRightDrawer() {
        if (this.drawerLayout.isDrawerOpen(this.rightDrawerScroll)) {
            this.drawerLayout.closeDrawer(this.rightDrawerScroll);
        } else {
            this.drawerLayout.openDrawer(this.rightDrawerScroll);
        }
    }

    // Hooks up the drawer activity's notification area and the pager.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).updateDrawerNotifications();
            ((DrawerActivity) getActivity()).setNotificationArea((FrameLayout) getView().findViewById(R.id.notif_wrapper));
        }
        // The pager must exist before showFavoritesPage runs, since that method reads pagerAdapter
        // without a null check.
        setupViewPager();
        if (getArguments() != null && getArguments().getBoolean("MainActivityFragment.EXTRA_SHOW_FAVORITES_FLAG", false)) {
            showFavoritesPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_activity_main, container, false);
        this.tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        this.viewPager = (ViewPager) view.findViewById(R.id.fragment_activity_main_view_pager);
        this.drawerLayout = (DrawerLayout) view.findViewById(R.id.fragment_main_drawer_layout);
        this.rightDrawerScroll = (ScrollView) view.findViewById(R.id.activity_glocom_right_drawer_srcrollView);
        // The toolbar becomes the activity's support action bar with home/up enabled; the casts
        // assume the host is an AppCompatActivity.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.directory);
        toolbar.setSubtitle((CharSequence) null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        return view;
    }

    void setupViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ExtensionListFragment());
        fragments.add(new ContactsFragment());
        fragments.add(new FavoritesFragment());
        // Uses the child fragment manager because the pages are nested inside this fragment; each
        // call creates a new adapter and new page fragments.
        this.pagerAdapter = new DirectoryPagerAdapter(getContext(), getChildFragmentManager(), fragments);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Passing true makes the tabs refresh when the adapter's content changes.
        this.tabLayout.setupWithViewPager(this.viewPager, true);
        // Runs after setupWithViewPager so the tabs already exist when the regular typeface is
        // applied to them.
        AppUtils.configureTabFont(this.tabLayout, App.getInstance().regularTypeface);
    }
}
