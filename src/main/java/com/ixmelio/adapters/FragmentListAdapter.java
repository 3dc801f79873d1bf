package com.ixmelio.adapters;

import android.support.v4.b.aa;
import android.support.v4.b.r;
import android.support.v4.b.w;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments are served in the order they were added, and the count always matches the list.
 */
public class FragmentListAdapter extends aa {
    private final List<r> fragments;

    public FragmentListAdapter(w fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    @Override
    public r a(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Appends at the next position without checking for duplicates.
     */
    public void addFragment(r fragment) {
        fragments.add(fragment);
    }
}
