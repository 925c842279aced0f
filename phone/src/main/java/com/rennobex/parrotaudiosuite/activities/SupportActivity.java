/*
 * Hosts the contact hotline screen by adding ContactHotlineFragment to fragment_container, with
 * the drawer locked closed so it cannot be swiped open. The fragment is added only on a fresh
 * start, because after recreation the fragment manager restores the existing one and a second add
 * would stack a duplicate.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.rennobex.parrotaudiosuite.fragments.ContactHotlineFragment;
import com.renrinix.zik2.R;

/**
 * Shows the contact hotline fragment with the drawer locked closed.
 */
public class SupportActivity extends BaseActivity {

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_support;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initActionBar(R.layout.actionbar_settings);
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    hideDrawerIndicator();
    setTitle(getResources().getString(R.string.settings));

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.fragment_container, new ContactHotlineFragment())
          .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
          .commit();
    }
  }

  @Override
  public void destroyFragments() {
  }
}
