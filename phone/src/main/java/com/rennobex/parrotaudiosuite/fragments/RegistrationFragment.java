/*
 * Collects an email, a password typed twice and three toggles, checks them, and posts a new-user
 * request through the cloud manager, while the Facebook and Google images hand sign-in to the
 * hosting LoginActivity. onRegistrationClick stores a User in CloudOptions, fires
 * EVENT_POST_NEW_USER, shows a progress dialog and sets isProcessingRequest. The outcome is read
 * by updateData, either when an "ACTION_NEW_USER" broadcast arrives or on resume once that event
 * is no longer in progress. On success the email becomes the saved profile and the Zik username,
 * is sent over the connector when it is connected, and the activity closes with RESULT_OK.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

import java.util.Locale;

/**
 * Registration fragment. Used to show all fields
 * which user fill to create account in Parrot Cloud.
 */
public class RegistrationFragment extends MainFragment {


    /**
     * Set by casting getActivity() in onCreateView, so this fragment must be hosted by a
     * LoginActivity or that cast throws ClassCastException.
     */
    private LoginActivity mActivity;
    private CloudOptions mCloudOptions;
    private EditText userNameEditText;
    private EditText passEditText;
    private EditText passConfirmEditText;
    private Connector mConnector;
    private ZikOptions mZikOptions;

    private TextView tvAcceptConditions;
    private ToggleButton toggleAcceptConditions;

    private TextView tvAcceptPrivacy;
    private ToggleButton toggleAcceptPrivacy;

    private ToggleButton agreeWithReceive;

    /**
     * Gets its "ACTION_NEW_USER" action in onCreateView, before onResume registers mReceiver with
     * it.
     */
    private IntentFilter filter = new IntentFilter();

    /**
     * True from the moment a request is posted until updateData consumes its outcome. It blocks a
     * second submission while waiting and makes updateData ignore broadcasts when this fragment
     * has no request pending.
     */
    private boolean isProcessingRequest = false;

    private BroadcastReceiver mReceiver;

    {
        // Built in an instance initializer so it exists before onResume registers it. Every
        // matching broadcast calls updateData, which decides on its own whether there is anything
        // to handle.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateData();
            }
        };
    }

    /**
     * Holds the most recently shown dialog. It stays null until displayProgress first runs, which
     * is why dismissProgress checks it.
     */
    ParrotProgressDialog progressDialog;

    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        mActivity = (LoginActivity) getActivity();
        mCloudOptions = CloudOptions.getInstance(mActivity);
        mActivity.setTitle(getResources().getString(R.string.sign_up));
        filter.addAction("ACTION_NEW_USER");

        final ImageView facebook = (ImageView) rootView.findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Social sign-in only requires the terms toggle; the privacy toggle is checked
                // only on the email path in onRegistrationClick.
                if (!toggleAcceptConditions.isChecked()) {
                    AlertDialogManager.showAlert(getActivity(),
                            getString(R.string.must_accept_condition)).show();
                } else {
                    mActivity.facebookSignInClick();
                }
            }
        });
        // add touch listener to locate action on facebook button
        facebook.setOnTouchListener(fbTouchListner);

        final ImageView googlePlus = (ImageView) rootView.findViewById(R.id.google_plus);
        googlePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!toggleAcceptConditions.isChecked()) {
                    AlertDialogManager.showAlert(getActivity(),
                            getString(R.string.must_accept_condition)).show();
                } else {
                    mActivity.googleSignInClick();
                }
            }
        });
        // Shares the pressed-state behaviour of the Facebook image, here driving the
        // google_plus_bg view.
        googlePlus.setOnTouchListener(googleTouchListener);

        final RelativeLayout parentContainer = (RelativeLayout) rootView.findViewById(R.id.parent_container);
        parentContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the background outside the fields hides the soft keyboard for this
                // window.
                final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(parentContainer.getWindowToken(), 0);
            }
        });

        userNameEditText = (EditText) rootView.findViewById(R.id.edtUserName);
        passEditText = (EditText) rootView.findViewById(R.id.edtPass);
        passEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes leading and trailing whitespace as the user types. The setText call
                // fires afterTextChanged again, but on that pass the text already equals its
                // trimmed form, so the loop stops. For example, " abc " becomes "abc" and
                // setSelection puts the cursor at position 3.
                String value = editable.toString().trim();//trim string
                if (!editable.toString().equals(value)) {//check if equal
                    passEditText.setText(value);
                    passEditText.setSelection(value.length());
                }
            }
        });
        passConfirmEditText = (EditText) rootView.findViewById(R.id.edtPassConf);
        passConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Applies the same trimming as the password field, so both values are compared in
                // trimmed form.
                String value = editable.toString().trim();//trim string
                if (!editable.toString().equals(value)) {//check if equal
                    passConfirmEditText.setText(value);
                    passConfirmEditText.setSelection(value.length());
                }
            }
        });


        tvAcceptConditions = (TextView) rootView.findViewById(R.id.tv_accept_conditions);

        // Uses the language stored in CloudOptions and falls back to the system locale when none
        // is stored.
        String lang = mCloudOptions.getDeviceLanguage();

        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }

        String source;
        if (lang.equals("tr")) {
            source = "<u>" +  getString(R.string.accept_conditions_part1) + "</u>" + getString(R.string.accept_conditions_part2);

        } else {
            source = getString(R.string.accept_conditions_part1) + "<u>" +  getString(R.string.accept_conditions_part2) + "</u>";
        }

        // Html.fromHtml turns the <u> tags into an underline span; a tap anywhere on the TextView
        // opens the terms page.
        tvAcceptConditions.setText(Html.fromHtml(source));

        tvAcceptConditions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goToTermsConditions();
            }
        });

        toggleAcceptConditions = (ToggleButton) rootView.findViewById(R.id.toggle_accept_conditions);
        // All three toggles start unchecked each time the view is created, so acceptance has to be
        // given again.
        toggleAcceptConditions.setChecked(false);


        tvAcceptPrivacy = (TextView) rootView.findViewById(R.id.tv_accept_privacy);

        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }

        String sourcePrivacy;
        if (lang.equals("tr")) {
            sourcePrivacy = "<u>" +  getString(R.string.accept_privacy_part1) + "</u>" + getString(R.string.accept_privacy_part2);
        } else {
            sourcePrivacy = getString(R.string.accept_privacy_part1) + "<u>" +  getString(R.string.accept_privacy_part2) + "</u>";
        }

        tvAcceptPrivacy.setText(Html.fromHtml(sourcePrivacy));

        tvAcceptPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goToPrivacyPolicy();
            }
        });


        toggleAcceptPrivacy = (ToggleButton) rootView.findViewById(R.id.toggle_accept_privacy);
        toggleAcceptPrivacy.setChecked(false);

        agreeWithReceive = (ToggleButton) rootView.findViewById(R.id.toggleAgree_receive);
        agreeWithReceive.setChecked(false);


        mCloudOptions = CloudOptions.getInstance(mActivity);
        // Connector and ZikOptions are used only by updateData once an account is created.
        mConnector = Connector.getInstance(mActivity);
        mZikOptions = ZikOptions.getInstance(mActivity);
        final Button registrationButton = (Button) rootView.findViewById(R.id.bottom_registr);

        registrationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRegistrationClick();
            }
        });

        return rootView;
    }

    /**
     * Opens the URL from resources in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NO_HISTORY
     * keeps that screen out of the back stack, and FLAG_ACTIVITY_NEW_TASK starts it in its own
     * task.
     */
    private void goToPrivacyPolicy(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        final String url = getResources().getString(R.string.privacy_policy_uri);
        browserIntent.setData(Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Does the same as goToPrivacyPolicy, using the terms URL resource.
     */
    private void goToTermsConditions(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        final String url = getResources().getString(R.string.terms_conditions_uri);
        browserIntent.setData(Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: terms, privacy, email
     * format, empty password, password shorter than 6, mismatch with the confirmation. Only then
     * is a request sent, and only if none is pending. For example, "abc12" is 5 characters and
     * shows invalid_password_length, even if the confirmation differs.
     */
    private void onRegistrationClick() {
        String userName = userNameEditText.getText().toString();
        String pass = passEditText.getText().toString();
        String passConf = passConfirmEditText.getText().toString();

        if(!toggleAcceptConditions.isChecked()) {
            AlertDialogManager.showAlert(getActivity(),
                    getString(R.string.must_accept_condition)).show();
        } else
            if(!toggleAcceptPrivacy.isChecked()) {
                AlertDialogManager.showAlert(getActivity(),
                        getString(R.string.must_accept_privacy)).show();
            } else

                if(isValidEmail(userName)) {

                    if (pass.isEmpty()) {
                        ToastManager.show(mActivity, R.string.password_required);
                    } else if (pass.length() < 6) {
                        ToastManager.show(mActivity.getApplicationContext(),
                                R.string.invalid_password_length);
                    } else if (pass.compareTo(passConf) != 0) {
                        ToastManager.show(mActivity.getApplicationContext(),
                                R.string.password_dont_match);
                    } else if (!isProcessingRequest) {
                        // The flag is set before the request is posted, so a second tap while
                        // waiting does nothing.
                        isProcessingRequest = true;
                        User user = new User();
                        user.setEmail(userName);
                        user.setPassword(pass);
                        user.setSubscribe(agreeWithReceive.isChecked());
                        // The new user goes into CloudOptions before the event is posted, and
                        // updateData reads the same getNewUser slot, expecting it to carry the
                        // result or errors.
                        mCloudOptions.setNewUser(user);
                        mCloudManager.handleRequest(CloudManager.EVENT_POST_NEW_USER);
                        displayProgress("", getString(R.string.loading));
                    }
                } else {
                    ToastManager.show(mActivity.getApplicationContext(),
                            R.string.correct_email);
                }
    }

    /**
     * Acts only while a request is pending and clears the flag before branching, so any outcome
     * ends the pending state. A null user shows unknown_error, and isResult() true runs the
     * success path. Otherwise only the first error's message is used, and a message containing "is
     * already used" is replaced by the localized already_in_use text. When there is neither a
     * result nor errors, the dialog closes with no message.
     */
    public void updateData() {
        if (isProcessingRequest) {
            dismissProgress();
            User newUserRespounce = mCloudOptions.getNewUser();
            isProcessingRequest = false;
            if (newUserRespounce == null) {
                ToastManager.show(mActivity,
                        getResources().getString(R.string.unknown_error));
            } else if (newUserRespounce.isResult()) {
                ProfileInfo profileInfo = new ProfileInfo();
                profileInfo.setEmail(newUserRespounce.getEmail());
                mCloudOptions.setProfile(profileInfo);
                mCloudOptions.saveProfile();
                mZikOptions.setUsername(newUserRespounce.getEmail());
                if (mConnector.isConnected()) {
                    String data = "?arg=" + newUserRespounce.getEmail();
                    mConnector.sendData("/api/account/username/set", data);
                }
                ToastManager.show(mActivity,
                        getResources().getString(R.string.account_created));
                // Records RESULT_OK both in the activity's own result code and in the standard
                // result, then leaves through onBackPressed.
                mActivity.setResultCode(Activity.RESULT_OK);
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.onBackPressed();
            } else if (newUserRespounce.getErrors() != null) {
                if (newUserRespounce.getErrors().get(0).getSourceError()
                        .contains("is already used")) {
                    ToastManager.show(mActivity,
                            getResources().getString(R.string.already_in_use));
                } else {
                    ToastManager.show(mActivity,
                            newUserRespounce.getErrors().get(0).getSourceError());
                }
            }
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void displayProgress(String title, String mes) {
        progressDialog = ParrotProgressDialog.show(mActivity, title, mes, true);
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // add touch listener to locate action on facebook button
    View.OnTouchListener fbTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The highlight view is shown for DOWN, MOVE and every other action, and hidden on UP
            // or CANCEL. Returning false leaves the event unconsumed, so the click listener still
            // runs.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                rootView.findViewById(R.id.facebook_bg).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.facebook_bg).setVisibility(View.VISIBLE);
            }
            return false;
        }
    };
    // add touch listener to locate action on google plus button
    View.OnTouchListener googleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Mirrors fbTouchListner for the google_plus_bg highlight view.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                rootView.findViewById(R.id.google_plus_bg).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.google_plus_bg).setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        // The receiver is registered only between onResume() and onPause(). A registration result
        // broadcast while the fragment was paused is read here once the request has ended.
        mActivity.registerReceiver(mReceiver, filter);
        // While the event is still running, the broadcast delivers the outcome instead; updateData
        // also returns at once when no request of this fragment is pending.
        if (!mCloudManager.isEventInProgress(CloudManager.EVENT_POST_NEW_USER)) {
            updateData();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. Calling unregisterReceiver without a matching
        // registration throws IllegalArgumentException.
        mActivity.unregisterReceiver(mReceiver);
        super.onPause();
    }

}
