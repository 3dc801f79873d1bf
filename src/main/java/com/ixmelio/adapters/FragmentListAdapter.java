/*
 * Supplies pager pages from a list of fragments kept in insertion order. getItem returns the
 * fragment at that position and the page count is the list size, so each addFragment call appends
 * the next page.
 */
package com.ixmelio.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
