/*
 * Lets the user pick the headset's text-to-speech language from a list fetched from the cloud.
 * Picker value 0 means disabled and value i means list item i-1. Broadcast actions registered in
 * onCreateView are routed through onActionReceive: a new list or version reply rebuilds the picker
 * in updateData, and an estimate reply opens the update screen. When the picker stops scrolling, a
 * delayed task either sends an enable or disable command or, for a different language, asks for
 * confirmation and then requests an estimate. The list, the selected TTS and the connection state
 * are read from shared singletons, so a cached list is reused instead of fetched again.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.UpdatingFirmwareActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotNumberPicker;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.renrinix.zik2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpeechRecognitionFragment extends SettingsParentFragment {

    /**
     * Language code the headset reports, or the last selected TTS's code when that is null;
     * compared with item codes to find listIndex and to decide whether a pick needs a download.
     */
    private String currentLanguage;
    private BaseActivity mContext;
    private ZikOptions zikOptions;
    private CloudOptions mCloudOptions;
    /**
     * Cloud TTS items; item i is shown at picker value i+1.
     */
    private List<TTSItem> list;
    /**
     * Index in list of the current language, or -1 when no item matched; set by updateData.
     */
    private int listIndex;
    private Connector connector;
    private ProgressBar pbTTS;
    /**
     * Checked in setNewTtsLanguage so a second confirmation is not opened while one is showing.
     */
    AlertDialog alertDialogUpdate;
    ParrotProgressDialog progressDialog;
    private CloudManager mCloudManager;
    private ParrotNumberPicker npSpeechRecognitionLanguage;
    /**
     * Set when the progress dialog is cancelled or a request fails, so a late estimate reply does
     * not start the update; cleared again on confirmation.
     */
    boolean cancelUpdate = false;
    private ImageView ivMan;

    public SpeechRecognitionFragment() {
        mCloudOptions = CloudOptions.getInstance(getActivity());
    }

    /**
     * The pending apply is re-posted on each idle and removed when scrolling resumes or on pause,
     * so only a value that rests for 500 ms is applied.
     */
    Handler handler = new Handler();
    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            setTts();
            talkNumberPickerContentDesc();
        }
    };
    private NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener() {

        @Override
        public void onScrollStateChange(NumberPicker numberPicker, int i) {
            // Only the idle state schedules an apply; any other scroll state cancels a pending
            // one.
            if (i == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                if (!connector.isConnected()) {
                    ToastManager.show(mBaseActivity, R.string.no_zik_connection);
                } else {
                    // When disconnected the user only gets a toast and the picker keeps the new
                    // value.
                    handler.postDelayed(delayRunnable, 500);
                }
            } else {
                handler.removeCallbacks(delayRunnable);
            }
        }
    };

    private void setTts() {
        // Picks are ignored entirely while the headset is in firmware updating mode.
        if (!connector.isFirmwareUpdatingMode()) {

            // Without network even a disable pick is not sent; only the alert is shown.
            if (getActivity() != null && !NetworkUtil.isNetworkConnected(getActivity())) {
                AlertDialogManager.showNoInternetAlert(getActivity()).show();
            } else {
                int pickedValue = npSpeechRecognitionLanguage.getValue();
                // picker position 0 is the "disabled" entry
                if (pickedValue == 0) {
                    connector.sendData("/api/software/tts/disable");
                    zikOptions.setTTSEnabled(false);
                } else {
                    setNewTtsLanguage(pickedValue);
                }
            }
        }
    }


    /**
     * pickedValue must be at least 1; for example value 3 maps to list.get(2).
     */
    private void setNewTtsLanguage(int pickedValue) {
        final TTSItem tts = list.get(pickedValue - 1);
        // Picking the language already installed only re-enables TTS, with no download.
        if (tts.getLanguageCode().equals(currentLanguage)) {
            connector.sendData("/api/software/tts/enable");
            zikOptions.setTTSEnabled(true);
        } else {
            // Skipped while a confirmation dialog is still showing.
            if (alertDialogUpdate == null || !alertDialogUpdate.isShowing()) {
                ZikOptions.BatteryState batteryState = zikOptions.getBatteryLevelType();
                // For example 15% while discharging shows the toast and resets the picker, while
                // 15% while charging goes on to the confirmation.
                if (zikOptions.getmBatteryLevelInPercent() < 20 && batteryState != ZikOptions.BatteryState.CHARGING) {
                    ToastManager.show(mContext, R.string.battery_low);
                    setCurrentPickerPosition();
                } else {
                    showAlert(tts);
                }
            }
        }
    }

    /**
     * Value 0 announces only the disabled entry; other values append a suffix to the language
     * name. announceForAccessibility needs API 16, hence the version check.
     */
    public void talkNumberPickerContentDesc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String[] values = npSpeechRecognitionLanguage.getDisplayedValues();
            int pos = npSpeechRecognitionLanguage.getValue();

            if (pos == 0) {
                npSpeechRecognitionLanguage.announceForAccessibility(values[0]);
            } else {
                npSpeechRecognitionLanguage.announceForAccessibility(values[pos] + " " + selected);
            }
        }
    }

    /**
     * Cases must match the actions added to the filter in onCreateView; anything else is ignored.
     */
    private void onActionReceive(String action) {
        switch (action) {
            case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
                onReceiveParrotActionStateChanged();
                break;
            case "PARROT_ACTION_AVAILABLE_TTS":
                updateData();
                break;

            // Starts the update only if neither a cancel nor a failure happened since
            // confirmation.
            case "ACTION_ESTIMATE_TTS":
                dismissProgressDialog();
                if (!cancelUpdate) {
                    launchUpdate();
                }
                break;
            // Marks the flow cancelled so an estimate reply arriving later does not launch the
            // update.
            case "REQUEST_FAILED":
                dismissProgressDialog();
                cancelUpdate = true;
                break;
            case "/api/software/version/get":
                updateData();
                break;

            case "android.net.conn.CONNECTIVITY_CHANGE":
                requestData();
                break;
            default:
                break;
        }
    }

    /**
     * On disconnect the scroll listener is removed so picks are not applied; on connect the cached
     * list and checked flag are cleared so requestData fetches afresh.
     */
    private void onReceiveParrotActionStateChanged() {
        if (!zikOptions.isConnected()) {
            npSpeechRecognitionLanguage.setOnScrollListener(null);
        } else {
            mCloudOptions.getTtsUpdate().setChecked(false);
            mCloudOptions.getTtsUpdate().setListTtsItems(null);

            requestData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // ivMan is bound in onCreateView, which runs before onActivityCreated.
        Picasso.with(getActivity()).load(R.drawable.speech_recognition_man).into(ivMan);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        filter.addAction("PARROT_ACTION_AVAILABLE_TTS");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("ACTION_ESTIMATE_TTS");
        filter.addAction("REQUEST_FAILED");
        filter.addAction("/api/software/version/get");


        // Sets the analytics name and a receiver that forwards each intent action to
        // onActionReceive.
        initParentFragmentData();

        View rootView = inflater.inflate(R.layout.fragment_speech_recognition,
                container, false);

        // initialize variables
        mContext = (BaseActivity) getActivity();
        ivMan = (ImageView) rootView.findViewById(R.id.ivMan);
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());
        mCloudManager = CloudManager.getInstance(mContext);
        npSpeechRecognitionLanguage = (ParrotNumberPicker) (ParrotNumberPicker) rootView.findViewById(R.id.npSpeechRecognitionLanguage);
        pbTTS = (ProgressBar) rootView.findViewById(R.id.pbTTS);
        ParrotTextView mDescrText = (ParrotTextView) rootView.findViewById(R.id.tvDesc);
        mDescrText.setMovementMethod(new ScrollingMovementMethod());

        // Runs after the picker and progress bar are bound, since it changes both.
        requestData();

        return rootView;
    }

    private void initParentFragmentData() {
        screenNameForAnalytics = "TTS selection setting";
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onActionReceive(intent.getAction());
            }
        };
    }

    /**
     * pbTTS is bound in onCreateView, hence the null check.
     */
    public void displayProgress() {
        if (pbTTS != null) {
            pbTTS.setVisibility(View.VISIBLE);
        }
    }

    public void dismissProgress() {
        if (pbTTS != null) {
            pbTTS.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // The version reply comes back as the "/api/software/version/get" action, which calls
        // updateData again.
        connector.sendData("/api/system/battery/get");
        connector.sendData("/api/software/version/get");
        updateData();
        dismissProgressDialog();
        super.onResume();

    }


    /**
     * Three cases: with network and no cached list, hide the picker, show the spinner and ask the
     * cloud; with a cached list, build the picker at once; with neither, show the no-internet
     * entry.
     */
    private void requestData() {
        if (NetworkUtil.isNetworkConnected(mContext) && mCloudOptions.getTtsUpdate().getListTtsItems() == null) {

            npSpeechRecognitionLanguage.setVisibility(View.INVISIBLE);
            displayProgress();
            mCloudOptions.getTtsUpdate().setChecked(false);
            mCloudManager.handleRequest(CloudManager.EVENT_CHECK_TTS_UPDATE);
        } else if (mCloudOptions.getTtsUpdate().getListTtsItems() != null) {
            updateData();
        } else if (!NetworkUtil.isNetworkConnected(mContext)) {
            showNoInternet();
        }
    }


    /**
     * Turns the picker into a single entry; displayed values are cleared before the range shrinks
     * to 0 and set again afterwards so array and range stay in step.
     */
    public void showNoInternet() {
        String[] values = {getString(R.string.no_internet_connection)};
        npSpeechRecognitionLanguage.setDisplayedValues(null);
        npSpeechRecognitionLanguage.setMaxValue(0);
        npSpeechRecognitionLanguage.setDisplayedValues(values);
        npSpeechRecognitionLanguage.setValue(0);

        npSpeechRecognitionLanguage.setVisibility(View.VISIBLE);
        dismissProgress();
    }

    @Override
    public void onPause() {
        // cancel fires the dialog's cancel listener, which marks the update cancelled and restores
        // the picker.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        handler.removeCallbacks(delayRunnable);
        super.onPause();
    }

    /**
     * Unlike cancel, dismiss does not run the cancel listener, so cancelUpdate is untouched.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Replaces progressDialog each time; cancelling it marks the update cancelled and restores the
     * picker to the current language.
     */
    public void displayProgressDialog(String title, String mes) {

        progressDialog = ParrotProgressDialog.show(mContext, title,
                mes, true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelUpdate = true;
                setCurrentPickerPosition();
            }
        });
    }

    /**
     * Returns to 0 when disconnected, when TTS is disabled or when the current language is not in
     * the list; otherwise listIndex 2 gives value 3.
     */
    public void setCurrentPickerPosition() {
        if (zikOptions.isConnected()) {
            if (listIndex == -1 || !zikOptions.isTTSEnabled()) {
                npSpeechRecognitionLanguage.setValue(0);
            } else {
                npSpeechRecognitionLanguage.setValue(listIndex + 1);
            }
        } else {
            npSpeechRecognitionLanguage.setValue(0);
        }
    }

    protected void updateData() {
        // A completed check hides the spinner even when no list arrived.
        if (mCloudOptions.getTtsUpdate().isChecked()) {

            dismissProgress();
        }
        list = mCloudOptions.getTtsUpdate().getListTtsItems();
        if (list != null) {
            dismissProgress();

            // Falls back to the last selected TTS when the headset reports no language.
            currentLanguage = zikOptions.getSoftwareVersion().getTts();

            if (currentLanguage == null && mCloudOptions.getSelectedTTS() != null) {
                currentLanguage = mCloudOptions.getSelectedTTS().getLanguageCode();
            }

            DLog.e("SpeechRecognitionFragment", "updateData (line 256): " + currentLanguage);

            npSpeechRecognitionLanguage.setVisibility(View.VISIBLE);
            // One extra slot for the disabled entry; a list of 3 gives five-free layout of 4 names
            // and a maximum value of 3.
            String[] languages = new String[list.size() + 1];
            languages[0] = getString(R.string.disabled);
            listIndex = -1;
            for (int i = 1; i < list.size() + 1; i++) {
                TTSItem ttsItem = list.get(i - 1);
                languages[i] = ttsItem.getLanguage();

                // If several items share the code, the last one sets listIndex.
                if (ttsItem.getLanguageCode().equals(currentLanguage)) {
                    listIndex = i - 1;
                }
            }
            try {
                npSpeechRecognitionLanguage.setDisplayedValues(null);
                npSpeechRecognitionLanguage.setDisplayedValues(languages);
                npSpeechRecognitionLanguage.setMaxValue(list.size());
                npSpeechRecognitionLanguage.setMinValue(0);

                setCurrentPickerPosition();
                // The listener is attached only once a list exists, which also restores it after a
                // disconnect removed it.
                npSpeechRecognitionLanguage.setOnScrollListener(scrollListener);
                npSpeechRecognitionLanguage.setWrapSelectorWheel(true);

            } catch (Exception e1) {
                // Failures are only logged; the picker may be left partly updated.
                DLog.e("", e1.getMessage());
            }

        }
    }

    /**
     * Builds a non-cancelable yes/no dialog naming the chosen language.
     */
    public void showAlert(final TTSItem tts) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(mContext).inflate(R.layout.parrot_alert_dialog,
                null);
        alertDialogBuilder.setCancelable(false);
        alertDialogUpdate = alertDialogBuilder.create();
        alertDialogUpdate.setView(view);
        view.findViewById(R.id.btnYesNoContainer).setVisibility(View.VISIBLE);
        ParrotTextView message = (ParrotTextView) view.findViewById(R.id.message);
        message.setText(getString(R.string.update_tts_phrase_1) + tts.getLanguage()
                + getString(R.string.update_tts_phrase_2));

        // set up a button
        ParrotButton btnYes = (ParrotButton) view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isDetached()) {

                    // Records the choice in the shared options before the download, so later
                    // updateData runs treat it as the current language.
                    mCloudOptions.setSelectedTTS(tts);
                    zikOptions.getSoftwareVersion().setTts(tts.getLanguageCode());
                    zikOptions.setTTSEnabled(true);
                    alertDialogUpdate.dismiss();
                    cancelUpdate = false;
                    displayProgressDialog("", getString(R.string.loading));
                    // The reply arrives as ACTION_ESTIMATE_TTS or REQUEST_FAILED in
                    // onActionReceive.
                    mCloudManager.handleRequest(CloudManager.EVENT_ESTIMATE_TTS);

                }
            }
        });

        ParrotButton btnNo = (ParrotButton) view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Declining puts the picker back on the language in use.
                setCurrentPickerPosition();
                alertDialogUpdate.dismiss();
            }
        });

        alertDialogUpdate.show();
    }

    /**
     * Opens the firmware update screen with the value 2 under the "update" extra.
     */
    private void launchUpdate() {
        Intent intent = new Intent(getActivity(), UpdatingFirmwareActivity.class);
        intent.putExtra("update", 2);
        getActivity().startActivity(intent);
    }


}
