package com.ixmelio;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import com.ixmelio.adapters.FragmentListAdapter;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import devlight.io.library.ntb.NavigationTabBar;

/**
 * The main screen: a drawer, the tab bar over the pager, and the add-picture / start-competition
 * button. While it is in front the application holds it, so push messages can badge its tabs.
 */
public class MainActivity extends BaseActivity {
    DrawerLayout mDrawer;
    NavigationView mNavView;
    NavigationTabBar mNtbTabs;
    ViewPager mPager;
    FloatingActionButton mAddPicStartCompetitionFab;
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);
        mPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager()));
        mNtbTabs.setViewPager(mPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LeakCatcher) getApplication()).setMainActivity(this);
    }

    @Override
    protected void onPause() {
        ((LeakCatcher) getApplication()).setMainActivity(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    void addPicStartCompetition() {
    }
}
