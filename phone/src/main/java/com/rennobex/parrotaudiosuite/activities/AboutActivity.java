/*
 * Shows the About screen with a localized version label followed by the Sip6 field of the software
 * version held in ZikOptions. The layout is supplied through getLayoutResourceId, and the drawer
 * indicator is hidden.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.os.Bundle;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.renrinix.zik2.R;

/**
 * About activity.
 */
public class AboutActivity extends BaseActivity {

    private ParrotTextView mVersionTextView;
    private String mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZikOptions mZikOptions = ZikOptions.getInstance(getApplicationContext());
        // If no ZikOptions instance is returned, mVersion stays null and only the label is shown.
        if (mZikOptions != null) {
            mVersion = mZikOptions.getSoftwareVersion().getSip6();
        }
        // getActionBar returns null when the window has no action bar, so the custom view is set
        // only when one exists.
        if (getActionBar() != null) {
            getActionBar().setCustomView(R.layout.actionbar_about);
        }
        mVersionTextView = (ParrotTextView) findViewById(R.id.tvAboutVersion);
        if (mVersion != null) {
            // The version is appended directly to the label, with no separator added here.
            mVersionTextView.setText(getResources().getString(R.string.application_version) + mVersion);
        } else {
            mVersionTextView.setText(getResources().getString(R.string.application_version));
        }
        hideDrawerIndicator();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_about;
    }
}
