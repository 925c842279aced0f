/*
 * Lets the user ask for a password-reset email. A tap on the restore button checks the network and
 * the address, stores the address in CloudOptions, shows a progress dialog and fires the
 * restore-password event on the inherited cloud manager. The outcome comes back as a
 * "RESTORE_PASSWORD" broadcast. The receiver then closes the progress dialog and reads the reply
 * from CloudOptions. It shows either a confirmation dialog that closes the screen or a toast with
 * the server's error.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.CustomAlertDialog;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ServerErrorHandler;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

import java.util.Locale;

public class ForgotPasswordActivity extends BaseActivity {

	private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
	
	private String email;
	private CloudOptions mCloudOptions;
	/**
	 * Set when a request is sent and cleared only when the reply broadcast arrives, so further
	 * taps while a request is pending send nothing.
	 */
	private boolean isProcessingRequest;
	ParrotProgressDialog progressDialog;
	/**
	 * Matches only the "RESTORE_PASSWORD" action, which onCreate adds before onResume first
	 * registers the receiver.
	 */
	private  IntentFilter filter = new IntentFilter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter.addAction("RESTORE_PASSWORD");
		mCloudOptions = CloudOptions.getInstance(this);
		final EditText forgotField = (EditText) findViewById(R.id.edtUserName);
        if (getIntent().getExtras() != null) {
        	// Prefills the field only when a non-empty email was passed in; a missing key falls
        	// back to "" and is skipped.
        	if (!"".equals(getIntent().getExtras().getString("email", ""))) {
        		forgotField.setText(getIntent().getExtras().getString("email"));
			}
        }
		initActionBar(R.layout.actionbar_main);
		setTitle(R.string.restore_password);
		ParrotButton restore = (ParrotButton) findViewById(R.id.bottom_restore);
		hideDrawerIndicator();
		restore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				email = forgotField.getText().toString();
				// Connectivity is checked before the address, so an offline user sees the
				// no-internet alert even when the address is malformed.
				if(!NetworkUtil.isNetworkConnected(ForgotPasswordActivity.this)) {
					AlertDialogManager.showNoInternetAlert(ForgotPasswordActivity.this).show();
					return;
				} else {
					if (isValidEmail(email)) {
						if(!isProcessingRequest){
							isProcessingRequest = true;		
							displayProgress("", getString(R.string.loading));
							// The address is stored in CloudOptions before the event is fired,
							// because the event itself carries only the request type.
							mCloudOptions.setRestorePasswordMail(email);
							// request type 18: restore password
							mCloudManager.handleRequest(CloudManager.EVENT_RESTORE_PASSWORD); 
						} 
					} else {
						ToastManager.show(ForgotPasswordActivity.this, R.string.correct_email);
					}		
				}				
			}
		});
	}
	
	/**
	 * Check if user input email is correct
	 * @param target the entered email
	 * @return true if the email is non-empty and well formed
	 */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    public void displayProgress(String title, String mes){	
		// Keeps the shown dialog in a field so the broadcast receiver can close it through
		// dismissProgress.
		progressDialog = ParrotProgressDialog.show(ForgotPasswordActivity.this, title, mes, true);		
	}
	
	public void dismissProgress(){
		if (progressDialog != null) {
			progressDialog.dismiss();		
		}
	}
	
    @Override
	protected void onResume() {
		registerReceiver(mReceiver, filter);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
    
    /**
     * The broadcast carries no result itself; the outcome is read from CloudOptions when it
     * arrives.
     */
    private BroadcastReceiver mReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			dismissProgress();
			// Cleared before the reply is inspected, so the user can retry after any reply,
			// including a null one.
			isProcessingRequest = false;
			User respounce =  mCloudOptions.getRepairMailRespounce();
			if (respounce != null) {
				if (respounce.isResult()) {
					createConfirmationDialog();
				} else if(respounce.getErrors() != null && respounce.getErrors().get(0) != null) {
					ToastManager.show(ForgotPasswordActivity.this, ServerErrorHandler.getServerErrorMessage(respounce.getErrors().get(0), ForgotPasswordActivity.this));
				}
			}
		}
	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_forgot_password;
	}
	
    private void createConfirmationDialog(){
		CustomAlertDialog dialog = new CustomAlertDialog();
		Bundle args = new Bundle();
		args.putString("contentText", getString(R.string.reset_password_sent));
		args.putString("positive_button_text", getString(R.string.ok).toUpperCase(Locale.getDefault()));
		args.putInt("image", R.drawable.ic_device_connected);	
		dialog.setArguments(args);
		// Not cancellable, so the dialog can only be left through its button, which finishes the
		// activity.
		dialog.setCancelable(false);
		dialog.setListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(dialog, "AlertDialogFragment");
		try {
			// Allowing state loss lets the dialog be added even if the broadcast arrives after the
			// activity state was saved; any IllegalStateException still thrown is logged rather
			// than crashing.
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			DLog.e(TAG, TAG, e);
		}
	}
}
