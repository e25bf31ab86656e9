/*
 * Is built with the activity and its root view and fills all five view fields at once; unbind
 * later nulls the same five fields and drops the target, so it can run only once.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * Binds BaseActivity's toolbar, app bar, drawer, navigation view and main content; every lookup is
 * optional, so a layout without one of them leaves that field null.
 */
public class BaseActivity_ViewBinding<T extends BaseActivity> implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  protected T target;

  @UiThread
  public BaseActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup also checks the view's class; a view with this id but of another type fails with
    // an exception that names the field.
    target.mAppBar = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mAppBarLayout = Utils.findOptionalViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mDrawerLayout = Utils.findOptionalViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mNavigationView = Utils.findOptionalViewAsType(source, R.id.nav_view, "field 'mNavigationView'", NavigationView.class);
    target.mMainContent = Utils.findOptionalViewAsType(source, R.id.main_content, "field 'mMainContent'", View.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAppBar = null;
    target.mAppBarLayout = null;
    target.mDrawerLayout = null;
    target.mNavigationView = null;
    target.mMainContent = null;

    // Cleared last, after the fields, so this binding no longer holds the activity.
    this.target = null;
  }
}
