/*
 * Keeps a single request pipeline between the app and a Bluetooth audio device. Callers queue API
 * paths with sendData, and the head of the queue is sent through BTManager. That head stays in the
 * queue until its reply or failure comes back through HandlerBT. Each reply is parsed on a
 * thread-pool ParsingTask. The task updates the shared ZikOptions and CloudOptions, mirrors values
 * to the wearable, broadcasts the API path as an intent action, and then calls executeNextTask to
 * drop the answered head and send the next one. Connection changes clear the queues and, on
 * connect, queue a fixed start-up burst of queries. Firmware packet replies go to UpdateManager
 * instead.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.database.TableFeaturedPresetAdapter;
import com.rennobex.parrotaudiosuite.database.TablePINumber;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.PiNumber;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ProductHistory;
import com.rennobex.parrotaudiosuite.entity.ZikFwUpdate;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.rennobex.parrotaudiosuite.xmlparser.BatteryState;
import com.rennobex.parrotaudiosuite.xmlparser.MesState;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseLevel;
import com.rennobex.parrotaudiosuite.xmlparser.Notify;
import com.rennobex.parrotaudiosuite.xmlparser.PresetCounter;
import com.rennobex.parrotaudiosuite.xmlparser.SoundEffect;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.rennobex.parrotaudiosuite.xmlparser.Version;
import com.rennobex.parrotaudiosuite.xmlparser.ZikXmlParser;
import com.google.android.gms.wearable.DataMap;
import com.renrinix.zik2.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Public send and state methods synchronize on this object, while ParsingTask runs on pool threads
 * and calls back into sendData, executeNextTask and the shared option objects. The request queue
 * is a concurrent queue so those two sides can both touch it.
 */
public class Connector {
    private static final String TAG = Connector.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept from then on; only the Context given on the first
     * call is stored.
     */
    private static Connector mInstance;
    /**
     * Message codes in msg.what that HandlerBT.handleMessage dispatches on; any other code is
     * ignored there.
     */
    protected static final int MSG_BT_STATE_CHANGED = 0;
    protected static final int MSG_BT_RESPONSE = 1;
    protected static final int MSG_BT_REQUEST_FAIL = 2;
    protected static final int MSG_BT_CONNECTING_FAIL = 3;
    protected static final int MSG_BT_CONNECTION_LOST = 4;
    protected static final int MSG_BT_FIRMWARE = 5;

    /**
     * Connector-level states. setState folds ST_CONNECTING into ST_NOT_CONNECTED, so getState only
     * ever returns 0 or 2.
     */
    public static final int ST_CONNECTED = 2;
    public static final int ST_CONNECTING = 1;
    public static final int ST_NOT_CONNECTED = 0;

    /**
     * Modes for startUpdate: UPDATE_FIRMWARE reads size, version and URL from the firmware update
     * info, and UPDATE_TTS reads them from the selected TTS item.
     */
    public static final int UPDATE_FIRMWARE = 1;
    public static final int UPDATE_TTS = 2;
    /**
     * Broadcast actions sent through notifyUI alongside the many actions that are plain API paths.
     */
    public static final String ACTION_NEW_ZIK_ID = "new_zik_id";
    public static final String ACTION_NEW_ZIK_ID_FAILED = "new_zik_id_failed";
    public static final String ACTION_NEW_DEVICE_TYPE = "new_device_type";
    public static final String ACTION_DEVICE_TYPE_GET = "device_type_get";
    /**
     * Sent through notifyUI after HandlerBT applies a connected or not-connected state.
     */
    public static final String PARROT_ACTION_CHANGE_STATE = "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE";
    /**
     * Extra key under which setState puts the new state value on the intent it broadcasts.
     */
    public static final String PARROT_EXTRA_STATE = "state";
    public static final String ACTION_FRIENDLY_NAME_FAILED = "frinedly_name_failed";
    /**
     * Prefix for single-value arguments; ARG + "abc" yields "?arg=abc" as the request data.
     */
    public static final String ARG = "?arg=";
    /**
     * True while stored presets are pushed to the device one by one. parseAudioPresetClearAll sets
     * it; it is cleared when the sync queue empties, in restartSyncPreset, and when clear_all
     * handling throws.
     */
    private boolean syncPresetInProgress = false;
    /**
     * Last mode passed to startUpdate, stored even when the update is refused because one is
     * already running.
     */
    int updateMode;
    private Context mContext;
    /**
     * The head is the request currently in flight. It is removed only by executeNextTask, after
     * its reply, an error header or a request-fail message. sendData starts a send only when the
     * newly added request is the sole element.
     */
    private final Queue<Request> mRequestsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Error headers received from the device, with the query part and any leading "GET " removed
     * from the path. Callers read it through getErrorQueue, and it is emptied on disconnect and at
     * start-up.
     */
    private final Queue<MesState> mErrorQueue = new ConcurrentLinkedQueue<>();
    private int mState = ST_NOT_CONNECTED;
    private ZikOptions zikOptions;
    private BTManager mBt;
    private UpdateManager mUpdateManager;
    private CloudManager mCloudManager;
    private CloudOptions mCloudOptions;
    private WearConnection mWearConnection;


    /**
     * BTManager reports to a handler that holds only a weak reference back to this Connector. mBt
     * is built before UpdateManager because the update manager receives it. The wear connection is
     * opened straight away, so wear mirroring works even before a device connects.
     */
    protected Connector(Context con) {
        mContext = con;
        HandlerBT mHandlerBT = new HandlerBT(this);
        mBt = new BTManager(mHandlerBT, mContext);
        zikOptions = ZikOptions.getInstance(mContext);
        mCloudOptions = CloudOptions.getInstance(mContext);
        mUpdateManager = new UpdateManager(mContext, this, mBt);
        mCloudManager = CloudManager.getInstance(mContext);
        mWearConnection = WearConnection.getInstance(mContext);
        mWearConnection.connect();


    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance; the con
     * argument is ignored once it exists.
     */
    public static synchronized Connector getInstance(Context con){
        if (mInstance == null){
            mInstance = new Connector(con);
        }
        return mInstance;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Applies a Bluetooth-level state change to the Connector, resets cached device values, and
     * tells the UI and the wearable whether the device is connected.
     */
    private synchronized void setState(int state) {
        DLog.d(TAG, "Set state " + mState + " -> " + state);
        mState = state;
        // With no link, queued requests can never be answered, so both queues are dropped. A later
        // connect then starts from an empty queue.
        if (mState == ST_NOT_CONNECTED)  {
            mRequestsQueue.clear();
            mErrorQueue.clear();
        }
        // Runs on every transition, connected included. On connect, onHandleStateChanged calls
        // startRequest right after this, so the start-up queries follow the reset.
        zikOptions.clean();

        // Listeners only ever get two states; a connecting report is published as not connected.
        if (mState == ST_CONNECTING) {
            mState = ST_NOT_CONNECTED;
        }

        if (mState == ST_NOT_CONNECTED || mState == ST_CONNECTED) {
            Intent intent = new Intent();
            intent.putExtra(PARROT_EXTRA_STATE, mState);
            zikOptions.setConnected(mState == ST_CONNECTED);
            DLog.v(TAG, "sendDataToWear mState: " + (mState == ST_CONNECTED));
            mWearConnection.sendDataToWear("/state", "mState", mState == ST_CONNECTED);

            // A failing broadcast is logged and swallowed, so the state already set above stays in
            // effect.
            try {
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                DLog.e(TAG, e.getMessage(), e);
            }
        }

    }

    public boolean isZikSyncInProgress() {
        return syncPresetInProgress;    
    }

    /**
     * Aborts a running preset sync: clears the flag, empties the sync queue and tells the device
     * to stop synchro. getQueueForSync must return a ConcurrentLinkedQueue, or the cast throws
     * ClassCastException.
     */
    public void restartSyncPreset() {
        syncPresetInProgress = false;
        ConcurrentLinkedQueue<PresetConfig> queue = (ConcurrentLinkedQueue<PresetConfig>) zikOptions.getQueueForSync();
        // Locks the same queue object that trySyncPreset and finishDownloadingPreset lock while
        // removing their head element.
        synchronized (queue) {
            queue.clear();
        }
        sendData("/api/audio/preset/synchro/stop");
    }
    
    public boolean isConnected(){
        return mState == ST_CONNECTED;
    }

    /**
     * Only starts the Bluetooth lookup; the outcome arrives later as MSG_BT_STATE_CHANGED on
     * HandlerBT.
     */
    public synchronized void connect() {
        mBt.lookup();
    }

    public synchronized void disconnect() {
        mBt.disconnect();
    }

    /**
     * Request without data and without wear mirroring; executeTask sends it with
     * Protocol.getRequestZik.
     */
    public synchronized void sendData(String api) {
        sendData(api, null, false);
    }

    /**
     * Request with data, always mirrored to the wearable, even when data is null.
     */
    public synchronized void sendData(String api, String data) {
        sendData(api, data, true);
    }

    /**
     * Wear mirroring happens whatever the link state. The device request is queued only while
     * connected and not in firmware-updating mode; otherwise it is dropped without notice.
     */
    public synchronized void sendData(String api, String data, boolean sentToWear) {
        if (sentToWear) {
            sendStringDataToWear(api, data);
        }

        if(mState == ST_CONNECTED && !isFirmwareUpdating()) {
            DLog.d(TAG, "put to stack api = " + "|" + api + "|" + " data = " + "|"+ data + "|");
            mRequestsQueue.add(new Request (api, data));
            // Only a request that lands in an empty queue is sent here. For example, in the
            // start-up burst the first call makes the size 1 and is sent. The second makes it 2
            // and waits until the first reply triggers executeNextTask.
            if (mRequestsQueue.size() == 1) {
                executeTask();
            }
        }
    }

    /**
     * Fetches the wear connection again if the field is null, then forwards path and data
     * unchanged.
     */
    public void sendStringDataToWear(String api, String data) {
        if (mWearConnection == null) {
            mWearConnection = WearConnection.getInstance(mContext);
        }
        mWearConnection.sendData(api, data);
    }

    /**
     * Drops the head, which is the request just answered or failed, then sends the new head.
     * remove() on an empty queue throws NoSuchElementException; that is logged, and executeTask
     * then only logs that the queue is empty.
     */
    private void executeNextTask() {
        synchronized (mRequestsQueue) {
            try {
                mRequestsQueue.remove();
            } catch (Exception ex) {
                DLog.e(TAG, "execute next task but it is already empty", ex);
            }
        }
        executeTask();
    }

    public Queue<MesState> getErrorQueue() {
        return mErrorQueue;
    }

    /**
     * Sends the head without removing it, so the reply handler can still see it; for example,
     * handleError peeks at it for the colour retry. If BTManager is not connected, nothing is sent
     * and the head stays queued.
     */
    private void executeTask() {
        if (mRequestsQueue.isEmpty()) {
            DLog.d(TAG, "execute task, stack is empty");
        } else {
            String api = mRequestsQueue.element().getPath();
            String data = mRequestsQueue.element().getData();
            if (mBt.getState() == BTManager.ST_CONNECTED) {
                byte[] req = null;
                // Requests that carry data use the argument form of the protocol frame; requests
                // without data use the plain form.
                if (data != null) {
                    req = Protocol.getRequestZikWithArgs(api, data);
                } else {
                    req = Protocol.getRequestZik(api);
                }
                mBt.send(req);
            }
        }
    }

    private void startRequest() {
        zikStartRequest();
    }

    /**
     * Clears both queues, then queues the start-up queries in order. The first sendData starts
     * transmission, and every later one waits for the replies in front of it. Replies trigger
     * further requests: the device-type reply can start cloud checks, and the bt_address reply
     * starts the account and preset checks.
     */
    public void zikStartRequest() {
        mRequestsQueue.clear();
        mErrorQueue.clear();
        
        // Stops the installation timer before any query is queued.
        mUpdateManager.stopZikInstallationTimerOnConnect();
        
        sendData("/api/system/device_type/get");
        // Asked with "?version=2" first. If the device answers with an error, handleError queues a
        // plain colour query without data.
        sendData("/api/system/color/get", "?version=2");
        sendData("/api/software/version/get");
        sendData("/api/features/get");
        sendData("/api/bluetooth/friendlyname/get");
        sendData("/api/system/battery/get");
        sendData("/api/system/texture/get");
        sendData("/api/audio/equalizer/enabled/get");
        sendData("/api/audio/sound_effect/enabled/get");
        sendData("/api/audio/noise_control/enabled/get");
        sendData("/api/audio/noise_control/get");
        sendData("/api/system/pi/get");
        sendData("/api/audio/preset/current/get");
        sendData("/api/audio/thumb_equalizer/value/get");
        sendData("/api/audio/source/get");
        sendData("/api/audio/track/metadata/get");
        sendData("/api/audio/sound_effect/get");
        sendData("/api/flight_mode/get");
        sendData("/api/audio/smart_audio_tune/get");
        sendData("/api/audio/noise_control/phone_mode/get");
        sendData("/api/system/auto_connection/enabled/get");
        sendData("/api/system/auto_power_off/get");
        sendData("/api/system/head_detection/enabled/get");
        // Reports the app's version name to the device as "?arg=" followed by the string resource
        // value.
        sendData("/api/appli_version/set", ARG + mContext.getResources().getString(R.string.app_version_name));
        sendData("/api/audio/preset/bypass/get");
        sendData("/api/software/tts/get");

        sendData("/api/audio/sound_effect/mode/get");
        sendData("/api/audio/delay/get");
        sendData("/api/audio/preset/cancel_producer");
        // Queued last. Its reply compares the device address with the stored one and chains
        // username set or get, and possibly clear_all, which rebuilds the presets.
        sendData("/api/system/bt_address/get");

    }

    /**
     * Broadcasts an intent whose action is the given string. Receivers therefore usually filter on
     * the API path that was just answered.
     */
    public void notifyUI(String action) {
        DLog.i(TAG, "notifyUI: " + action);
        Intent intent = new Intent();
        intent.setAction(action);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Returns false when no BTManager exists; otherwise reads BTManager's firmware-updating flag.
     */
    public boolean isFirmwareUpdatingMode() {
        if (mBt != null) {
            return mBt.getFimwareUpdatingMode();
        }
        return false;
    }

    public void setFirmwareUpdating(boolean updating) {
        if (mBt != null) {
            mBt.setFimwareUpdatingMode(updating);
        }
    }
    
    public int getUpdateMode() {
        return updateMode;
    }

    /**
     * updateMode is stored before the check, even if the update is then refused. The update starts
     * only when no firmware transfer is running and UpdateManager is not already downloading; an
     * unknown mode does nothing.
     */
    public void startUpdate(int mode) {
        updateMode = mode;
        boolean cond = mBt.getFimwareUpdatingMode() || mUpdateManager.isFirmwareDownloading();
        if (!cond) {
            DLog.v(TAG, "Start update!!!");
            switch (mode) {
                case UPDATE_FIRMWARE:
                    ZikFwUpdate zikUpdate = zikOptions.getZikFwUpdate();
                    mUpdateManager.startNewUpdate(zikUpdate.getSizeAvailableUpdate(), zikUpdate.getAvailableUpdate(), zikUpdate.getUrlAvailableUpdate());
                    break;
                case UPDATE_TTS:
                    TTSItem tts = mCloudOptions.getSelectedTTS();
                    mUpdateManager.startNewUpdate(tts.getSize(), tts.getVersion(), tts.getUrl());
                    break;
            }
        } else {
            DLog.v(TAG, "Update already works!!!");
        }
    }

    /**
     * False when there is no UpdateManager.
     */
    public boolean isFirmwareDownloading() {
        return (mUpdateManager != null && mUpdateManager.isFirmwareDownloading());
    }
    
    public boolean isFirmwareTransferingToZik() {
        return (mUpdateManager != null && mUpdateManager.isFirmwareUpdatingToZik());
    }
    
    public void setUpdatingPause(boolean isPause) {
        if (mUpdateManager != null) {
            mUpdateManager.setPause(isPause);
        }
    }
    
    /**
     * A running download is aborted first; only when no download runs is a transfer to the device
     * aborted. With neither running, nothing happens.
     */
    public void cancelDownloadingOrUpdating(){
        if(mUpdateManager.isFirmwareDownloading()) {
            mUpdateManager.abortDownloadingFwOrTts();
        } else if(mUpdateManager.isFirmwareUpdatingToZik()) {
            mUpdateManager.abortTransferFwOrTts();
        }
    }

    /**
     * Same flag as isFirmwareUpdatingMode. sendData checks it, so no request is queued while it is
     * set.
     */
    public boolean isFirmwareUpdating() {
        return mBt.getFimwareUpdatingMode();
    }
    
    /**
     * Every reply gets its own AsyncTask on the shared thread pool. Parsing, cache updates and the
     * executeNextTask that follows all run off the handler's thread.
     */
    protected void parseResponse(String mes) {
        ParsingTask parsingTask = new ParsingTask();
        parsingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mes);
    } 
    
    /**
     * Parses one reply string and routes it to a notification, error or success path; the
     * background method returns nothing.
     */
    private class ParsingTask extends AsyncTask<String, Void, Void>{
        /**
         * DataMap key carrying the ordinal of ZikOptions.BatteryState in the battery data sent to
         * the wearable.
         */
        private static final String BATTERY_LEVEL_TYPE = "batteryLevelType";

        @Override
        protected Void doInBackground(String... params) {
            parsResponse(params[0]);
            return null;
        }

        /**
         * Notification paths are treated as hints: each path is re-queried by queuing it as a
         * request. After that, the header decides whether the reply is an error or a result. When
         * loadHeader returns null, the queue is not advanced here.
         */
        private void parsResponse(String xml) {
            ZikXmlParser parser = new ZikXmlParser();
            Notify notify = parser.loadNotify(xml);
            List<String> listNotif = notify.getPathNotify();
            // Each notified path is queued as a plain request, without data and without wear
            // mirroring.
            if (listNotif != null && !listNotif.isEmpty()){
                for(int i = 0; i < listNotif.size(); i++){
                    String pathNotif = listNotif.get(i);
                    DLog.w(TAG, "Zik notify api = " + pathNotif);
                    sendData(pathNotif);
                }
                // A reply that only notifies returns without executeNextTask, so the request in
                // flight stays at the head and waits for its own reply.
                if(!notify.isEmbedded()){
                    return;
                }
            }
            MesState mesState = parser.loadHeader(xml);
            if (mesState != null){
                String apiNoError = mesState.getPath();
                // The query is cut off before dispatch; for example, "/api/audio/noise/get?arg=x"
                // becomes "/api/audio/noise/get".
                if (apiNoError.contains("?")){
                    apiNoError = apiNoError.substring(0, apiNoError.indexOf("?"));
                }

                // Error headers are stored with the cleaned path so callers can see which API
                // failed, and handleError still advances the queue.
                if (mesState.isError()) {
                    apiNoError = removeGetApiString(apiNoError);
                    mesState.setPath(apiNoError);
                    mErrorQueue.add(mesState);
                    handleError(apiNoError);
                    
                } else {
                    parsZik(apiNoError, xml);
                }
            }
        }

        /**
         * Drops the first four characters when the path starts with "GET". For example, "GET
         * /api/system/color/get" becomes "/api/system/color/get". A string shorter than three
         * characters makes substring throw.
         */
        private String removeGetApiString (String api) {
            String result = api;
            if("GET".equals(api.substring(0, 3))){
                result = api.substring(4, api.length());
            }
            return result;
        }

        /**
         * Used when a preset download fails during sync: drops the failed preset at the head and
         * then sends the next preset. When none is left, it clears the flag and sends synchro
         * stop. An empty queue is left as it is.
         */
        private void trySyncPreset(ConcurrentLinkedQueue<PresetConfig> queue) {
            if(!queue.isEmpty()) {
                synchronized (queue) {
                    queue.remove();
                }

                if(!queue.isEmpty()) {
                    PresetConfig nextPreset = queue.element();
                    sendData("/api/audio/preset/download", nextPreset.toZikStringDownload());
                } else {
                    syncPresetInProgress = false;
                    sendData("/api/audio/preset/synchro/stop");
                }
            }
        }


        /**
         * During a sync, the failed preset is skipped so the rest still go out. Outside a sync,
         * the download came from a single save, so the last stored preset row is deleted and the
         * UI gets ACTION_NEW_ZIK_ID_FAILED. Exceptions in either branch are logged.
         */
        private void onHandleErrorDownloadPreset() {
            TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
            if (syncPresetInProgress) {
                ConcurrentLinkedQueue<PresetConfig> queue = (ConcurrentLinkedQueue<PresetConfig>) zikOptions.getQueueForSync();
                try {
                    trySyncPreset(queue);
                } catch (Exception ex) {
                    DLog.e(TAG, TAG, ex);
                }
            } else {
                try {
                    tablePresetAdapter.deleteLastPreset();
                    notifyUI(ACTION_NEW_ZIK_ID_FAILED);
                } catch (Exception ex) {
                    DLog.e(TAG, TAG, ex);
                }
            }
        }

        /**
         * Reacts to an error reply for a few paths, then always calls executeNextTask, so the
         * failed request leaves the queue. Paths without a case only advance the queue.
         */
        private void handleError(String apiNoError) {
            switch (apiNoError) {
                case "/api/audio/preset/save":
                    // A save error still marks the preset as saved in CloudOptions and notifies
                    // listeners of the save path.
                    mCloudOptions.setPresetSaved(true);
                    notifyUI("/api/audio/preset/save");
                    break;
                case "/api/audio/preset/download":
                    onHandleErrorDownloadPreset();
                    break;
                case "/api/audio/preset/remove":
                    // After a failed remove, the stored preset counter is moved up by one locally.
                    zikOptions.setPresetCounter(zikOptions.getPresetCounter()+1);
                    break;
                case "/api/bluetooth/friendlyname/set":
                    notifyUI(ACTION_FRIENDLY_NAME_FAILED);
                    break;
                case "/api/system/color/get":
                    // The failed request is still the head, so peek returns it. For example,
                    // "?version=2" fails: its data is not null, so a plain get is queued behind
                    // it, and executeNextTask below drops the failed one and sends the retry. If
                    // the plain get also fails, its data is null and no further retry is made.
                    Request failedRequest = mRequestsQueue.peek();
                    if (failedRequest != null && failedRequest.getData() != null) {
                        sendData("/api/system/color/get");
                    }
                    break;
                case "/api/system/texture/get":
                    // Texture falls back to the value 1 when the device rejects the query, and the
                    // UI is still told.
                    zikOptions.setTexture(1);
                    notifyUI("/api/system/texture/get");
                    break;
            }
            executeNextTask();
            DLog.i("Connector.No broadcasts.", "ERROR !!!!!! " + apiNoError);
        }

        /**
         * Boolean.parseBoolean is true only for "true", ignoring case. A null value leaves the
         * cache unchanged and sends nothing to the wearable or the UI.
         */
        private void parseEqEnabledGet(ZikXmlParser parser, String xml) {
            String state = parser.loadEnabled(xml);
            if (state != null) {
                boolean equalizer = Boolean.parseBoolean(state);
                zikOptions.setEqualizerEnabled(equalizer);
                mWearConnection.sendDataToWear("/api/audio/equalizer/enabled/get", "mEqualizer", equalizer);
                notifyUI("/api/audio/equalizer/enabled/get");
            }
        }

        /**
         * Same pattern as the equalizer flag, for the sound-effect enabled flag.
         */
        private void parseConcertHallEnabledGet(ZikXmlParser parser, String xml) {
            String concertHallState = parser.loadEnabled(xml);
            if (concertHallState != null) {
                boolean soundEffect = Boolean.parseBoolean(concertHallState);
                zikOptions.setSoundEffect(soundEffect);
                mWearConnection.sendDataToWear("/api/audio/sound_effect/enabled/get", "mSoundEffect", soundEffect);
                notifyUI("/api/audio/sound_effect/enabled/get");
            }
        }

        /**
         * Unlike the enabled-flag parsers, the UI is notified even when the parser returns null,
         * which leaves the stored mode unchanged.
         */
        private void parseAudioAncPhoneModeGet(ZikXmlParser parser, String xml) {
            ZikOptions.NOISE_MODE currentState = parser.loadTelephonyANC(xml);
            if (currentState != null){
                zikOptions.setNoiseTelephonyState(currentState);
            }
            notifyUI("/api/audio/noise_control/phone_mode/get");
        }

        /**
         * The whole noise-control state object is cached and sent to the wearable as a DataMap;
         * null changes nothing.
         */
        private void parseNoiseControlGet(ZikXmlParser parser, String xml) {
            NoiseControlState noiseControlState = parser.loadANCandAOC(xml);
            if (noiseControlState != null) {
                zikOptions.setNoiseControlState(noiseControlState);
                mWearConnection.sendDataToWear("/api/audio/noise_control/get", "noiseControlState", noiseControlState.putToDataMap(new DataMap()));
                notifyUI("/api/audio/noise_control/get");
            }
        }

        /**
         * Also overwrites the sound-effect enabled flag, so this reply and the enabled/get reply
         * both write that value.
         */
        private void parseConcertHallGet(ZikXmlParser parser, String xml) {
            SoundEffect soundEffect = parser.loadSoundEffect(xml);
            if (soundEffect != null) {
                zikOptions.setSoundEffect(soundEffect.isEnabled());
                zikOptions.setAngleSoundEffect(soundEffect.getAngle());
                zikOptions.setRoomSizeSoundEffect(soundEffect.getRoomSize());
                mWearConnection.sendDataToWear("/api/audio/sound_effect/get", "concertHallState", soundEffect.putToDataMap(new DataMap()));
                notifyUI("/api/audio/sound_effect/get");
            }
        }

        /**
         * lastType is read before any update. Only the CUBA and EVO values change the stored type
         * and post the last-connected event when online. An unrecognised value leaves the stored
         * type unchanged, but the comparison below still uses the raw value. For example, stored
         * EVO and reported CUBA runs the reset block.
         */
        private void parseSystemDeviceTypeGet(ZikXmlParser parser, String xml) {
            int type = parser.loadDeviceType(xml);
            int lastType = zikOptions.getDeviceType().toInt();
            if (type == ZikOptions.DEVICE_TYPE.CUBA.toInt()) {
                zikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.CUBA);
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    mCloudManager.handleRequest(CloudManager.EVENT_POST_LAST_CONNECTED);
                }
            } else if (type == ZikOptions.DEVICE_TYPE.EVO.toInt()) {
                zikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.EVO);
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    mCloudManager.handleRequest(CloudManager.EVENT_POST_LAST_CONNECTED);
                }
            }
            ProductHistory productHistory = mCloudOptions.getProductHistory();
            String zikType = zikOptions.getDeviceType().toString();
            // Product history records "zik" plus the type's toString. A change marks the history
            // as not sent and saves it.
            if(!("zik"+zikType).equals(productHistory.getProductType())){
                productHistory.setProductType("zik"+zikType);
                productHistory.setSent(false);
                mCloudOptions.saveProductHistory();
            }
            notifyUI(ACTION_DEVICE_TYPE_GET);
            // A new device type invalidates the type-specific cloud data: the TTS list is reset
            // and re-checked, featured presets are deleted and fetched again, and presets go to
            // the wearable only for a logged-in user.
            if(lastType != type){
                mCloudOptions.getTtsUpdate().setChecked(false);
                mCloudOptions.getTtsUpdate().setListTtsItems(null);
                mCloudManager.handleRequest(CloudManager.EVENT_CHECK_TTS_UPDATE);
                TableFeaturedPresetAdapter tableFeaturedPresetAdapter = new TableFeaturedPresetAdapter(mContext);
                tableFeaturedPresetAdapter.deleteAll();
                mCloudManager.handleRequest(CloudManager.EVENT_GET_FEATURED_PRESETS);
                notifyUI(ACTION_NEW_DEVICE_TYPE);
                if(mCloudOptions.isUserLogined()) {
                    mWearConnection.sendPresetsToWear(mContext);
                }
            }
        }

        /**
         * The firmware string kept in product history is getSip6; a change marks the history
         * unsent. Without a network, a flag is set for a later firmware check. The UI is notified
         * even when parsing fails.
         */
        private void parseSoftwareVersionGet(ZikXmlParser parser, String xml) {
            Version version = parser.loadSoftwareVersion(xml);
            if(version != null) {
                ProductHistory productHistory = mCloudOptions.getProductHistory();
                if(!version.getSip6().equals(productHistory.getFirmware())){
                    productHistory.setFirmware(version.getSip6());
                    productHistory.setSent(false);
                    mCloudOptions.saveProductHistory();
                }
                zikOptions.setSoftwareVersion(version);
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    mCloudManager.handleRequest(CloudManager.EVENT_CHECK_ZIK_AVAILALE_FIMRWARE);
                } else {
                    zikOptions.getZikFwUpdate().setShouldCheckAvailFirmware(true);
                }
            }
            notifyUI("/api/software/version/get");
        }

        private void parseSystemFeaturesGet(ZikXmlParser parser, String xml) {
            int featuresSummary = parser.loadFeatures(xml);
            // A summary of 0 leaves the stored feature map unchanged. For example, 0x1800 gives
            // 2048 true, 4096 true and 65536 false. No UI broadcast is sent for this path.
            if (featuresSummary != 0) {
                HashMap<Integer, Boolean> zikFeatures = new HashMap<>();
                // each feature is a bit of the summary, keyed by its flag value
                zikFeatures.put(2048, (featuresSummary & 0x800) == 2048);
                zikFeatures.put(4096, (featuresSummary & 0x1000) == 4096);
                zikFeatures.put(65536, (featuresSummary & 0x10000) == 65536);
                zikOptions.setZikFeatures(zikFeatures);
            }
        }

        /**
         * The name is cached and mirrored only when parsed, but listeners are always notified.
         */
        private void parseFriendlyNameGet(ZikXmlParser parser, String xml) {
                String name = parser.loadFriendlyName(xml);
                if (name != null) {
                    zikOptions.setFriendlyName(name);
                    mWearConnection.sendDataToWear("/api/bluetooth/friendlyname/get", "mFriendlyName", name);
                }
                notifyUI("/api/bluetooth/friendlyname/get");
        }

        /**
         * Accepted only when the percent is above -1. The state string maps to an index: "charged"
         * 0, "charging" 1, "in_use" 2. Any other string stays -1, so neither a level type nor its
         * DataMap key is set, while percent, time left and the connection flag are still sent.
         */
        private void parseBatteryGet(ZikXmlParser parser, String xml) {
            BatteryState battery = parser.loadBattery(xml);
            if (battery != null && battery.getPercent() > -1) {
                DataMap dataMap = new DataMap();
                dataMap.putBoolean("mState", mState == ST_CONNECTED);
                zikOptions.setmBatteryLevelInPercent(battery.getPercent());
                dataMap.putInt("mBatteryLevelInPercent", battery.getPercent());
                zikOptions.setmBatteryLevelITimeLeft(battery.getTimeleft());
                dataMap.putInt("mBatteryLevelITimeLeft", battery.getTimeleft());
                String batteryState_ = battery.getState();
                int currenBatteryState = -1;
                switch (batteryState_) {
                    case "charging":
                        currenBatteryState = 1;
                        break;
                    case "in_use":
                        currenBatteryState = 2;
                        break;
                    case "charged":
                        currenBatteryState = 0;
                        break;
                }
                switch (currenBatteryState){
                    case 0:
                        zikOptions.setBatteryLevelType(ZikOptions.BatteryState.CHARGED);
                        // The wearable receives the enum ordinal, so the receiving side depends on
                        // the order of ZikOptions.BatteryState.
                        dataMap.putInt(BATTERY_LEVEL_TYPE, ZikOptions.BatteryState.CHARGED.ordinal());
                        break;
                    case 1:
                        zikOptions.setBatteryLevelType(ZikOptions.BatteryState.CHARGING);
                        dataMap.putInt(BATTERY_LEVEL_TYPE, ZikOptions.BatteryState.CHARGING.ordinal());
                        break;
                    case 2:
                        zikOptions.setBatteryLevelType(ZikOptions.BatteryState.IN_USE);
                        dataMap.putInt(BATTERY_LEVEL_TYPE, ZikOptions.BatteryState.IN_USE.ordinal());
                        break;
                }
                mWearConnection.sendDataToWear("/api/system/battery/get", "batteryState", dataMap);
                notifyUI("/api/system/battery/get");
            }
        }

        /**
         * The reply to download_size/set carries the byte offset the device already holds. A
         * running preset sync is aborted and the firmware-updating mode is set, which makes
         * sendData refuse new requests. Then the queues are emptied and the upload resumes at that
         * offset from packet 0. A non-numeric value makes Integer.valueOf throw.
         */
        private void parseSoftwareDownloadSizeGet(ZikXmlParser parser, String xml){
            String storedByte = parser.loadFirmwareStartByte(xml);
            if(storedByte != null){
                if (isZikSyncInProgress()){
                    restartSyncPreset();
                }
                mBt.setFimwareUpdatingMode(true);
                // The queue is emptied here, so the executeNextTask that parsZik runs next finds
                // it empty; the remove throws, is logged, and nothing further is sent.
                mRequestsQueue.clear();
                mErrorQueue.clear();
                mUpdateManager.stopDownloadThread();
                DLog.d(TAG, "start upload firmware, size " + "|" + storedByte + "|");
                mUpdateManager.uploadFirmwareOnDevice(Integer.valueOf(storedByte), 0);
            }
        }

        /**
         * The cached flag changes only when parsed, but the UI is always told.
         */
        private void parseSystemAutoConnectionGet(ZikXmlParser parser, String xml) {
            String autoConnState = parser.loadEnabled(xml);
            if (autoConnState != null) {
                zikOptions.setBTAutoConnect(Boolean.parseBoolean(autoConnState));
            }
            notifyUI("/api/system/auto_connection/enabled/get");
        }

        /**
         * A missing result is replaced by an empty Metadata, so both the cache and the wearable
         * always receive an object.
         */
        private void parseAudioTrackMetadataGet(ZikXmlParser parser, String xml) {
            Metadata metadata_ = parser.loadMetadata(xml);
            if (metadata_ == null){
                metadata_ = new Metadata();
            }
            zikOptions.setMetadata(metadata_);
            mWearConnection.sendDataToWear("/api/audio/track/metadata/get", "metadata", metadata_.putToDataMap(new DataMap()));
            notifyUI("/api/audio/track/metadata/get");
        }

        /**
         * A new PI replaces the serial in product history and marks it unsent. The PI is inserted
         * into the local table only if absent; insert errors are logged. When online, the cloud
         * send event is posted. No UI broadcast follows.
         */
        private void parseSystemDevicePi(ZikXmlParser parser, String xml) {
            String pi = parser.loadPI(xml);
            if (pi != null){
                ProductHistory productHistory = mCloudOptions.getProductHistory();
                if(!pi.equals(productHistory.getSerial())){
                    productHistory.setSerial(pi);
                    productHistory.setSent(false);
                    mCloudOptions.saveProductHistory();
                }
                PiNumber newPi = new PiNumber();
                newPi.setPi(pi);
                TablePINumber piTableDB = new TablePINumber(mContext);
                if (!piTableDB.exists(newPi)) {
                    try {
                        piTableDB.insert(newPi);
                    } catch (Exception ex) {
                        DLog.e(TAG, TAG, ex);
                    }
                }

                if(NetworkUtil.isNetworkConnected(mContext)) {
                    mCloudManager.handleRequest(CloudManager.EVENT_SEND_PI);
                }

            }
        }

        /**
         * Texture 2 with colour 3 is stored as colour 11. The texture value is whatever ZikOptions
         * holds at this moment, and in the start-up order the colour query is sent before the
         * texture query.
         */
        private void parseSystemColorGet(ZikXmlParser parser, String xml){
            int color = parser.loadColor(xml);
            if (zikOptions.getTexture() == 2 && color == 3) {
                zikOptions.setColor(11);
            } else {
                zikOptions.setColor(color);
            }
            notifyUI("/api/system/color/get");
        }

        /**
         * Same pattern as the other enabled flags; nothing is sent when parsing returns null.
         */
        private void parseNoiseControlEnabledGet(ZikXmlParser parser, String xml) {
            String noiseState = parser.loadEnabled(xml);
            if (noiseState != null) {
                boolean noiseControlEnable = Boolean.parseBoolean(noiseState);
                zikOptions.setNoiseControlEnable(noiseControlEnable);
                mWearConnection.sendDataToWear("/api/audio/noise_control/enabled/get", "noiseControlEnable", noiseControlEnable);
                notifyUI("/api/audio/noise_control/enabled/get");
            }
        }

        /**
         * The array from the parser is cached and sent to the wearable as is; null changes nothing
         * and sends nothing.
         */
        private void parseThumbEqValueGet(ZikXmlParser parser, String xml) {
            float[] thumbEQState = parser.loadThumbEQ(xml);
            if (thumbEQState != null) {
                zikOptions.setThumbEQ(thumbEQState);
                mWearConnection.sendDataToWear("/api/audio/thumb_equalizer/value/get", "thumbEQState", thumbEQState);
                notifyUI("/api/audio/thumb_equalizer/value/get");
            }
        }

        /**
         * Stores the new preset counter and id. The local row gets the device id only when the
         * preset is not editable. When online, a copied editable preset triggers a cloud update
         * and anything else a cloud create. When offline, the pending-actions counter goes up by
         * one and a copied editable preset is marked for edit and uncopied. The save broadcast is
         * always sent.
         */
        private void parseAudioPresetSave(ZikXmlParser parser, String xml) {
            PresetCounter presetCounter_ = parser.loadPresetCounter(xml);
            TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
            PresetConfig presetConfig = mCloudOptions.getPresetConfig();
            if (presetCounter_ != null) {
                zikOptions.setPresetCounter(presetCounter_.getCounter());
                int currentId = presetCounter_.getId();
                if (!presetConfig.isCanEdit()) {
                    tablePresetAdapter.syncZikId(String.valueOf(currentId));
                }
                zikOptions.setCurrentPresetId(currentId);
                mWearConnection.sendDataToWear("/api/audio/preset/current/get", "currentPresetId", currentId);
            }
            boolean isOnline = NetworkUtil.isNetworkConnected(mContext);
            if (isOnline) {
                if(presetConfig.isCopied() && presetConfig.isCanEdit()){
                    mCloudManager.handleRequest(CloudManager.EVENT_UPDATE_PRESET);
                } else {
                    mCloudManager.handleRequest(CloudManager.EVENT_CREATE_PRESET);
                }
            } else {
                long actions = mCloudOptions.getCloudPresetActionsCounter();
                mCloudOptions.setCloudPresetActionsCounter(++actions);
                if (presetConfig.isCopied() && presetConfig.isCanEdit()) {
                    tablePresetAdapter.updateforEdit(presetConfig.getGuid(), true);
                    presetConfig.setCopied(false);
                }
            }
            notifyUI("/api/audio/preset/save");
        } 

        /**
         * During a sync the reply belongs to the head of the sync queue. Otherwise it answers a
         * single download: the id becomes the last synced id, the newest row is linked to it, and
         * listeners get ACTION_NEW_ZIK_ID. A null counter does nothing.
         */
        private void parseAudioPresetDownload(ZikXmlParser parser, String xml) {
            PresetCounter presetCounter = parser.loadPresetCounter(xml);
            if (presetCounter != null) {
                zikOptions.setPresetCounter(presetCounter.getCounter());
                TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
                if (syncPresetInProgress) {
                    ConcurrentLinkedQueue<PresetConfig> queue = (ConcurrentLinkedQueue<PresetConfig>) zikOptions.getQueueForSync();
                    finishDownloadingPreset(tablePresetAdapter, presetCounter, queue);
                } else {
                    try {
                        DLog.i(TAG, "presetCounter.getId() " + presetCounter.getId());
                        zikOptions.setLastSyncZikId(presetCounter.getId());
                        tablePresetAdapter.syncZikId(String.valueOf(presetCounter.getId()));
                        notifyUI(ACTION_NEW_ZIK_ID);
                    } catch (Exception ex) {
                        DLog.e(TAG, TAG, ex);
                    }
                }
            }
        }

        /**
         * The head of the sync queue is the preset just downloaded: its row gets the id the device
         * returned, it is removed, and the next preset is sent, or synchro stop when none remain.
         * element() on an empty queue throws NoSuchElementException, which is caught and logged.
         */
        private void finishDownloadingPreset(TablePresetAdapter tablePresetAdapter, PresetCounter presetCounter,
                                             ConcurrentLinkedQueue<PresetConfig> queue) {
            try {
                PresetConfig presetConfig = queue.element();
                tablePresetAdapter.updateZikId(presetConfig.getId(), String.valueOf(presetCounter.getId()));
                if (!queue.isEmpty()) {
                    synchronized (queue) {
                        queue.remove();
                    }

                    if (!queue.isEmpty()) {
                        PresetConfig nextPreset = queue.element();
                        sendData("/api/audio/preset/download", nextPreset.toZikStringDownload());
                    } else {
                        syncPresetInProgress = false;
                        sendData("/api/audio/preset/synchro/stop");
                    }
                }
            } catch (Exception ex) {
                DLog.e(TAG, TAG, ex);
            }
        }

        /**
         * After the device clears its presets, every stored preset is queued for sync, synchro
         * start is sent, and the first preset is downloaded. With A, B and C stored, the replies
         * then chain B and C through finishDownloadingPreset and end with synchro stop. An empty
         * table starts nothing. The current preset id becomes -1 in every case.
         */
        private void parseAudioPresetClearAll(ZikXmlParser parser, String xml) {
            PresetCounter presetCounter = parser.loadPresetCounter(xml);
            if (presetCounter != null) {
                zikOptions.setPresetCounter(presetCounter.getCounter());
                try {
                    TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
                    Queue<PresetConfig> queue = tablePresetAdapter.fetchAllAsQueue();
                    if (!queue.isEmpty()) {
                        zikOptions.setQueueForSync(queue);
                        syncPresetInProgress = true;
                        sendData("/api/audio/preset/synchro/start");
                        PresetConfig firstPreset = queue.element();
                        sendData("/api/audio/preset/download", firstPreset.toZikStringDownload());
                    }
                } catch (Exception ex) {
                    // If loading or queuing fails, the sync is stopped on both sides so the flag
                    // does not stay set.
                    syncPresetInProgress = false;
                    sendData("/api/audio/preset/synchro/stop");
                    DLog.e(TAG, TAG, ex);
                }
            }
            zikOptions.setCurrentPresetId(-1);
            notifyUI("/api/audio/preset/clear_all");
        }

        /**
         * A different address from the stored one means another device: the address is saved, the
         * update-suggestion count is reset, the app username is pushed and all presets are
         * cleared, which rebuilds them. The same address only asks for the device's username.
         * getMacAddress must not return null here. The UI is always notified.
         */
        private void parseSystemBtAddressGet(ZikXmlParser parser, String xml) {
            String macAddress = parser.loadBTAddress(xml);
            if (macAddress != null) {
                if (!zikOptions.getMacAddress().equals(macAddress)){
                    zikOptions.setMacAddress(macAddress);
                    zikOptions.getZikFwUpdate().setSuggestUpdateCount(0);
                    sendData("/api/account/username/set", ARG + getAccountUsername());
                    sendData("/api/audio/preset/clear_all");
                } else {
                    sendData("/api/account/username/get");
                }
            }
            notifyUI("/api/system/bt_address/get");
        }

        /**
         * Prefers the stored username, then the profile email, otherwise "". The result is never
         * null, because a null or empty stored name falls through to those fallbacks.
         */
        private String getAccountUsername() {
            String appUserName = (zikOptions.getUsername());
            if (TextUtils.isEmpty(appUserName)) {
                if(mCloudOptions.getProfile() != null && !TextUtils.isEmpty(mCloudOptions.getProfile().getEmail())) {
                    appUserName = mCloudOptions.getProfile().getEmail();
                } else {
                    appUserName = "";
                }
            }
            return appUserName;
        }

        /**
         * If the device's username is empty or differs from the app's, the app name is pushed,
         * stored, and all presets are cleared and rebuilt. If it matches, only the preset counter
         * is checked, and a mismatching counter also leads to clear_all. A null parse result does
         * nothing.
         */
        private void parseAccountUsernameGet(ZikXmlParser parser, String xml) {
            String username = parser.loadUserAccount(xml);
            if (username != null) {
                String appUserName = getAccountUsername();

                if (username.isEmpty() || !appUserName.equals(username)) {
                    sendData("/api/account/username/set", ARG + appUserName);
                    zikOptions.setUsername(appUserName);
                    sendData("/api/audio/preset/clear_all");
                } else {
                    sendData("/api/audio/preset/counter/get");
                }
            }
        }

        /**
         * The cached flag and the UI broadcast both happen only when the value parsed.
         */
        private void parseSystemFlightModeGet(ZikXmlParser parser, String xml) {
            String flightState = parser.loadEnabled(xml);
            if (flightState != null) {
                zikOptions.setFlightMode(Boolean.parseBoolean(flightState));
                notifyUI("/api/flight_mode/get");
            }
        }

        /**
         * Dispatches a successful reply by its cleaned path. Unknown paths change nothing.
         * executeNextTask runs after every path, so the answered request leaves the queue and the
         * next one is sent.
         */
        private void parsZik(String api, String xml) {
            ZikXmlParser parser = new ZikXmlParser();
            switch (api) {
                case "/api/audio/equalizer/enabled/get":
                    parseEqEnabledGet(parser, xml);
                    break;
                case "/api/audio/sound_effect/enabled/get":
                    parseConcertHallEnabledGet(parser, xml);
                    break;
                case "/api/audio/noise_control/phone_mode/get":
                    parseAudioAncPhoneModeGet(parser, xml);
                    break;
                case "/api/audio/noise_control/get":
                    parseNoiseControlGet(parser, xml);
                    break;
                case "/api/audio/sound_effect/get":
                    parseConcertHallGet(parser, xml);
                    break;
                case "/api/system/device_type/get":
                    parseSystemDeviceTypeGet(parser, xml);
                    break;
                case "/api/software/version/get":
                     parseSoftwareVersionGet(parser, xml);
                     break;
                case "/api/features/get":
                    parseSystemFeaturesGet(parser, xml);
                    break;
                case "/api/bluetooth/friendlyname/get":
                    parseFriendlyNameGet(parser, xml);
                    break;
                case "/api/system/battery/get":
                   parseBatteryGet(parser, xml);
                       break;
                case "/api/software/download_size/set":
                    parseSoftwareDownloadSizeGet(parser, xml);
                    break;
                case "/api/system/auto_connection/enabled/get":
                    parseSystemAutoConnectionGet(parser, xml);
                    break;
                case "/api/audio/track/metadata/get":
                    parseAudioTrackMetadataGet(parser, xml);
                    break;
                case "/api/audio/preset/current/get":
                    // The current preset id is stored, mirrored to the wearable and broadcast
                    // without a null check, because the parser returns a plain int.
                    int currentPresetId = parser.loadCurrentPresetId(xml);
                    zikOptions.setCurrentPresetId(currentPresetId);
                    mWearConnection.sendDataToWear("/api/audio/preset/current/get", "currentPresetId", currentPresetId);
                    notifyUI("/api/audio/preset/current/get");
                    break;
                case "/api/audio/sound_effect/mode/get":
                    boolean isSurround = parser.loadSoundMode(xml);
                    zikOptions.setIsSurround(isSurround);
                    mWearConnection.sendDataToWear("/api/audio/sound_effect/mode/get", "concertHallMode", isSurround);
                    notifyUI("/api/audio/sound_effect/mode/get");
                    break;
                case "/api/system/pi/get":
                    parseSystemDevicePi(parser, xml);
                    break;
                case "/api/software/tts/get":
                    // The TTS flag is cached only when parsed, and no broadcast is sent for this
                    // path.
                    String desirableEnable = parser.loadEnabled(xml);
                    if (desirableEnable != null) {
                        zikOptions.setTTSEnabled(Boolean.parseBoolean(desirableEnable));
                    }
                    break;
                case "/api/system/color/get":
                    parseSystemColorGet(parser, xml);
                    break;
                case "/api/system/texture/get":
                    zikOptions.setTexture(parser.loadTexture(xml));
                    notifyUI("/api/system/texture/get");
                    break;
                case "/api/audio/noise/get":
                    NoiseLevel noiseLevel = parser.loadNoiseLevel(xml);
                    if (noiseLevel != null){
                        zikOptions.setNoiseLevel(noiseLevel);
                    }
                    notifyUI("/api/audio/noise/get");
                    break;
                case "/api/audio/source/get":
                    zikOptions.setSource(parser.loadSource(xml));
                    notifyUI("/api/audio/source/get");
                    break;
                case "/api/audio/noise_control/enabled/get":
                    parseNoiseControlEnabledGet(parser, xml);
                    break;
                case "/api/bluetooth/friendlyname/set":
                    notifyUI("/api/bluetooth/friendlyname/set");
                    break;
                case "/api/audio/thumb_equalizer/value/get":
                    parseThumbEqValueGet(parser, xml);
                    break;
                case "/api/audio/preset/synchro/stop":
                    notifyUI("/api/audio/preset/synchro/stop");
                    break;
                case "/api/audio/preset/activate":
                    notifyUI("/api/audio/preset/activate");
                    break;
                case "/api/audio/equalizer/enabled/set":
                    notifyUI("/api/audio/equalizer/enabled/set");
                    break;
                case "/api/system/auto_power_off/get":
                    zikOptions.setAutoPowerOff(parser.loadAutoPowerOff(xml));
                    notifyUI("/api/system/auto_power_off/get");
                    break;
                case "/api/audio/delay/get":
                    zikOptions.setAudioDelay(parser.loadAudioDelay(xml));
                    notifyUI("/api/audio/delay/get");
                    break;
                case "/api/audio/sound_effect/enabled/set":
                    notifyUI("/api/audio/sound_effect/enabled/set");
                    break;
                case "/api/audio/smart_audio_tune/set":
                    notifyUI("/api/audio/smart_audio_tune/set");
                    break;
                case "/api/audio/smart_audio_tune/get":
                    String smartTuneState = parser.loadEnabled(xml);
                    if (smartTuneState != null) {
                        zikOptions.setSmartTuneEnabled(Boolean.parseBoolean(smartTuneState));
                    }
                    break;
                case "/api/flight_mode/get":
                    parseSystemFlightModeGet(parser, xml);
                    break;
                case "/api/audio/preset/save":
                    parseAudioPresetSave(parser, xml);
                    break;
                case "/api/audio/preset/download":
                    parseAudioPresetDownload(parser, xml);
                    break;
                case "/api/audio/preset/remove":
                    PresetCounter presetsCounter = parser.loadPresetCounter(xml);
                    if (presetsCounter != null) {
                        zikOptions.setPresetCounter(presetsCounter.getCounter());
                    }
                    break;
                case "/api/audio/preset/clear_all":
                    parseAudioPresetClearAll(parser, xml);
                    break;
                // A device counter that differs from the stored one triggers clear_all, which
                // rebuilds every preset through the sync chain.
                case "/api/audio/preset/counter/get":
                    PresetCounter counter = parser.loadPresetCounter(xml);
                    if (counter != null) {
                        if (zikOptions.getPresetCounter() != counter.getCounter()) {
                            sendData("/api/audio/preset/clear_all");
                        }
                    }
                    break;
                case "/api/system/head_detection/enabled/get":
                    // setStartZikConfig is called right after the head-detection value is stored,
                    // before listeners are told.
                    zikOptions.setHeadDetection(parser.loadHeadDetection(xml));
                    zikOptions.setStartZikConfig();
                    notifyUI("/api/system/head_detection/enabled/get");
                    break;
                case "/api/system/bt_address/get":
                    parseSystemBtAddressGet(parser, xml);
                    break;
                case "/api/audio/preset/bypass/get":
                    zikOptions.setBypass(parser.loadByPass(xml));
                    notifyUI("/api/audio/preset/bypass/get");
                    break;
                case "/api/account/username/get":
                    parseAccountUsernameGet(parser, xml);
                    break;
                // After an auto noise-control change, the wearable gets the path with "empty" as
                // data, and the full noise-control state is queried again.
                case "/api/audio/noise_control/auto_nc/set":
                    mWearConnection.sendData("/api/audio/noise_control/auto_nc/set", "empty");
                    sendData("/api/audio/noise_control/get");
                    break;
            }
            executeNextTask();
        }

        /**
         * Runs on the main thread after parsing and only logs.
         */
        @Override
        protected void onPostExecute(Void result) {
           DLog.i("ParsingTask", "onPostExecute");
        }

    }

    /**
     * Static and holding the Connector through a WeakReference, so the handler does not keep the
     * Connector reachable by itself.
     */
    private static final class HandlerBT extends Handler {
        WeakReference<Connector> mCon;

        HandlerBT(Connector con) {
            mCon = new WeakReference<>(con);
        }

        /**
         * A link lost while firmware is installing stops the installation timer and reports an
         * unexpected error. Then the queues are cleared through setState and listeners are told.
         */
        private void handleStateNotConnected(Connector con) {
            DLog.e(TAG, "con.mUpdateManager.isInstallingStep() " + con.mUpdateManager.isInstallingStep());
            if (con.mUpdateManager.isInstallingStep()) {
                con.mUpdateManager.stopZikInstallationTimer();
                con.mUpdateManager.sendNotifyUnexpectedError();
            }
            con.setState(ST_NOT_CONNECTED);
            con.notifyUI(Connector.PARROT_ACTION_CHANGE_STATE);
        }

        /**
         * For a connected link, setState runs before startRequest because sendData queues nothing
         * unless mState is ST_CONNECTED. A connecting report goes through setState, which
         * publishes it as not connected and sends no PARROT_ACTION_CHANGE_STATE broadcast.
         */
        private void onHandleStateChanged(Connector con) {
            DLog.d(TAG, "MSG_BT_STATE_CHANGED");
            switch (con.mBt.getState()) {
                case BTManager.ST_NOT_CONNECTED:
                    handleStateNotConnected(con);
                    break;
                case BTManager.ST_CONNECTING:
                    con.setState(ST_CONNECTING);
                    break;
                case BTManager.ST_CONNECTED:
                    con.setState(ST_CONNECTED);
                    con.startRequest();
                    con.notifyUI(PARROT_ACTION_CHANGE_STATE);
                    break;
            }
        }

        /**
         * msg.obj must be the reply string; any exception while starting the parse task is logged
         * instead of thrown.
         */
        private void onHandleResponse (Message msg, Connector con){
            String mes = (String) msg.obj;
            try {
                con.parseResponse(mes);
            } catch (Exception ex){
                DLog.e(TAG, TAG, ex);
            }
        }

        /**
         * Upload restarts only if UpdateManager agrees to restart its task. The byte offset is the
         * packet index times 990; for example, packet 5 resumes at 4950 and index 0 or less
         * resumes at 0.
         */
        private void handleFwTypePktNak(Connector con, int last) {
            int lastPacket = last;
            int skippedSize;
            DLog.w(TAG, "TYPE_PKT_NAK");
            DLog.e("com.rennobex.parrotaudiosuite.bluetooth_Connector.java", "NAK!!!!!!!!!!!!!!!!!!");
            if (con.mUpdateManager.restartUploadFirmwareOnDeviceTask()) {
                if (lastPacket <= 0) {
                    lastPacket = 0;
                    skippedSize = 0;
                } else {
                    skippedSize = lastPacket * 990;
                }
                DLog.e("com.rennobex.parrotaudiosuite.bluetooth_Connector.java", "handleMessage skippedSize " + skippedSize);
                con.mUpdateManager.uploadFirmwareOnDevice(skippedSize, lastPacket);
            }
        }


        /**
         * arg2 carries the packet type, narrowed to a byte, and arg1 the last packet index. A NAK
         * resumes the upload. NO_CHECK and KO stop the download thread and report an error, and KO
         * also stops the timer and clears the file. OK clears the file and ends the installing
         * step. Other types are ignored.
         */
        private void onHandleFirmware(Message msg, Connector con) {
            DLog.d(TAG, "MSG_BT_FIRMWARE");
            DLog.d(TAG, "!!! Handler MESSAGE_FIRMWARE");
            byte pktType = (byte) msg.arg2;
            int lastPkt = msg.arg1;
            DLog.w(TAG, "!!! Handler MESSAGE_FIRMWARE lastPkt" + lastPkt);
            DLog.w(TAG, "!!! Handler MESSAGE_FIRMWARE pktType" + pktType);
            switch (pktType) {
                case Protocol.TYPE_PKT_NAK:
                    handleFwTypePktNak(con, lastPkt);
                    break;
                case Protocol.TYPE_PKT_NO_CHECK:
                    DLog.d(TAG, "TYPE_PKT_NO_CHECK");
                    con.mUpdateManager.stopDownloadThread();
                    con.mUpdateManager.sendNotifyError();
                    break;
                case Protocol.TYPE_PKT_OK:
                    DLog.d(TAG, "TYPE_PKT_OK");
                    con.mUpdateManager.stopDownloadThread();
                    con.mUpdateManager.clearFirmwareFile();
                    con.mUpdateManager.setInstallingStep(false);
                    break;
                case Protocol.TYPE_PKT_KO:
                    con.mUpdateManager.stopDownloadThread();
                    con.mUpdateManager.stopZikInstallationTimer();
                    con.mUpdateManager.sendNotifyError();
                    con.mUpdateManager.clearFirmwareFile();
                    break;
            }
        }

        /**
         * A request failure is treated like an answered request: the head is dropped and the next
         * one is sent. Connecting failures and lost connections are only logged here.
         */
        @Override
        public void handleMessage(Message msg) {
            Connector con = mCon.get();
            switch (msg.what) {
                case MSG_BT_STATE_CHANGED:
                    onHandleStateChanged(con);
                    break;
                case MSG_BT_RESPONSE:
                    onHandleResponse(msg, con);
                    break;
                case MSG_BT_REQUEST_FAIL:
                    con.executeNextTask();
                    break;
                case MSG_BT_CONNECTING_FAIL:
                    DLog.d(TAG, "MSG_BT_CONNECTING_FAIL");
                    break;
                case MSG_BT_CONNECTION_LOST:
                    DLog.d(TAG, "MSG_BT_CONNECTION_LOST");
                    break;
                case MSG_BT_FIRMWARE:
                    onHandleFirmware(msg, con);
                    break;
            }
        }

    }

}
