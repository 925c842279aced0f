/*
 * Collects a hotline support request (email, first and family name, product, problem type and
 * description), checks it, and posts it through the cloud manager, then shows the result.
 * onCreateView fills the two localized pick lists and wires the views. The picker dialogs store
 * the chosen indices, and sendHotlineRequest maps them onto the fixed zikList and pbList codes.
 * The request and its response pass through the shared cloud options object: sendHotlineRequest
 * stores it before raising the post event, and updateContactStatus reads the outcome back and
 * clears it. onResume registers the receiver and refreshes state, and onPause unregisters it.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.CubaError;
import com.rennobex.parrotaudiosuite.entity.ParrotHotlineRequest;
import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotEditText;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ParrotUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for sending a request to the hotline.
 */
public class ContactHotlineFragment extends MainFragment {

    /**
     * Log tag used when showing or dismissing the progress dialog throws.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    ParrotButton bottomSend;
    ParrotTextView tvSuccess;
    ParrotEditText edtName;
    ParrotEditText edtFamilyName;
    ParrotEditText edtEmail;
    ParrotTextView tvProductType;
    ParrotTextView tvProblemType;
    ParrotEditText etDescription;
    ToggleButton icExtendZik;
    ToggleButton icExtendTypesPb;
    /**
     * Labels shown in the product dialog; entry i pairs with zikList entry i, so both lists must
     * keep the same order and length.
     */
    List<String> zikListDisplay = new ArrayList<String>();
    /**
     * Labels shown in the problem dialog; entry i pairs with pbList entry i, so the server always
     * gets the fixed subject and not the translated label.
     */
    List<String> typesOfProblems = new ArrayList<String>();
    RelativeLayout rlContents;

    private CloudManager mCloudManager;

    /** The hosting activity */
    private BaseActivity mContext;
    ParrotProgressDialog progressDialog;

    CloudOptions cloudOptions;

    // Zik options
    private ZikOptions zikOptions;

    /**
     * Kept in a field so the send button can be detached while a request is pending and reattached
     * after a failure.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            sendHotlineRequest();
        }
    };

    InputMethodManager imm;

    /**
     * Selected indices into the display lists, with -1 meaning nothing chosen; sendHotlineRequest
     * refuses to send while either is -1.
     */
    int currentProductPosition = -1;
    int currentTypePbPosition = -1;

    /**
     * Product ids sent to the server, matched by index: display position 0 sends "101" and
     * position 1 sends "112".
     */
    final List<String> zikList = Arrays.asList("101", "112");
    final List<String> pbList = Arrays.asList("Headphone connection", "Defect Product", "Battery problem",
            "Software update", "Text-to-speech for caller ID", "Other");

    /**
     * Actions are added in onCreateView, and the filter is registered in onResume.
     */
    IntentFilter filter = new IntentFilter();

    /**
     * A hotline result closes the progress dialog and applies the outcome; a headset state change
     * runs the product preselection again.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("ACTION_HOTLINE_CONTACT")) {
                dismissProgress();
                updateContactStatus();
            } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                preselectZikVersion();
            }
        }
    };

    /**
     * Start time is set in trackGAScreen on resume and read as a duration in onPause.
     */
    protected TimeTracker mTimeTracker = new TimeTracker();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_contact_hotline, container, false);

        filter.addAction("ACTION_HOTLINE_CONTACT");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");

        zikOptions = ZikOptions.getInstance(getActivity());

        mContext = (BaseActivity) getActivity();

        cloudOptions = CloudOptions.getInstance(mContext);
        mCloudManager = CloudManager.getInstance(mContext);

        // init zik & problem lists

        zikListDisplay.clear();
        // Clearing first keeps the lists from growing when the view is recreated for the same
        // fragment instance.
        typesOfProblems.clear();
        zikListDisplay.add(getString(R.string.zik_2));
        zikListDisplay.add(getString(R.string.zik_3));

        typesOfProblems.add(getString(R.string.headphone_connection));
        typesOfProblems.add(getString(R.string.defect_product));
        typesOfProblems.add(getString(R.string.battery_problem));
        typesOfProblems.add(getString(R.string.software_update));
        typesOfProblems.add(getString(R.string.tts_title));
        typesOfProblems.add(getString(R.string.other));

        // init view
        bottomSend = (ParrotButton) rootView.findViewById(R.id.bottomSend);
        bottomSend.setOnClickListener(sendClickListener);
        // Dims the button to half opacity while it is pressed and restores it on up or cancel;
        // returning false lets the click listener still fire.
        bottomSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isMotionEventUp(event))
                    bottomSend.setAlpha(1.0F);
                else
                    bottomSend.setAlpha(0.5F);
                return false;
            }
        });

        tvSuccess = (ParrotTextView) rootView.findViewById(R.id.tvSuccess);

        edtEmail = (ParrotEditText) rootView.findViewById(R.id.edtEmail);
        // Prefills the email from the logged-in profile and moves the cursor to its end; otherwise
        // the field keeps its inflated content.
        if (mCloudOptions.isUserLogined() && mCloudOptions.getProfile() != null
                && mCloudOptions.getProfile().getEmail() != null) {
            String email = mCloudOptions.getProfile().getEmail();
            edtEmail.setText(email);
            edtEmail.setSelection(email.length());
        }

        edtName = (ParrotEditText) rootView.findViewById(R.id.edtName);
        edtFamilyName = (ParrotEditText) rootView.findViewById(R.id.edtFamilyName);
        tvProductType = (ParrotTextView) rootView.findViewById(R.id.tvProductType);
        tvProductType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZikPickerDialog();
            }
        });


        tvProblemType = (ParrotTextView) rootView.findViewById(R.id.tvProblemType);
        tvProblemType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeOfProblemsDialog();
            }
        });

        etDescription = (ParrotEditText) rootView.findViewById(R.id.etDescription);

        mContext.setTitle(getResources().getString(R.string.contact_hotline));
        rlContents = (RelativeLayout) rootView.findViewById(R.id.rlContents);
        icExtendZik = (ToggleButton) rootView.findViewById(R.id.ic_extend_zik);
        // These arrow toggles only mirror whether a picker dialog is open: they are checked when a
        // dialog opens and unchecked when it closes, so taps on them are turned off.
        icExtendZik.setClickable(false);

        icExtendTypesPb = (ToggleButton) rootView.findViewById(R.id.ic_extend_types_pb);
        icExtendTypesPb.setClickable(false);

        imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        return rootView;
    }

    /**
     * Treats cancel like up, so the button does not stay dimmed when the gesture is taken away
     * from it.
     */
    private boolean isMotionEventUp(MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Acts only while a headset is connected: device type CUBA selects display position 0 and any
     * other type position 1, and the label is updated. When disconnected, the earlier selection is
     * kept.
     */
    private void preselectZikVersion() {
        if(mZikOptions.isConnected()) {
            if (mZikOptions.getDeviceType().equals(ZikOptions.DEVICE_TYPE.CUBA)) {
                currentProductPosition = 0;
            } else {
                currentProductPosition = 1;
            }
            tvProductType.setText(zikListDisplay.get(currentProductPosition));
        }
    }


    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is only live while the fragment
        // is resumed.
        getActivity().unregisterReceiver(receiver);
        dismissProgress();
        // Reports the time since trackGAScreen set the start time during onResume.
        trackGAScreenTime();
        super.onPause();
    }

    private void trackGAScreenTime() {
        mAnalytics.trackTime("contact hotline", "Settings", mTimeTracker.getDuration());
    }

    private void trackGAScreen() {
        mAnalytics.trackScreen("contact hotline");
        mTimeTracker.setStartTime(System.currentTimeMillis());
    }

    /**
     * Shows the product labels as a single-choice list inside an alert dialog. A tap updates
     * currentProductPosition at once, and OK commits the last tapped row. With no tap and no
     * earlier choice, OK falls back to position 0, the row shown checked. Cancel, back or an
     * outside touch clears the label and resets the index to -1.
     */
    private void showZikPickerDialog() {

        icExtendZik.setChecked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        ListView lv = new ListView(mContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, zikListDisplay);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // With nothing chosen yet the first row looks checked, but the index stays -1 until a tap
        // or OK.
        if (currentProductPosition == -1) {
            lv.setItemChecked(0, true);
        } else {
            lv.setItemChecked(currentProductPosition, true);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored right away, so OK needs no lookup of the list's checked row.
                currentProductPosition = position;
            }
        });

        builder.setView(lv);

        // Cancel throws away any selection, including one made in an earlier dialog, and leaves
        // the product unset.
        builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                tvProductType.setText("");
                currentProductPosition = -1;
                dialog.dismiss();
                icExtendZik.setChecked(false);
            }
        });

        builder.setPositiveButton(getText(R.string.ok).toString().toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentProductPosition == -1) {
                            currentProductPosition = 0;
                        }
                        tvProductType.setText(zikListDisplay.get(currentProductPosition));
                        icExtendZik.setChecked(false);
                    }
                });
        final Dialog dialog = builder.create();

        // Back key or outside touch cancels the dialog; this gives it the same effect as the
        // Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tvProductType.setText("");
                currentProductPosition = -1;
                icExtendZik.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showZikPickerDialog, but for the problem type: it drives currentTypePbPosition,
     * tvProblemType and icExtendTypesPb.
     */
    private void showTypeOfProblemsDialog() {

        icExtendTypesPb.setChecked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        ListView lv = new ListView(mContext);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, typesOfProblems);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // With nothing chosen the first row looks checked while the index stays -1 until a tap or
        // OK.
        if (currentTypePbPosition == -1) {
            lv.setItemChecked(0, true);
        } else {
            lv.setItemChecked(currentTypePbPosition, true);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentTypePbPosition = position;
            }
        });

        builder.setView(lv);

        builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                tvProblemType.setText("");
                currentTypePbPosition = -1;
                dialog.dismiss();
                icExtendTypesPb.setChecked(false);
            }
        });

        builder.setPositiveButton(getText(R.string.ok).toString().toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentTypePbPosition == -1) {
                            currentTypePbPosition = 0;
                        }
                        tvProblemType.setText(typesOfProblems.get(currentTypePbPosition));
                        icExtendTypesPb.setChecked(false);
                    }
                });
        final Dialog dialog = builder.create();

        // Back key or outside touch resets the problem type the same way the Cancel button does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tvProblemType.setText("");
                currentTypePbPosition = -1;
                icExtendTypesPb.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Simple checker for valid email
     *
     * @param target
     *            - email address
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty text fails before matching; otherwise the whole string must match the
        // platform email pattern, so extra text after a valid address makes it fail.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Display a progress dialog.
     */
    public void displayProgress(String title, String message) {
        try {
            // An already showing dialog is reused rather than stacked. Cancelling it only closes
            // it here; the send button stays detached until a result arrives.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ParrotProgressDialog.show(mContext, title, message);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
            }
        }
        catch (Exception e) {
            // Any exception from showing is logged and swallowed.
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * Dismiss the progress bar.
     */
    public void dismissProgress() {
        try {
            // Does nothing when no dialog was ever created, which lets the receiver, onResume and
            // onPause call it unconditionally.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * Send hotline request.
     */
    public void sendHotlineRequest() {
        // Inputs are trimmed, so fields holding only whitespace count as empty.
        String email = edtEmail.getText().toString().trim();
        String pbDescription =  etDescription.getText().toString().trim();

        String fName = edtName.getText().toString().trim();
        String lName = edtFamilyName.getText().toString().trim();

        // Checks run in a fixed order and only the first failure is shown: email, then product,
        // then description, then names and problem type together.
        if (!isValidEmail(email)) {
            ToastManager.show(mContext, R.string.correct_email);

        } else if (currentProductPosition == -1) {
            ToastManager.show(mContext, R.string.undefined_product);

        } else if (TextUtils.isEmpty(pbDescription)) {
            ToastManager.show(mContext, R.string.no_comment);

        } else if (TextUtils.isEmpty(fName) ||
                TextUtils.isEmpty(lName) ||
                currentTypePbPosition == -1) {

            ToastManager.show(mContext, R.string.all_field_required);
        } else {

            // Without a network this only shows a toast; the request is still built and handed on.
            if (!NetworkUtil.isNetworkConnected(mContext)) {
                ToastManager.show(mContext, R.string.no_internet_connection);
            }

            // Detaching the listener blocks repeated sends until updateContactStatus reattaches it
            // after a failure or replaces it after success.
            bottomSend.setOnClickListener(null);
            displayProgress("", getString(R.string.loading));

            ParrotHotlineRequest parrotHotlineRequest = new ParrotHotlineRequest();

            parrotHotlineRequest.setEmail(email);
            parrotHotlineRequest.setFirstName(fName);
            parrotHotlineRequest.setName(lName);
            // Country is the display name of the default locale's country, written in the default
            // locale's language.
            parrotHotlineRequest.setCountry(Locale.getDefault().getDisplayCountry());
            // Indices map onto the fixed codes, for example product position 1 sends "112" and
            // problem position 5 sends "Other".
            parrotHotlineRequest.setProductId(zikList.get(currentProductPosition));
            parrotHotlineRequest.setPbDescription(pbDescription);
            parrotHotlineRequest.setRequestSubject(pbList.get(currentTypePbPosition));

            parrotHotlineRequest.setPhoneName(ParrotUtil.getDeviceName());
            parrotHotlineRequest.setPhoneOs(getString(R.string.android_os));
            parrotHotlineRequest.setAppName(getString(R.string.app_name));
            parrotHotlineRequest.setAppVersion(getString(R.string.app_version_name));

            // Get product software version SIP6.
            parrotHotlineRequest.setProductVersion(zikOptions.getSoftwareVersion().getSip6());

            // Get product serial number
            parrotHotlineRequest.setProductSerial(mCloudOptions.getProductHistory().getSerial());

            // The request must be stored before the post event is raised; updateContactStatus
            // later reads the response fields from the same shared object.
            mCloudOptions.setParrotHotlineRequest(parrotHotlineRequest);
            mCloudManager.handleRequest(CloudManager.EVENT_POST_PARROT_HOTLINE);
        }

    }

    /**
     * Applies the outcome stored on the shared request, if there is one, then clears it, so a
     * later call from onResume or the receiver finds null and does nothing. Status 204 hides the
     * form, shows the success text and turns the button into an OK that goes back. Otherwise the
     * first listed error's text is shown when an error list exists, or a generic error when it
     * does not, and the send listener is restored so the user can retry.
     */
    public void updateContactStatus() {
        ParrotHotlineRequest parrotHotlineRequest = mCloudOptions.getParrotHotlineRequest();
        if (parrotHotlineRequest != null) {
            if (parrotHotlineRequest.getAmazonStatusCode() == 204) {
                rlContents.setVisibility(View.GONE);
                bottomSend.setText(android.R.string.ok);
                bottomSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mContext.onBackPressed();
                    }
                });
                tvSuccess.setVisibility(View.VISIBLE);
            } else {
                if (parrotHotlineRequest.getErrors() != null) {
                    ToastManager.show(mContext, parrotHotlineRequest.getErrors().get(0).getSourceError());
                    bottomSend.setOnClickListener(sendClickListener);
                } else if (parrotHotlineRequest.getAmazonStatusCode() != 204) {
                    ToastManager.show(mContext, R.string.error);
                    bottomSend.setOnClickListener(sendClickListener);
                }
            }
            mCloudOptions.setParrotHotlineRequest(null);
        }
    }

    @Override
    public void onResume() {
        // Registers before reading state, closes any leftover progress dialog and preselects the
        // product from the headset. It then applies any result already stored while the receiver
        // was unregistered.
        mContext.registerReceiver(receiver, filter);
        dismissProgress();
        preselectZikVersion();
        updateContactStatus();
        trackGAScreen();
        super.onResume();
    }
}
