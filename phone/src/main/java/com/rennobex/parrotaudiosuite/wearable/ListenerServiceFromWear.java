/*
 * Handles messages the watch sends to the phone and dispatches on the message path. The first
 * message fetches a Connector and a WearConnection, and later messages reuse them. "/api/" paths
 * with a "key=value" payload update ZikOptions locally, then the UI is notified and the payload is
 * forwarded through the Connector. Other paths push state back to the watch through
 * WearConnection, save watch log bytes to a timestamped file, log a serialized throwable sent from
 * the watch, or take a microphone noise reading and send it back. The microphone listener detaches
 * itself on its first callback before sending the level.
 */
package com.rennobex.parrotaudiosuite.wearable;

import android.content.Context;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.FileHelper;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import fft.function.MicrophoneInput;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receiving data from Wear.
 */
public class ListenerServiceFromWear extends WearableListenerService {

    /** Log Tag */
    private static final String TAG = ListenerServiceFromWear.class.getSimpleName();

    /** Wearable Paths **/
    private static final String MESSAGE_EXCEPTION_PATH = "/exceptionwear/wear_error";

    /** Besides throwables, the classes a serialized throwable holds: stack frames and the suppressed list. */
    private static final List<String> EXCEPTION_PARTS = Arrays.asList(StackTraceElement.class.getName(),
            StackTraceElement[].class.getName(), ArrayList.class.getName(), "java.util.Collections$EmptyList",
            "java.util.Collections$UnmodifiableRandomAccessList", "java.util.Collections$UnmodifiableList",
            "java.util.Collections$UnmodifiableCollection");

    /**
     * Fetched on the first message and reused afterwards; every branch that calls it relies on
     * onMessageReceived having set it before the switch.
     */
    private Connector mConnector;
    /**
     * Fetched only when an "/api/" message with a non-empty payload arrives, which is the only
     * route into the two parsing helpers that also read it.
     */
    private ZikOptions mZikOptions;

    /**
     * Created on the first install or update message and reused for later counts.
     */
    Analytics mAnalytics;
    /**
     * Set on the first message; sendNoiseRecordToWear fetches the instance again itself instead of
     * relying on this field.
     */
    WearConnection wearConnection;
    /**
     * Keeps the MicrophoneInput used by the latest noise request so the listener can detach itself
     * from that same input.
     */
    private MicrophoneInput micInput;

    /**
     * The listener unregisters from micInput before forwarding the level, so later readings from
     * that input are no longer routed to the watch.
     */
    private final MicrophoneInput.OnMicrophoneInputListener mMicrophoneInputListener = new MicrophoneInput.OnMicrophoneInputListener() {

        @Override
        public void onMicrophoneInput(int currentNoiseLevel) {
            if(micInput != null){
                micInput.setOnMicrophoneInputListenerForWear(null);
            }
            sendNoiseRecordToWear(currentNoiseLevel);
        }
    };

    public ListenerServiceFromWear() {
        DLog.i(TAG, "========ListenerServiceFromWear()========");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.i(TAG, "================onCreate============");
    }

    /**
     * Null or empty paths are ignored before anything else runs. Payload bytes are turned into
     * text with new String(bytes), which uses the platform default charset. Paths that match no
     * case and do not start with "/api/" are dropped without a log.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String messageEventPath = messageEvent.getPath();
        DLog.i(TAG, "onMessageReceived: from Wear: " + messageEventPath);
        if(TextUtils.isEmpty(messageEventPath)){
            DLog.i(TAG, "TextUtils.isEmpty(messageEventPath)  RETURN");
            return;
        }

        // Both lazy lookups run before the switch because most branches below use one of them.
        if(mConnector == null){
            mConnector = Connector.getInstance(this);
        }

        if(wearConnection == null){
            wearConnection = WearConnection.getInstance(this);
        }

        switch (messageEventPath) {
            case "/update-all-wear":
                // connect() only starts an asynchronous connection when none is active; each send
                // also goes through putDataItem, which calls connect() again.
                wearConnection.connect();
                wearConnection.sendAllValuesToWear();
                break;

            case MESSAGE_EXCEPTION_PATH:
                // The map carries the serialized throwable under "exception" plus the device
                // strings that readException logs.
                DataMap exceptionDataMap = DataMap.fromByteArray(messageEvent.getData());
                readException(exceptionDataMap);
                break;

            case "/wear_logs":
                DataMap logDataMap = DataMap.fromByteArray(messageEvent.getData());
                writeLog(this, logDataMap);
                break;

            case "/wear_update":
                DLog.e("ListenerServiceFromWear", "WEAR_UPDATE");
                // Echoes the same path back with an empty data string, then records an analytics
                // count.
                wearConnection.sendData("/wear_update", "");
                if(mAnalytics == null){
                    mAnalytics = new Analytics(this);
                }
                mAnalytics.incrementCounter("", "Wear Update", "Wear Version");
                break;

            case "/wear_install":
                DLog.e("ListenerServiceFromWear", "WEAR_INSTALL");
                wearConnection.sendData("/wear_install", "");
                if(mAnalytics == null){
                    mAnalytics = new Analytics(this);
                }
                mAnalytics.incrementCounter("", "Wear Install", "Wear Version");
                break;

            case "/currentPosition":
                // The payload is the fragment index as decimal text, e.g. "2" sets position 2;
                // non-numeric text throws NumberFormatException, which is caught and logged, and
                // the UI notification is then skipped.
                String dataStr1 = new String(messageEvent.getData());
                if (!TextUtils.isEmpty(dataStr1)) {
                    try {
                        ParrotAudioSuite.setCurrentFragmentPositionForMainActivity(Integer.valueOf(dataStr1));
                        mConnector.notifyUI(messageEventPath);
                    }
                    catch(Exception e){
                        DLog.e(TAG, TAG, e);
                    }
                }
                break;

            case "/isUserLoggedIn":
                wearConnection.connect();
                wearConnection.sendToWearIsUserLoggedIn(CloudOptions.getInstance(this));
                break;

            case "/noiseLevelWearRequest":
                requestNoiseRecord(this);
                break;

            default:
                if (messageEventPath.startsWith("/api/")) {
                    byte[] data = messageEvent.getData();
                    // A missing or empty payload forwards only the path, with no local option
                    // change and no UI notification.
                    if (data == null) {
                        mConnector.sendData(messageEventPath);
                    } else {
                        String dataStr = new String(data);
                        if (TextUtils.isEmpty(dataStr)) {
                            mConnector.sendData(messageEventPath);
                        } else {

                            if (mZikOptions == null) {
                                mZikOptions = ZikOptions.getInstance(this);
                            }
                            // Only the default case clears this, so an unrecognized "/api/" path
                            // is still forwarded below but triggers no UI refresh.
                            boolean needNotifyUI = true;
                            String paramValue = null;
                            switch (messageEventPath) {

                                case "/api/audio/sound_effect/enabled/set":
                                    // Payload form "x=true": the text after the first '=' is
                                    // parsed, and anything other than "true" (any case) gives
                                    // false; a payload with no '=' throws
                                    // ArrayIndexOutOfBoundsException out of this method.
                                    paramValue = dataStr.split("=")[1];
                                    mZikOptions.setSoundEffect(Boolean.parseBoolean(paramValue));
                                    break;

                                case "/api/audio/equalizer/enabled/set":
                                    paramValue = dataStr.split("=")[1];
                                    mZikOptions.setEqualizerEnabled(Boolean.parseBoolean(paramValue));
                                    break;

                                case "/api/audio/thumb_equalizer/value/set":
                                    onReceiveMessageThumbEqValueSet(dataStr);
                                    break;

                                case "/api/audio/smart_audio_tune/set":
                                    paramValue = dataStr.split("=")[1];
                                    mZikOptions.setSmartTuneEnabled(Boolean.parseBoolean(paramValue));
                                    break;

                                case "/api/audio/preset/activate":
                                    onReceiveMessagePresetActivate(dataStr);
                                    break;

                                case "/api/audio/noise_control/enabled/set":
                                    paramValue = dataStr.split("=")[1];
                                    mZikOptions.setNoiseControlEnable(Boolean.parseBoolean(paramValue));
                                    break;

                                case "/api/audio/noise_control/set":
                                    // Payload form "type=x&value=2": pairs are read by position,
                                    // not by key, so the type must come first; here the state gets
                                    // type "x" and value 2.
                                    String[] argValue = dataStr.split("&");
                                    NoiseControlState ncState = mZikOptions.getNoiseControlState();
                                    ncState.setType(argValue[0].split("=")[1]);
                                    ncState.setValue(Integer.parseInt(argValue[1].split("=")[1]));
                                    break;

                                case "/api/audio/sound_effect/angle/set":
                                    String [] angleProducer;
                                    angleProducer  = dataStr.split("&");
                                    // The setter runs only when the payload is a single pair such
                                    // as "a=90"; extra '&' pairs skip it, but the message is still
                                    // forwarded below.
                                    if(angleProducer.length == 1){
                                        mZikOptions.setAngleSoundEffect(Integer.parseInt(angleProducer[0].split("=")[1]));
                                    }
                                    break;

                                case "/api/audio/sound_effect/room_size/set":
                                    String [] roomSizeProducer;
                                    roomSizeProducer = dataStr.split("&");
                                    // Same single-pair rule as the angle case; the value is passed
                                    // on as a string without parsing.
                                    if(roomSizeProducer.length == 1){
                                    mZikOptions.setRoomSizeSoundEffect(roomSizeProducer[0].split("=")[1]);
                                    }
                                    break;

                                default:
                                    needNotifyUI = false;
                                    break;
                            }

                            if (needNotifyUI) {
                                mConnector.notifyUI(messageEventPath);
                            }
                            // The raw payload is forwarded after the local update, with false as
                            // the third argument.
                            mConnector.sendData(messageEventPath, dataStr, false);
                        }
                    }
                }
        }
    }

    /**
     * Parses "k=v1,v2,..." into a seven-slot array. Extra values are ignored and missing ones stay
     * 0.0, e.g. "eq=1,2" gives [1,2,0,0,0,0,0].
     */
    private void onReceiveMessageThumbEqValueSet(String dataStr){
        float[] thumbEQ = new float[7];
        String[] thumbEQStrings = dataStr.split("=")[1].split(",");
        for(int i = 0; i < thumbEQ.length && i < thumbEQStrings.length; i++) {
            thumbEQ[i] = Float.parseFloat(thumbEQStrings[i]);
        }

        mZikOptions.setThumbEQ(thumbEQ);
    }

    /**
     * An enable value of 1 selects the preset id, and any other number stores -1, e.g.
     * "id=4&enable=0" stores -1. The UI is told through the "current/get" path here, and the
     * caller then notifies again under the activate path.
     */
    private void onReceiveMessagePresetActivate(String dataStr){
        String split;
        DLog.i(TAG, "AUDIO_PRESET_ACTIVATE, dataStr: " + dataStr);
        // data format: id=<id>&enable=<0|1>
        split = dataStr.split("&")[0];
        int presetId = Integer.parseInt(split.split("=")[1]);
        split = dataStr.split("&")[1];
        int presetEnable = Integer.parseInt(split.split("=")[1]);
        DLog.i(TAG, "id: " + presetId);
        DLog.i(TAG, "enable: " + presetEnable);
        mZikOptions.setCurrentPresetId(presetEnable == 1 ? presetId : -1);
        mConnector.notifyUI("/api/audio/preset/current/get");
    }

    /**
     * Writes the "logs" byte array of the map to a file in the configured "wear_logs" directory,
     * creating the directory if it is missing. The file name carries a timestamp formatted in the
     * default time zone. Nothing is written when the context is null, the directory cannot be
     * made, or the map or its logs are null.
     */
    private void writeLog(Context context, DataMap dataMap){
        DLog.i(TAG, "writeLog");
        if(context != null) {
            File logDir = new File(FileHelper.configuredAbsoluteFilePath(context, "wear_logs"));
            if (logDir.exists() || logDir.mkdirs()) {
                String nameFile;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                    String gmtTime = sdf.format(new Date());
                    nameFile = "zik_2_evo_wear.log." + gmtTime;
                } catch (Exception e) {
                    DLog.e(TAG, TAG, e);
                    // The fallback name is the epoch milliseconds alone, without the log prefix.
                    nameFile = String.valueOf(System.currentTimeMillis());
                }
                if(dataMap != null) {
                    byte[] logBytes =  dataMap.getByteArray("logs");
                    if (logBytes != null) {
                        try {
                            File myFile = new File(logDir.getAbsolutePath() + File.separator + nameFile);
                            // Names have one-second resolution, so two logs written in the same
                            // second keep only the later one.
                            if (myFile.exists()) {
                                myFile.delete();
                            }
                            myFile.createNewFile();
                            FileOutputStream fout = new FileOutputStream(myFile);
                            fout.write(logBytes);
                            fout.close();
                        } catch (Exception e) {
                            DLog.e(TAG, TAG, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deserializes the throwable through a filtering ObjectInputStream and logs its message with
     * the device fields from the map. Errors, including a rejected class, are logged and otherwise
     * ignored.
     */
    private void readException(DataMap dataMap) {
        byte[] exceptionData = dataMap.getByteArray("exception");
        ByteArrayInputStream bis = new ByteArrayInputStream(exceptionData);
        ObjectInputStream in;
        Throwable throwable;
        try {
            in = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The class is resolved first and then rejected unless it is a Throwable
                    // subtype or is listed in EXCEPTION_PARTS. A rejection surfaces as
                    // InvalidClassException, which is an IOException and is caught below.
                    Class<?> type = super.resolveClass(desc);
                    if (!Throwable.class.isAssignableFrom(type) && !EXCEPTION_PARTS.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of a throwable");
                    }
                    return type;
                }
            };
            throwable = (Throwable) in.readObject();

            DLog.i(TAG, "!!! mExceptionWearHandler: null");
            DLog.i(TAG, "Error from Wear: " + throwable.getMessage() +
                        ", manufacturer: " + dataMap.getString("manufacturer") +
                        ", model: " + dataMap.getString("model") +
                        ", product: " + dataMap.getString("product") +
                        ", board: " + dataMap.getString("board") +
                        ", fingerprint: " + dataMap.getString("fingerprint"));

        } catch (IOException | ClassNotFoundException e) {
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * If the input reports itself alive, the listener is attached to get its next reading.
     * Otherwise the listener is attached before runOnce() starts a single measurement, so it is in
     * place when the measurement reports.
     */
    private void requestNoiseRecord(Context context){
        micInput = MicrophoneInput.getInstance(context);

        if(micInput != null && micInput.isAlive()){
            micInput.setOnMicrophoneInputListenerForWear(mMicrophoneInputListener);
        }
        else{
            micInput = MicrophoneInput.getInstance(context);
            micInput.setOnMicrophoneInputListenerForWear(mMicrophoneInputListener);
            micInput.runOnce();
        }
    }

    /**
     * Sends the level as an int under the key "/noiseLevelWearRequest" on the path of the same
     * name, connecting first if needed.
     */
    private void sendNoiseRecordToWear(int currentNoiseLevel){
            wearConnection = WearConnection.getInstance(this);
            wearConnection.connect();
            DLog.i(TAG, "sendNoiseRecordToWear, currentNoiseLevel: " + currentNoiseLevel);
            wearConnection.sendDataToWear("/noiseLevelWearRequest", "/noiseLevelWearRequest", currentNoiseLevel);
    }
}
