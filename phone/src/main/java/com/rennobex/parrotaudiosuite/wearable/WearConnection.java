/*
 * Holds one process-wide GoogleApiClient for the Wearable API and pushes phone state to the watch
 * as data items. Every send builds a PutDataMapRequest for a path, and putDataItem then connects
 * if needed, stamps the current time, marks the request urgent and logs the asynchronous result.
 * The typed sendDataToWear overloads wrap one value under a key inside a nested DataMap. Preset
 * cover images come either from the image loader's disk cache or, after a download, from a
 * listener callback, and are scaled down before being sent as PNG assets.
 */
package com.rennobex.parrotaudiosuite.wearable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.entity.ZikOptionsForWear;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WearConnection  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    protected static final String TAG = WearConnection.class.getSimpleName();

    /** Log message fragments **/
    private static final String SEND_DATA_TO_WEAR = "sendDataToWear, path: ";
    private static final String KEY = ", key: ";

    /** The instance **/
    private static volatile WearConnection instance = null;

    /** The GoogleApiClient **/
    private GoogleApiClient mGoogleApiClient;

    /**
     * Holds the '/'-split cover URI of the preset most recently visited by
     * sendPresetsImagesToWear. Its last piece names the image on the watch, and the download
     * callback falls back to it when no URI is given.
     */
    private String[] path;

    /**
     * Context from the first getInstance call; contexts passed in later calls do not replace it.
     */
    private Context mContext;

    /**
     * Only completed loads are passed on, to onImageLoadingComplete; failed and cancelled loads
     * send nothing.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            onImageLoadingComplete(imageUri, loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Divides each side by 8 and rounds up, e.g. 500x300 becomes 63x38. Null bitmaps and bitmaps
     * with a zero width or height are skipped.
     */
    private void onImageLoadingComplete(String imageUri, Bitmap loadedImage){
        if ((loadedImage != null) &&
                (loadedImage.getWidth() != 0) &&
                (loadedImage.getHeight() != 0)) {
            int divideFactor = 8;
            int reducedW = (int) Math.ceil((double) loadedImage.getWidth() / divideFactor);
            int reducedH = (int) Math.ceil((double) loadedImage.getHeight() / divideFactor);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, reducedW, reducedH, false);

            // name the image after the uri that was actually loaded
            String[] imagePath = imageUri != null ? imageUri.split("/") : path;
            sendAsset("/preset_image", scaledBitmap, imagePath[imagePath.length - 1]);
        }
    }

    /**
     * Private, so instances come only from getInstance; the client is built here but not
     * connected.
     */
    private WearConnection(Context context) {
        mContext = context;
        initGoogleApiClient(mContext);
    }

    @Override
    public void onConnected(Bundle bundle) {

        DLog.d(TAG, "onConnected: " + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        DLog.w(TAG, "onConnectionSuspended: " + i);
    }

    /**
     * Broadcasts the error code in an intent with action "GoogleApiErrorDialog" and extra
     * "dialog_error" so a receiver can react; no reconnect is attempted here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DLog.e(TAG, "onConnectionFailed: " + connectionResult + ", result.hasResolution(): " + connectionResult.hasResolution());
        Intent intent = new Intent("GoogleApiErrorDialog");
        intent.putExtra("dialog_error", connectionResult.getErrorCode());
        mContext.sendBroadcast(intent);
    }

    /**
     * Builds a GoogleApiClient.
     * Uses the addApi() method to request the Wearable API and apply options.
     */
    private void initGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Synchronized lazy creation makes concurrent first calls share one instance; the context
     * passed after the first call is ignored.
     */
    public synchronized static WearConnection getInstance(Context context) {
        if (instance == null) {
            instance = new WearConnection(context);
        }
        return instance;
    }

    /**
     * Starts a connection only when the client is neither connected nor connecting, and returns
     * without waiting for the connection to finish.
     */
    public void connect() {
        if(mContext == null){
            DLog.i(TAG, "connect() RETURN, mContext == null");
            return;
        }
        if (mGoogleApiClient == null) {
            initGoogleApiClient(mContext);
        }

        if(!mGoogleApiClient.isConnected()){
            if(!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
                DLog.i(TAG, "mGoogleApiClient.connect()");
            }
            else {
                DLog.i(TAG, "GoogleApiClient isConnecting");
            }
        }
    }

    public boolean isConnectedOrConnecting(){
        return (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()));
    }

    /**
     * Shared by every send: connect, add the timestamp, mark the request urgent, then put the item
     * asynchronously.
     */
    private void putDataItem(final String path, PutDataMapRequest dataMapReq){
        connect();

        final PutDataMapRequest putDataMapReq = dataMapReq;
        // The timestamp is added to every outgoing map, so each put differs from the previous one
        // on the same path even when the payload repeats.
        putDataMapReq.getDataMap().putLong("timestamp", System.currentTimeMillis());
        final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        // Urgent requests are delivered right away rather than batched by the Data Layer.
        putDataReq.setUrgent();

        // The result arrives asynchronously and failures are only logged, with no retry.
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

            @Override
            public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                if (!dataItemResult.getStatus().isSuccess()) {
                    DLog.i(TAG, "Failed to send DataItem with status code: "
                            + dataItemResult.getStatus().getStatusCode());
                } else {
                    DLog.i(TAG, "The DataItem with path " + path + " is successfully sent");
                }
            }
        });
    }

    /**
     * Wraps text under the key "dataString"; the listener service uses this with empty text to
     * echo install and update paths.
     */
    public void sendData(final String path, final String data) {
        DLog.i(TAG, "sendData, path: " + path + ", data: " + data);
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(path);
        dataMapRequest.getDataMap().putString("dataString", data);
        putDataItem(path, dataMapRequest);
    }

    /**
     * Nests the caller's map under "dataMap", so the watch reads typed values one level down, e.g.
     * "/isUserLoggedIn" carries dataMap with isUserLoggedIn=true.
     */
    public void sendDataMap(final String path, final DataMap dataMap) {
        DLog.i(TAG, "sendDataMap, path: " + path);
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(path);
        dataMapRequest.getDataMap().putDataMap("dataMap", dataMap);
        putDataItem(path, dataMapRequest);
    }

    private Asset createAssetFromBitmap(Bitmap bitmap) {
        DLog.i(TAG, "createAssetFromBitmap");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * "dataPath" carries the image name, the last URI segment, next to the asset so the watch can
     * tell the images apart.
     */
    private void sendAsset(final String path, final Bitmap bitmap, String dataPath) {
        DLog.i(TAG, "sendAsset, path: " + path);
        Asset asset = createAssetFromBitmap(bitmap);

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(path);
        dataMapRequest.getDataMap().putString("dataPath", dataPath);
        dataMapRequest.getDataMap().putAsset("assetData", asset);
        putDataItem(path, dataMapRequest);
    }

    public void sendDataToWear(String path, String key, boolean value) {
        DLog.i(TAG, SEND_DATA_TO_WEAR + path + KEY + key + ", value: " + value);
        DataMap dataMap = new DataMap();
        dataMap.putBoolean(key, value);
        sendDataMap(path, dataMap);
    }

    public void sendDataToWear(String path, String key, String value) {
        // The presets JSON is left out of the log, while every other string value is logged in
        // full.
        if ("presetsListJson".equals(key)) {
            DLog.i(TAG, SEND_DATA_TO_WEAR + path + KEY + key);
        } else {
            DLog.i(TAG, SEND_DATA_TO_WEAR + path + KEY + key + ", value: " + value);
        }
        DataMap dataMap = new DataMap();
        dataMap.putString(key, value);
        sendDataMap(path, dataMap);
    }

    public void sendDataToWear(String path, String key, DataMap value) {
        DLog.i(TAG, SEND_DATA_TO_WEAR + path);
        DataMap dataMap = new DataMap();
        dataMap.putDataMap(key, value);
        sendDataMap(path, dataMap);
    }

    public void sendDataToWear(String path, String key, int value) {
        DLog.i(TAG, SEND_DATA_TO_WEAR + path);
        DataMap dataMap = new DataMap();
        dataMap.putInt(key, value);
        sendDataMap(path, dataMap);
    }

    public void sendDataToWear(String path, String key, float[] value) {
        DLog.i(TAG, SEND_DATA_TO_WEAR + path);
        DataMap dataMap = new DataMap();
        dataMap.putFloatArray(key, value);
        sendDataMap(path, dataMap);
    }

    /**
     * A device type code of 5 reads fetchPresetZik3; any other code, or no type at all, reads
     * fetchPresetZik2.
     */
    public void sendPresetsToWear(Context context) {
        TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(context);
        ZikOptions zikOptionsModel = ZikOptions.getInstance(context);
        ZikOptions.DEVICE_TYPE deviceType = zikOptionsModel.getDeviceType();
        ArrayList<PresetConfig> presetsList;
        if (deviceType != null && deviceType.toInt() == 5) {
            presetsList = (ArrayList<PresetConfig>) tablePresetAdapter.fetchPresetZik3();
        } else {
            presetsList = (ArrayList<PresetConfig>) tablePresetAdapter.fetchPresetZik2();
        }
        sendPresetsToWear(context, presetsList);
    }

    /**
     * Serializes the whole list to one JSON string, sent under the key and path "presetsListJson".
     */
    public void sendPresetsToWear(Context context, List<PresetConfig> presetsList) {
        Gson gson = new Gson();
        String presetsListJson = gson.toJson(presetsList);
        sendDataToWear("/presetsListJson", "presetsListJson", presetsListJson);
    }

    /**
     * Reads all presets on the calling thread, then does the image decoding and sending on a new
     * thread so the caller returns at once.
     */
    public void sendPresetsImagesToWear(Context context) {
        TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(context);
        final ArrayList<PresetConfig> presetsList = (ArrayList<PresetConfig>) tablePresetAdapter.fetchAll();

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPresetsImagesToWear(context, presetsList);
            }
        }).start();
    }

    /**
     * For each preset, the cached cover file is decoded at 1/8 size and sent at once. A missing or
     * undecodable file falls back to an asynchronous load whose result goes through
     * imageLoadingListener and is scaled down by 8 there instead.
     */
    public void sendPresetsImagesToWear(Context context, List<PresetConfig> presetsList) {
        DLog.i(TAG, "sendPresetsImagesToWear, presetsList.size(): " + presetsList.size());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 8;

        ImageLoader imageLoader = ImageLoader.getInstance();
        DiskCache diskCache = imageLoader.getDiskCache();

        for (PresetConfig preset : presetsList) {
            boolean needDownloadImageFromWeb;

            File image = diskCache.get(preset.getCoverImage());

            // Overwritten on every iteration; the name sent is the last '/' segment, e.g.
            // ".../covers/a.png" gives "a.png".
            path = preset.getCoverImage().split("/");

            if (image != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                if (bitmap == null) {
                    needDownloadImageFromWeb = true;
                }
                else {
                    sendAsset("/preset_image", bitmap, path[path.length - 1]);
                    needDownloadImageFromWeb = false;
                }
            }
            else{
                needDownloadImageFromWeb = true;
            }

            if(needDownloadImageFromWeb) {
                imageLoader.loadImage(preset.getCoverImage(), imageLoadingListener);
            }
        }
    }

    /**
     * Sends the login flag as a boolean under the key "isUserLoggedIn" on the path of the same
     * name.
     */
    public void sendToWearIsUserLoggedIn(CloudOptions cloudOptions) {
        DLog.i(TAG, "sendToWearIsUserLoggedIn, isUserLoggedIn: " + cloudOptions.isUserLogined());
        sendDataToWear("/isUserLoggedIn", "isUserLoggedIn", cloudOptions.isUserLogined());
    }

    /**
     * Sends the options JSON, then the presets JSON, then starts the image thread; each goes out
     * as separate data items on its own path.
     */
    public void sendAllValuesToWear(){
        if (mContext == null) {
            DLog.e(TAG, "sendAllValuesToWear RETURN, mContext == null");
            return;
        }

        CloudOptions cloudOptions = CloudOptions.getInstance(mContext);
        ZikOptions zikOptions = ZikOptions.getInstance(mContext);
        ZikOptionsForWear zikOptionsForWear = new ZikOptionsForWear(zikOptions, cloudOptions);
        Gson gson = new Gson();
        String json = gson.toJson(zikOptionsForWear);
        DLog.i(TAG, "json: " + json);

        sendDataToWear("/update-all-wear", "zikOptionsWear", json);
        sendPresetsToWear(mContext);
        sendPresetsImagesToWear(mContext);
    }
}
