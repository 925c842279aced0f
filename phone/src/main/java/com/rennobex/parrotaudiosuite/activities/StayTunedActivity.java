/*
 * Collects an e-mail address and a consent toggle, and when the address is valid, the toggle is on
 * and the network is up, stores a User in CloudOptions, asks CloudManager to post it and shows a
 * progress dialog. The outcome comes back through the same CloudOptions slot. An
 * ACTION_POST_USER_STAY_TUNED broadcast, received while resumed, makes updateData read it, dismiss
 * the dialog, and either finish on success or toast the first server error. updateData also runs
 * in onResume, so a result stored while the screen was paused is still handled.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ServerErrorHandler;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

public class StayTunedActivity extends Activity {
	private CloudManager mCloudManager;
	private CloudOptions mCloudOptions;
	private IntentFilter filter = new IntentFilter();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout uses it.
		setTheme(R.style.Theme_ZIK2_Black);
		setContentView(R.layout.activity_stay_tuned);
		initActionBar(R.layout.actionbar_stay_tuned);
		mCloudManager = CloudManager.getInstance(this);
		filter.addAction("ACTION_POST_USER_STAY_TUNED");
		mCloudOptions = CloudOptions.getInstance(this);
		ToggleButton toggle = (ToggleButton) findViewById(R.id.toggleAgree);
		toggle.setChecked(false);
		final EditText email = (EditText) findViewById(R.id.edtUserName);
		Button register = (Button) findViewById(R.id.bottom_registr);
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a network only an alert is shown; nothing is validated or sent.
				if (!NetworkUtil.isNetworkConnected(StayTunedActivity.this)) {
					AlertDialogManager.showNoInternetAlert(StayTunedActivity.this).show();
				} else {
					saveStayTuned(toggle.isChecked(), email);
				}
				
				
			}
		};
		register.setOnClickListener(clickListener);
	}

	ParrotProgressDialog progressDialog;

	/**
	 * The e-mail is checked first, then the toggle. An unchecked toggle only shows a reminder
	 * toast, so the User sent always has subscribe set to true.
	 */
	private void saveStayTuned(boolean stayTuned, EditText email) {
		Editable userName = email.getText();
		if (isValidEmail(userName)) {
			if (!stayTuned) {
				ToastManager.show(this, R.string.confirm_newsletter);
			} else {
				User user = new User();
				user.setEmail(userName.toString());
				user.setSubscribe(stayTuned);
				// The User is placed in CloudOptions before handleRequest is called; updateData
				// later reads the same slot for the outcome.
				mCloudOptions.setStayTuned(user);
				mCloudManager.handleRequest(CloudManager.EVENT_POST_STAY_TUNED);
				displayProgress("", getString(R.string.loading));
			}
		} else {
			ToastManager.show(this, R.string.correct_email);
		}
	}
	
	protected void initActionBar(int customActionBarLayoutId) {
		final ActionBar mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setCustomView(customActionBarLayoutId);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			ImageView backButton = (ImageView) this.findViewById(R.id.back_button);
			if (backButton != null) {
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Calling onBackPressed keeps the custom back arrow's behaviour the same
						// as the system Back key.
						StayTunedActivity.this.onBackPressed();
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		// Runs before registering, so a result that arrived while paused is processed without
		// waiting for another broadcast.
		updateData();
		registerReceiver(mReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	/**
	 * Returns true exactly when ConnectivityManager reports an active network; a null NetworkInfo
	 * means there is none. The click handler uses NetworkUtil instead.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
		   return false;
		} else
		   return true;
	}

	void updateData() {
		// A null value means no result is pending, and the only effect is to dismiss any open
		// dialog.
		User respounce = mCloudOptions.getStayTuned();
		dismissProgress();
		if (respounce != null) {
			if (respounce.isResult()) {
				ToastManager.show(this, getResources().getString(R.string.registering_done));
				// Clearing the slot stops a later resume from showing the success toast again.
				mCloudOptions.setStayTuned(null);
				finish();
			} else {
				readRespounceStatus(respounce);
			}
		}
	}

	private void readRespounceStatus(User respounce) {
		// Only the first error is shown, and the slot is cleared so it is not reported twice.
		if (respounce.getErrors() != null && respounce.getErrors().size() != 0) {
			ToastManager.show(this, ServerErrorHandler.getServerErrorMessage(respounce.getErrors().get(0), this));
			mCloudOptions.setStayTuned(null);
			// Only this specific server and validation code pair also closes the screen; other
			// errors leave the form open for another try.
			if (respounce.getErrors().get(0).getCubaErrorCode() == 90007 && "01".equals(respounce.getErrors().get(0).getValidationErrorCode())) {
				finish();
			}
		}
	}
	
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void displayProgress(String title, String mes) {
		// Opens a new dialog only when none is showing, so repeated taps do not stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ParrotProgressDialog.show(this, title, mes, true);
		}
	}
	
	/**
	 * Checking validation of e-mail
	 * 
	 * @param target
	 *            e-mail address
	 * @return true if available
	 */
	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input is rejected before the pattern check; otherwise the whole text must
		// match the platform's e-mail pattern.
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
