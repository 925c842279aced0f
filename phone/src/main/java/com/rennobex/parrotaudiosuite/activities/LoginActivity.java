/*
 * Runs the sign-in screen, where the user logs in with email and password, through a Facebook
 * session, or with a Google account picked on the device, or opens a registration fragment
 * instead. Each login route stores its payload in the CloudOptions singleton and asks the cloud
 * manager to handle an event. The answer is picked up by a broadcast receiver that is registered
 * only while the activity is resumed, or re-read from CloudOptions in onResume, and then passed to
 * trySingIn. A usable token reaches finishSignIn, which saves the email and finishes with
 * RESULT_OK. The cancelAllRequests flag, the single progress dialog and a 15-second timeout
 * runnable are shared by all routes, so cancelling the dialog or hitting the timeout stops the
 * pending work.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.Credentials;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.SocialNewtworks;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.fragments.RegistrationFragment;
import com.rennobex.parrotaudiosuite.service.AcessToken;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ServerErrorHandler;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.AccountPicker;
import com.renrinix.zik2.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Also serves as the touch listener for the sign-up text, dimming it while it is pressed.
 */
public class LoginActivity extends BaseActivity implements OnTouchListener {

    /**
     * Passed as the loginFrom value in sendEmailToCloud, so the cloud knows which network supplied
     * the email.
     */
    public static final String FACEBOOK = "facebook";

    public static final String GMAIL = "gmail";

    /**
     * Request code for the GET_ACCOUNTS runtime permission, matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ACCOUNTS = 117;

    /***
     * its use for result
     */
    public static final int REQUEST_CODE_LOGIN = 100;

    /***
     * its use for result
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 111;

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Milliseconds the Facebook login may take before the runnable cancels it.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Intent extra; when true, onCreate opens the registration fragment at once, and the back key
     * then skips the fragment-removal branch.
     */
    public static final String KEY_REGISTRATION = "KEY_REGISTRATION";

    /**
     * Preference key read in onCreate to prefill the username field.
     */
    public static final String KEY_USERNAME = "username";

    /**
     * Intent extra carrying whatever is typed in the username field to ForgotPasswordActivity.
     */
    public static final String KEY_EMAIL = "email";

    private EditText edtUserName, edtPass;

    /**
     * Email that finishSignIn saves on success. It starts as the stored preference, then is
     * overwritten by the typed username or by the social email.
     */
    private String userEmail;

    private IntentFilter filter = new IntentFilter();

    /**
     * Read from the "no_exit" extra; when true the action bar shows only its custom view, the
     * later button is offered, and back finishes with RESULT_CODE_EXIT.
     */
    private boolean userForcedLogin;

    private ZikOptions mZikOptions;

    private Connector mConnector;

    private RegistrationFragment mRegistrationFragment;

    /**
     * Checked when back removes the registration fragment; RESULT_OK there is treated as a
     * registration success.
     */
    private int mResultCode = 0;

    ImageView googlePlus;

    ParrotProgressDialog progressDialog;

    Handler handler = new Handler();

    /**
     * Posted with the TIMEOUT delay by facebookConnect. It is removed by fbUserCallback, by the
     * failure branch of statusCallback and by the dialog's cancel listener, so it only fires if
     * none of these ran in time.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            cancelFBGoogleLogin();
        }
    };

    /**
     * Async "me" Graph request; it is cancelled by a timeout or a dialog cancel, and saveFbEmail
     * checks isCancelled before sending the email.
     */
    RequestAsyncTask requestAsyncTask;

    /**
     * Set true by a timeout or a dialog cancel; every user-started login resets it to false. While
     * it is true, the receiver ignores results and statusCallback treats the session as failed.
     */
    boolean cancelAllRequests = false;

    int selectedPosition = 0;

    /**
     * Limits the account picker to Google accounts.
     */
    private String[] accountTypes = new String[] { "com.google" };

    private CloudOptions mCloudOptions;

    /**
     * Google account chosen in the picker; once it is set, later Google clicks skip the picker and
     * send this email directly.
     */
    private String mEmail;

    boolean mOnlyRegistration;

    private View mMainContainer;

    private View mFragmentContainer;

    /**
     * Both actions show the progress dialog and read the stored answer back from CloudOptions.
     * Results arriving after a cancel are dropped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_ZIK2_USER_AUTH") && !cancelAllRequests) {
                displayProgress("", getString(R.string.loading));
                AcessToken answer = mCloudOptions.getAcessToken();
                trySingIn(answer);

            } else if (action.equals("ACTION_POST_SOCIAL_EMAIL") && !cancelAllRequests) {
                displayProgress("", getString(R.string.loading));
                SocialNewtworks social = mCloudOptions.getSocial();
                trySingIn(social);
            }
        }
    };

    InputMethodManager inputMethodManager;

    View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean flag = false;
            // Enter in the password field submits like the sign-in button. The event is consumed
            // only on ACTION_DOWN of Enter, so the matching key-up and other keys reach the field.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                cancelAllRequests = false;
                hideSoftKeyboard();
                signIn();
                flag = true;
            }
            return flag;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar(R.layout.actionbar_login);
        setTitle(getResources().getString(R.string.log_in));
        // The filter is only filled here; mReceiver is registered with it in onResume.
        filter.addAction("ACTION_ZIK2_USER_AUTH");
        filter.addAction("ACTION_POST_SOCIAL_EMAIL");
        mMainContainer = findViewById(R.id.main_container);
        mFragmentContainer = findViewById(R.id.fragment_container);

        userForcedLogin = getIntent().getBooleanExtra("no_exit", false);

        if (userForcedLogin) {
            // show only the custom action bar view
            mActionBar.setDisplayOptions(16);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        hideDrawerIndicator();
        // lock the drawer closed
        mDrawerLayout.setDrawerLockMode(1);

        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtPass = (EditText) findViewById(R.id.edtPass);
        edtPass.setOnKeyListener(onKeyListener);
        // Prefills the last saved username; an empty value leaves the field blank.
        userEmail = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_USERNAME,
                "");
        if (!TextUtils.isEmpty(userEmail)) {
            edtUserName.setText(userEmail);
        }

        TextView singUpText = (TextView) findViewById(R.id.sing_up_text);

        singUpText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addRegisterFragment();
            }
        });
        singUpText.setOnTouchListener(this);

        ImageView facebook = (ImageView) findViewById(R.id.facebook);
        facebook.setOnClickListener(facebookClickListener);
        facebook.setOnTouchListener(fbTouchListner);

        TextView forgot = (TextView) findViewById(R.id.forgot_pass);

        forgot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra(KEY_EMAIL, edtUserName.getText().toString());
                startActivity(intent);
            }
        });

        googlePlus = (ImageView) findViewById(R.id.google_plus);
        googlePlus.setOnClickListener(googleClickListener);
        googlePlus.setOnTouchListener(googleTouchListener);

        ParrotTextView laterButton = (ParrotTextView) findViewById(R.id.later_button);
        laterButton.setContentDescription(laterButton.getText() + " " + button);

        // Skipping the login is offered only when the login was forced.
        DLog.e("LoginActivity", "onCreate userForcedLogin " + userForcedLogin);
        if (userForcedLogin) {
            laterButton.setVisibility(View.VISIBLE);
            laterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Records in CloudOptions that the forced login was skipped before closing.
                    mCloudOptions.setSkipLogin(true);
                    finish();
                }
            });
        } else {
            laterButton.setVisibility(View.INVISIBLE);
        }

        Button buttonSingIn = (Button) findViewById(R.id.bottom_sing_in);
        buttonSingIn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelAllRequests = false;
                signIn();
            }
        });

        // Listeners above are already set but only use these singletons when clicked, after
        // onCreate has returned.
        mCloudOptions = CloudOptions.getInstance(this);
        mConnector = Connector.getInstance(this);
        mZikOptions = ZikOptions.getInstance(this);

        // Logs the signing-certificate hashes, for configuration only.
        printKeyHash();

        mOnlyRegistration = getIntent().getBooleanExtra(KEY_REGISTRATION, false);

        // In registration-only mode the fragment covers the login form from the start.
        if (mOnlyRegistration) {
            addRegisterFragment();
        }
    }

    /**
     * Handle facebook icon click event.
     */
    OnClickListener facebookClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            facebookSignInClick();
        }
    };

    /**
     * Handle facebook login process.
     */
    public void facebookSignInClick() {
        cancelAllRequests = false;
        facebookConnect();
    }

    /**
     * Touch listener which set focus to the facebook logo. Notify when facebook
     * logo clicked.
     */
    OnTouchListener fbTouchListner = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Shows the highlight behind the icon while a finger is down and hides it on up or
            // cancel. Returning false lets the click listener still fire.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                findViewById(R.id.facebook_bg).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.facebook_bg).setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    /**
     * Touch listener which set focus to the Google+ logo. Notify when Google+
     * logo clicked.
     */
    OnTouchListener googleTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same highlight handling as the Facebook icon, applied to the Google+ background
            // view.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                findViewById(R.id.google_plus_bg).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.google_plus_bg).setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    /**
     * Handle Google+ icon click event.
     */
    OnClickListener googleClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            googleSignInClick();
        }
    };

    /**
     * Sends the email of the facebook user to the cloud.
     */
    private void saveFbEmail(GraphUser user) {
        // Defaults to empty. If the profile has no email, getProperty returns null, toString
        // throws, the error toast is shown, and the empty value skips the upload below.
        String email = "";
        try {
            email = user.getProperty("email").toString();
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
            ToastManager.show(LoginActivity.this, getResources().getString(R.string.facebook_error));
            dismissProgress();
        }
        // Also skipped when the Graph request was cancelled by the timeout or the dialog.
        if (email != null && !email.isEmpty() && !requestAsyncTask.isCancelled()) {
            displayProgress("", getString(R.string.loading));
            sendEmailToCloud(email, FACEBOOK);
        }
    }

    private void addRegisterFragment() {
        // Hides the login form so only the fragment container is visible.
        mMainContainer.setVisibility(View.GONE);
        mFragmentContainer.setVisibility(View.VISIBLE);
        mRegistrationFragment = new RegistrationFragment();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.fragment_container, mRegistrationFragment).commit();
    }

    /**
     * Handles Google + account click.
     */
    public void googleSignInClick() {
        // Without GET_ACCOUNTS, the permission is requested here and onRequestPermissionsResult
        // clicks the icon again once it is granted. With the permission, a new attempt starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_CODE_ACCOUNTS);
            }
        } else {
            cancelAllRequests = false;
            syncGoogleAccount();
        }
    }

    /***
     * Hide software keyboard
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_ACCOUNTS) {
            // Re-runs googleSignInClick now that the permission is held; a denial or an empty
            // result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googlePlus.performClick();
            }
        }
    }

    /**
     * Get fingerprint for configuration
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationInfo().packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the SHA-1 digest of each signing certificate, and its Base64 form is
                // the key hash used when setting up Facebook login.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                DLog.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Exception exception = e;
            DLog.e("KeyHash:", exception.getMessage(), exception);
        }
    }

    /**
     * Creates user email and account type(gmail, facebook) to send to the cloud
     */
    private void sendEmailToCloud(String email, String loginFrom) {
        // Kept so finishSignIn saves this social email as the profile.
        userEmail = email;
        SocialNewtworks social = new SocialNewtworks();
        social.setEmail(email);
        social.setLoginFrom(loginFrom);
        // The payload is stored before the request; the receiver's ACTION_POST_SOCIAL_EMAIL branch
        // reads the result back with getSocial.
        mCloudOptions.setSocial(social);
        mCloudManager.handleRequest(CloudManager.EVENT_POST_SOCIAL_EMAIL);
    }

    /**
     * Facebook connect
     */
    private void facebookConnect() {
        if (!NetworkUtil.isNetworkConnected(this)) {
            AlertDialogManager.showNoInternetAlert(this).show();
        } else {
            // Closes any still-open session so each click starts a fresh login with the
            // permissions below.
            Session session = Session.getActiveSession();
            if (session != null) {
                if (!session.getState().isClosed()) {
                    session.closeAndClearTokenInformation();
                }
            }
            displayProgress("", getString(R.string.loading));
            session = new Session(this);
            Session.OpenRequest request = new Session.OpenRequest(this);
            request.setPermissions("public_profile", "user_friends", "email");
            request.setCallback(statusCallback);
            Session.setActiveSession(session);
            // Posted before openForRead, so a login that never calls back is cancelled after 15
            // seconds.
            handler.postDelayed(runnable, TIMEOUT);
            session.openForRead(request);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the active Facebook session so the login started by openForRead
        // can complete.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        // On RESULT_OK this activity also finishes with RESULT_OK.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            displayProgress("", getString(R.string.loading));
            setResult(RESULT_OK);
            finish();
        } else {
            if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
                if (resultCode == RESULT_OK) {
                    // The account name is the email, so syncGoogleAccount now takes its non-null
                    // branch and sends it as a GMAIL login.
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    syncGoogleAccount();
                } else {
                    dismissProgress();
                    ToastManager.show(LoginActivity.this,
                            getResources().getString(R.string.no_google_account_sync));
                }
            }
        }

    }

    /**
     * Facebook call back status
     */
    Request.GraphUserCallback fbUserCallback = new Request.GraphUserCallback() {

        @Override
        public void onCompleted(GraphUser user, Response response) {
            // Any Graph answer, even an error, stops the timeout.
            handler.removeCallbacks(runnable);
            if (user != null) {
                saveFbEmail(user);
            } else {
                dismissProgress();
                // Uses the server's error message when the response carries one, otherwise the
                // generic Facebook error text.
                String message = response != null ? response.getError() != null ? response
                        .getError().getErrorMessage() : LoginActivity.this.getResources()
                        .getString(R.string.facebook_error) : LoginActivity.this.getResources()
                        .getString(R.string.facebook_error);
                ToastManager.show(LoginActivity.this, message);
            }
        }
    };

    /**
     * Facebook call back
     */
    Session.StatusCallback statusCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Any state other than opened, or a login already cancelled, stops the timeout and the
            // progress dialog. Only authorization errors get a toast; a user cancel is just
            // logged.
            if (!session.isOpened() || cancelAllRequests) {
                handler.removeCallbacks(runnable);
                dismissProgress();
                if (exception instanceof FacebookAuthorizationException) {
                    DLog.e(TAG, exception.getMessage(), exception);
                    ToastManager.show(LoginActivity.this,
                            getResources().getString(R.string.facebook_error));
                } else if (exception instanceof FacebookOperationCanceledException) {
                    DLog.e(TAG, exception.getMessage(), exception);
                }
            } else {
                // Once the session is open, the user's profile is fetched asynchronously and
                // handled by fbUserCallback.
                Request req = Request.newMeRequest(session, fbUserCallback);
                requestAsyncTask = req.executeAsync();
            }
        }
    };

    /**
     * User Login cancel request
     */
    private void cancelFBGoogleLogin() {
        // Runs from the timeout runnable. It marks everything cancelled so late callbacks are
        // ignored, stops the Graph request, closes the session, then shows the failure alert.
        cancelAllRequests = true;
        if (requestAsyncTask != null) {
            requestAsyncTask.cancel(true);
        }

        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.getState().isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }
        dismissProgress();
        displayRequestFailedAlert();
    }

    private void pickUserAccount() {
        showGoogleAccountsPickerDialog();
    }

    /**
     * Sync to the user gmail account
     */
    public void syncGoogleAccount() {
        // Without a chosen account the picker opens first; onActivityResult stores the pick and
        // calls back here.
        if (mEmail == null) {
            pickUserAccount();
        } else {
            if (NetworkUtil.isNetworkConnected(this)) {

                displayProgress("", getString(R.string.loading));
                sendEmailToCloud(mEmail, GMAIL);
            } else {
                dismissProgress();
                AlertDialogManager.showNoInternetAlert(this).show();
            }
        }

    }

    /**
     * Dismiss progress.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            // Any exception from dismiss is logged rather than thrown to the caller.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }
        }
    }

    /***
     * Display progress popup.
     */
    public void displayProgress(String title, String mes) {
        // Keeps a single dialog: if one is already showing it is reused as is, and the new title
        // and message are ignored.
        if (progressDialog == null || !progressDialog.isShowing()) {
            try {
                progressDialog = ParrotProgressDialog.show(this, title, mes, true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog by back or an outside touch stops every login
                        // route: it removes the timeout, cancels the Graph task and both cloud
                        // events, and closes the Facebook session.
                        cancelAllRequests = true;
                        handler.removeCallbacks(runnable);
                        dialog.dismiss();
                        if (requestAsyncTask != null) {
                            requestAsyncTask.cancel(true);
                        }
                        mCloudManager.cancelRequest(CloudManager.EVENT_POST_SOCIAL_EMAIL);
                        mCloudManager.cancelRequest(CloudManager.EVENT_USER_AUTH);

                        Session session = Session.getActiveSession();
                        if (session != null) {
                            if (!session.getState().isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }
        }

    }

    private void trySingIn(AcessToken answer) {
        // Server errors come first: the first error is shown and the stored token is cleared so
        // onResume won't retry it. A missing answer or token just hides progress, and only a real
        // token finishes the sign-in.
        if (answer != null && answer.getErrors() != null && !answer.getErrors().isEmpty()) {
            ToastManager.show(LoginActivity.this,
                    ServerErrorHandler.getServerErrorMessage(answer.getErrors().get(0),
                            LoginActivity.this));
            dismissProgress();
            mCloudOptions.clearAcessToken();
        } else if (answer == null || answer.getAccessToken() == null) {
            dismissProgress();
        } else {
            DLog.e("com.rennobex.parrotaudiosuite.activities_LoginActivity.java", answer
                    + "onResume");
            finishSignIn(answer);
        }
    }

    private void trySingIn(SocialNewtworks social) {
        // Same order as the token overload; on success the token inside the social answer is
        // wrapped as an AcessToken and the stored social is cleared before finishing.
        if (social != null && social.getErrors() != null && !social.getErrors().isEmpty()) {
            ToastManager.show(LoginActivity.this,
                    ServerErrorHandler.getServerErrorMessage(social.getErrors().get(0),
                            LoginActivity.this));
            dismissProgress();
            mCloudOptions.clearSocial();
        } else if (social != null && social.getToken() != null
                && social.getToken().getAccessToken() != null) {
            AcessToken token = new AcessToken(social.getToken());
            mCloudOptions.clearSocial();
            finishSignIn(token);
        } else {
            dismissProgress();
        }
    }

    private void showGoogleAccountsPickerDialog() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null,
                null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private void finishSignIn(AcessToken answer) {
        // Does nothing without a token, so the activity stays open.
        if (answer != null && answer.getAccessToken() != null) {
            // Saves the email as the profile and username. It is also sent through the connector,
            // but only while it reports a connection.
            if (userEmail != null) {
                ProfileInfo entity = new ProfileInfo();
                entity.setEmail(userEmail);
                mCloudOptions.setProfile(entity);
                mCloudOptions.saveProfile();
                mZikOptions.setUsername(userEmail);
                if (mConnector.isConnected()) {
                    mConnector.sendData("/api/account/username/set", "?arg=" + userEmail);
                }
            }

            Intent intentForResult = new Intent();
            setResult(RESULT_OK, intentForResult);
            finish();
            // Runs after finish() because finish does not return early; clearing the token keeps a
            // later onResume from signing in again with it.
            mCloudOptions.clearAcessToken();
        }
    }

    @Override
    protected void onResume() {
        // The receiver is active only between onResume and onPause, so results broadcast while
        // paused are missed. The check below re-reads them from CloudOptions.
        registerReceiver(mReceiver, filter);
        // When not logged in, a stored social answer takes precedence over a stored token. The
        // dialog is shown first, and trySingIn hides it again when nothing usable is stored.
        if (!mCloudOptions.isUserLogined()) {
            SocialNewtworks social = mCloudOptions.getSocial();
            DLog.e("com.rennobex.parrotaudiosuite.activities_LoginActivity.java", social
                    + "onResume");
            if (social != null) {
                displayProgress("", getString(R.string.loading));
                trySingIn(social);
            } else {
                displayProgress("", getString(R.string.loading));
                AcessToken answer = mCloudOptions.getAcessToken();
                trySingIn(answer);
            }
        }
        mAnalytics.trackScreen("Login");
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        unregisterReceiver(mReceiver);
        hideSoftKeyboard();
        super.onPause();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_log_in;
    }

    /**
     * Checks run in order: network, empty username, empty password, email format. For example, a
     * username "abc" with any password passes the first three checks but fails the pattern, so the
     * correct-email toast is shown.
     */
    private void signIn() {
        if (NetworkUtil.isNetworkConnected(this)) {
            if (edtUserName.getText().toString().length() == 0) {
                ToastManager.show(LoginActivity.this, R.string.empty_field_warning);
            } else if (edtPass.getText().toString().length() == 0) {
                ToastManager.show(LoginActivity.this, R.string.password_required);
            } else if (LoginActivity.isValidEmail(edtUserName.getText().toString())) {
                displayProgress("", getString(R.string.loading));
                Credentials credentials = new Credentials();
                String userName = edtUserName.getText().toString();
                // Remembered so finishSignIn saves the typed address as the profile email.
                userEmail = userName;
                String pass = edtPass.getText().toString();
                credentials.setUsername(userName);
                credentials.setPassword(pass);
                // Credentials are stored before the auth event; the receiver's
                // ACTION_ZIK2_USER_AUTH branch reads the token back.
                mCloudOptions.setCredentials(credentials);
                mCloudManager.handleRequest(CloudManager.EVENT_USER_AUTH);
            } else {
                ToastManager.show(LoginActivity.this, R.string.correct_email);
            }
        } else {
            AlertDialogManager.showNoInternetAlert(this).show();
        }

    }

    /**
     * Checks whether the target is a valid email address.
     */
    public static boolean isValidEmail(CharSequence target) {
        // Returns false for null or empty input before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    /**
     * Finishes with RESULT_OK as if a login had succeeded.
     */
    private void onRegistrationSuccess() {
        displayProgress("", getString(R.string.loading));
        setResult(RESULT_OK);
        finish();
    }

    private void removeRegistrationFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .remove(mRegistrationFragment).commit();
        // Restores the login form hidden by addRegisterFragment; clearing the field makes the next
        // back press skip this branch.
        mFragmentContainer.setVisibility(View.GONE);
        mMainContainer.setVisibility(View.VISIBLE);
        mRegistrationFragment = null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a registration fragment opened from the login form and finishes if
        // registration succeeded. In registration-only mode or with no fragment open, a forced
        // login exits with RESULT_CODE_EXIT, and otherwise the default back runs.
        if (!mOnlyRegistration && mRegistrationFragment != null) {
            removeRegistrationFragment();
            setTitle(getResources().getString(R.string.log_in));
            if (mResultCode == RESULT_OK) {
                onRegistrationSuccess();
                // Reset so a later fragment does not inherit the earlier success.
                mResultCode = 0;
            }
        } else if (userForcedLogin) {
            // RESULT_CODE_EXIT is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can
            // tell a skipped forced login apart from the other results.
            setResult(RESULT_CODE_EXIT);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Half alpha while pressed and full alpha on release or cancel; returning false leaves
            // the click handling to the view.
            v.setAlpha(1.0f);
        } else {
            v.setAlpha(0.5f);
        }
        return false;
    }
}
