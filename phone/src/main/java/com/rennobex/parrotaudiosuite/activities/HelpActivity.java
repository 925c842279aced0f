/*
 * Help screen with two entries. One opens the FAQ web page for the device type stored in
 * ZikOptions in a browser, and the other starts SupportActivity. The navigation drawer is locked
 * and its indicator hidden, so the screen is reached and left only through normal navigation.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.renrinix.zik2.R;

public class HelpActivity extends BaseActivity {

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar(R.layout.actionbar_settings);
		// 1: drawer locked closed
		mDrawerLayout.setDrawerLockMode(1);
    	hideDrawerIndicator();
		setTitle(getResources().getString(R.string.help));
		LinearLayout btnFAQ = (LinearLayout) findViewById(R.id.btnFAQ);
		btnFAQ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		goToFaq();
			}
		});
		
		LinearLayout btnSupport = (LinearLayout) findViewById(R.id.btnSupport);
		btnSupport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HelpActivity.this, SupportActivity.class);
				startActivity(intent);
			}
		});
	}
	
    /**
     * Open browser and show FAQ webpage
     */
    private void goToFaq() {
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    Resources res = getResources();
	    String uriString;
	    ZikOptions zikOptions = ZikOptions.getInstance(this);
	    // The CUBA device type gets the zik2 FAQ address; every other type falls through to the
	    // zik3 address.
	    if (zikOptions.getDeviceType().equals(ZikOptions.DEVICE_TYPE.CUBA)) {
	    	uriString = res.getString(R.string.zik2_faq);
	    } else {
	    	uriString = res.getString(R.string.zik3_faq);
	    }
	    browserIntent.setData(Uri.parse(uriString));
	    // NEW_TASK starts the browser in its own task, and NO_HISTORY keeps its activity off the
	    // back stack once the user leaves it.
	    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	            | Intent.FLAG_ACTIVITY_NO_HISTORY);
	    startActivity(browserIntent);
    }
}
