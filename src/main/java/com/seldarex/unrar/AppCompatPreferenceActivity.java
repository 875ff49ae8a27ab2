/*
 * Routes the content view, menu inflater, title and lifecycle calls of a PreferenceActivity
 * through one AppCompatDelegate, so preference screens get AppCompat styling and action bar
 * support. Every override reaches the delegate through getDelegate, which builds it lazily, so
 * whichever call comes first creates it. Lifecycle hooks call both the platform method and the
 * delegate in a fixed order, and onCreate is the one that calls the delegate first.
 */
package com.seldarex.unrar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary
 * calls to be used with AppCompat.
 */
abstract public class AppCompatPreferenceActivity extends PreferenceActivity {
  /** Delegate that provides AppCompat support */
  private AppCompatDelegate delegate;

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The view factory must be installed before super.onCreate, because inflation after that point
    // would otherwise bypass AppCompat's widget substitution.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    getDelegate().setTitle(title);
  }

  @Override
  public void setContentView(final int layoutResId) {
    // Content is set on the delegate rather than the platform window, so it ends up inside
    // AppCompat's decor.
    getDelegate().setContentView(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }

  /**
   * Get the AppCompat delegate, creating it on first use.
   * @return Delegate.
   */
  private AppCompatDelegate getDelegate() {
    // Created with no callback, and this single instance is kept for the activity's life so all
    // forwarded calls share its state.
    if (delegate == null) {
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }
}
