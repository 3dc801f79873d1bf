/*
 * Connects MainActivity's views to its fields and the floating action button's clicks to
 * addPicStartCompetition, and undoes both in unbind. The constructor looks up each view in source
 * by id; the required-view lookups fail if a view is absent or has the wrong type. The button is
 * kept in a field so unbind can detach its listener after clearing target. unbind works once,
 * since a second call finds target already null and throws.
 */
package com.ixmelio;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import devlight.io.library.ntb.NavigationTabBar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept separately because unbind clears target before detaching this view's listener.
   */
  private View viewAddPicStartCompetition;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mDrawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'mDrawer'", DrawerLayout.class);
    target.mNavView = Utils.findRequiredViewAsType(source, R.id.nav, "field 'mNavView'", NavigationView.class);
    target.mNtbTabs = Utils.findRequiredViewAsType(source, R.id.ntb_tabs, "field 'mNtbTabs'", NavigationTabBar.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    // One lookup serves both the field and the click listener, so the description names both for
    // the error message.
    view = Utils.findRequiredView(source, R.id.fab_add_pic_start_competition, "field 'mAddPicStartCompetitionFab' and method 'addPicStartCompetition'");
    target.mAddPicStartCompetitionFab = Utils.castView(view, R.id.fab_add_pic_start_competition, "field 'mAddPicStartCompetitionFab'", FloatingActionButton.class);
    viewAddPicStartCompetition = view;
    // The debouncing listener drops rapid repeated clicks, so addPicStartCompetition does not
    // start twice from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.addPicStartCompetition();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Clearing target first makes unbind one-shot: a repeated call reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDrawer = null;
    target.mNavView = null;
    target.mNtbTabs = null;
    target.mPager = null;
    target.mAddPicStartCompetitionFab = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    viewAddPicStartCompetition.setOnClickListener(null);
    viewAddPicStartCompetition = null;
  }
}
