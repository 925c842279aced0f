/*
 * Shows the logged-in user's cloud profile: avatar, name, email, description and preset counts.
 * onCreate builds the avatar image options, links the edit button to EditProfileActivity and finds
 * the views. When a network is connected, it also asks CloudManager for the profile info. The
 * reply is noticed through an "ACTION_GET_PROFILE" broadcast, which triggers updateData to read
 * the profile stored in CloudOptions. That receiver is registered in onResume and unregistered in
 * onPause, and onResume also fills the views at once from whatever profile is already stored.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;

/**
 * Shows the profile of the logged in user.
 */
public class ProfileActivity extends BaseActivity {

	private ImageView avatar;

	private TextView fullname;

	/** Number of presets created. */
	private TextView created;

	/** Number of presets downloaded. */
	private TextView downloaded;

	/** Number of presets shared. */
	private TextView shared;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private TextView description;

	private RelativeLayout mainContent;

	private RelativeLayout loading;

	private TextView email;

	/**
	 * Holds the stored profile and login state read by updateData and onResume.
	 */
	private CloudOptions mCloudOptions;
       
	/**
	 * Gets its "ACTION_GET_PROFILE" action in onCreate, before onResume first registers the
	 * receiver.
	 */
	IntentFilter intentFilter = new IntentFilter();

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the profile action is handled, and it refreshes the views from the stored
			// profile.
			if (intent.getAction().equals("ACTION_GET_PROFILE")) {
				updateData();
			} 
		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		intentFilter.addAction("ACTION_GET_PROFILE");
		mCloudOptions = CloudOptions.getInstance(this);
		initActionBar(R.layout.actionbar_profile);
		// Avatars are cached in memory and on disk and decoded as RGB_565, which takes 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		TextView editButton = (TextView) findViewById(R.id.edit_button);
		editButton.setContentDescription(editButton.getText()+" "+button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
				// onActivityResult does not check this request code of 500.
				startActivityForResult(intent,500);
			}
		});
		avatar = (ImageView) findViewById(R.id.avatar);
		fullname = (TextView) findViewById(R.id.fullname);
		description = (TextView) findViewById(R.id.description);
		created = (TextView) findViewById(R.id.created_count);
		downloaded = (TextView) findViewById(R.id.downloaded_count);
		shared = (TextView) findViewById(R.id.shared_count);
		mainContent = (RelativeLayout) findViewById(R.id.main_profile_content);
		loading = (RelativeLayout) findViewById(R.id.loading_layout);
		email = (TextView) findViewById(R.id.userEmail);
		// With no network no request is made, and the screen shows only what is already stored.
		if (NetworkUtil.isNetworkConnected(this)) {
			// request the profile info from the cloud
			mCloudManager.handleRequest(CloudManager.EVENT_GET_PROFILE_INFO);
		}
		description.setMovementMethod(new ScrollingMovementMethod());
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK result closes the profile screen as well.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Fills the views with the stored profile.
	 */
	public void updateData() {
		ProfileInfo profile = mCloudOptions.getProfile();
		// Views are filled only when a profile with an avatar exists; otherwise the loading layout
		// is left as it is.
		if (profile != null && profile.getAvatar() != null) {
			mainContent.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			email.setText(profile.getEmail());
			email.setSelected(true);
			fullname.setText(profile.getFullname());
			fullname.setSelected(true);
			description.setText(profile.getDescription());
			imageLoader.displayImage((profile.getAvatar().startsWith("/") ? "file://" + profile.getAvatar() : profile
					.getAvatar()), avatar, options);
			// Appending "" turns each count into text; setText with a bare int would treat it as a
			// resource id.
			created.setText(profile.getPresetsCreated()+"");
			downloaded.setText(profile.getPresetsDownloaded()+"");
			shared.setText(profile.getPresetsShared()+"");
		}
	}

	@Override
	protected void onResume() {
		// finish does not end this method, so the views are still filled and the receiver is still
		// registered, and onPause unregisters it.
		if (!mCloudOptions.isUserLogined()) {
			finish();
		}
		updateData();
		registerReceiver(receiver,intentFilter);
		mAnalytics.trackScreen("Profile");
		super.onResume();
	}

	@Override
	protected void onPause() {	    
		unregisterReceiver(receiver);
		mAnalytics.trackTime("Profile", "Profile", mTimeTracker.getDuration());
		super.onPause();
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_profile;
	}
	
	

}
