/*
 * Lets the user rename the connected headset from a text field. Each valid edit of 1 to 35
 * characters is held for one second and then sent as a friendly-name set command through
 * Connector. Replies come back as broadcasts and go to onReceiveAction, where requestCounter
 * tracks the sends still waiting for an answer. Only the reply that brings the counter to zero
 * stores the name in ZikOptions, or marks the field as an error if it failed. updateData fills the
 * field from ZikOptions, and onPause sends a shortened name when the text is too long.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

/**
 * Relies on the filter, receiver and screenNameForAnalytics fields of the parent class, which this
 * fragment fills in onCreateView.
 */
public class ZikNameFragment extends SettingsParentFragment {

    private Connector connector;
    private ZikOptions zikOptions;
    private BaseActivity baseActivity;

    private EditText etZikName;
    Handler handler = new Handler();
    /**
     * Counts sends not yet answered by a set or failure broadcast. E.g. sending A and then AB
     * gives 2; the reply for A drops it to 1 and stores nothing, and the next reply drops it to 0
     * and stores AB.
     */
    int requestCounter = 0;
    String lastSentName;
    String afterTextChanged;
    /**
     * Raised while updateData writes into the field, because setText fires afterTextChanged
     * straight away; while it is raised the watcher sends nothing.
     */
    boolean freezeInput;
    Runnable sendNameRunnable = new Runnable() {
        @Override
        public void run() {
            // afterTextChanged is read when the runnable runs, so the text sent comes from the
            // latest edit, not from the edit that scheduled this run.
            requestCounter++;
            lastSentName = afterTextChanged;
            connector.sendData("/api/bluetooth/friendlyname/set", "?arg=" + lastSentName);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(R.layout.fragment_zik_name, container, false);

        baseActivity = (BaseActivity) getActivity();
        // These are the broadcasts this screen reacts to; the third one is the failure action and
        // is spelled as it stands.
        filter.addAction("/api/bluetooth/friendlyname/get");
        filter.addAction("/api/bluetooth/friendlyname/set");
        filter.addAction("frinedly_name_failed");
        // Sets the receiver so that every matched broadcast ends up in onReceiveAction.
        initParentFragmentData();
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());

        etZikName = (EditText) rootView.findViewById(R.id.etZikName);
        etZikName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                onZikNameAfterTextChanged(s);
            }
        });

        return rootView;
    }

    /**
     * Validate the typed name and send it to the device after a short delay
     */
    private void onZikNameAfterTextChanged(final Editable s) {
        // With no headset connected, edits only show a toast and nothing is stored or scheduled.
        if (!zikOptions.isConnected()) {
            ToastManager.show(mBaseActivity, R.string.no_zik_connection);
        } else if (!freezeInput) {
            afterTextChanged = s.toString();
            // Empty text, or text longer than 35 characters, is marked as an error and not
            // scheduled.
            if (TextUtils.isEmpty(afterTextChanged)
                    || afterTextChanged.length() > 35) {
                highlightError();
            } else {
                refreshInput();
                // Each valid edit cancels the pending send and restarts the one-second delay. So
                // five letters typed 200 ms apart give a single send, one second after the last
                // letter.
                handler.removeCallbacks(sendNameRunnable);
                handler.postDelayed(sendNameRunnable, 1000L);
            }
        }
    }

    /**
     * Init data that needs for parental fragment
     */
    private void initParentFragmentData() {
        screenNameForAnalytics = "Zik Name setting";
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveAction(intent.getAction());
            }
        };
    }


    /**
     * Receive action and do corresponding logic
     *
     * @param action
     */
    private void onReceiveAction(final String action) {
        switch (action) {
            case "/api/bluetooth/friendlyname/set":
                requestCounter--;
                if (requestCounter == 0) {
                    // Only the answer to the most recent send stores the name and refreshes the
                    // side menu status.
                    zikOptions.setFriendlyName(lastSentName);
                    baseActivity.upgradeLeftMenuZikStatus();
                }
                break;
            case "/api/bluetooth/friendlyname/get":
                updateData();
                break;
            case "frinedly_name_failed":
                requestCounter--;
                // A failure is shown only when no newer send is still waiting for its answer.
                if (requestCounter == 0) {
                    highlightError();
                }
                break;
        }
    }

    /**
     * Highlight border of edittext as red
     */
    private void highlightError() {
        etZikName.setBackgroundResource(AppConfig.getImageResourceId(baseActivity,
                R.attr.edittext_with_stroke_error));
        // Padding is set again because setting a background drawable can replace the view's
        // padding. The tag true marks the field as being in the error state.
        etZikName.setPadding(20, 0, etZikName.getPaddingRight(), 0);
        etZikName.setTag(true);
    }

    /**
     * Refresh edittext input as non-error
     */
    private void refreshInput() {
        etZikName.setBackgroundResource(R.drawable.edt_preset_black);
        etZikName.setPadding(20, 0, etZikName.getPaddingRight(), 0);
        // The tag false marks the field as valid again.
        etZikName.setTag(false);
    }


    @Override
    public void onResume() {
        updateData();
        super.onResume();
    }


    @Override
    public void onPause() {
        // Text longer than 35 characters, e.g. 40, is cut to its first 35. It is sent at once
        // without the delay and stored locally without waiting for a reply.
        if (!TextUtils.isEmpty(afterTextChanged)
                && afterTextChanged.length() > 35) {
            lastSentName = afterTextChanged.substring(0, 35);
            connector.sendData("/api/bluetooth/friendlyname/set",
                    "?arg=" + lastSentName);
            zikOptions.setFriendlyName(lastSentName);
            baseActivity.upgradeLeftMenuZikStatus();
        }
        super.onPause();
    }

    protected void updateData() {
        if (zikOptions.isConnected()) {
            // Without this flag, the setText below would fire the watcher and send the loaded name
            // back to the headset.
            freezeInput = true;
            setEditTextFriendlyName(zikOptions.getFriendlyName());
            freezeInput = false;
        }
    }

    /**
     * Show name in edittext
     * @param name
     */
    private void setEditTextFriendlyName(final String name) {
        refreshInput();
        etZikName.setText(name);
        // Moves the cursor after the last character of the loaded name.
        etZikName.setSelection(name.length());
    }
}
