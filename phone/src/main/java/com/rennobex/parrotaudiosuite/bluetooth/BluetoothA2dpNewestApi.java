/*
 * Asks the adapter for an A2DP profile proxy, which arrives later through the service listener.
 * Until onServiceConnected runs, mBluetoothA2dp is null and queries report nothing connected.
 * close sets a flag so that a proxy delivered afterwards is released immediately. Disconnecting
 * the service clears the reference again.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
final class BluetoothA2dpNewestApi {
    
    private static final String TAG = "BluetoothA2dpNewestApi";
    private static final boolean DEBUG = true;

    private BluetoothAdapter mBluetoothAdapter;
    
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * Volatile because close and the listener callback can run on different threads.
     */
    private volatile boolean mClosed;
    Context mContext;
    public BluetoothA2dpNewestApi(Context context, BluetoothAdapter btAdapter) {
        final BluetoothProfile.ServiceListener mA2dpServiceListener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    // A proxy that arrives after close is handed straight back to the adapter and
                    // never stored.
                    if (mClosed) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                        return;
                    }
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }
        };
        // The adapter is stored before the request, because the listener uses it to close late
        // proxies.
        mBluetoothAdapter = btAdapter;
        mBluetoothAdapter.getProfileProxy(context, mA2dpServiceListener, BluetoothProfile.A2DP);
        mContext = context;

    }
   
    /**
     * Before binding, the proxy is closed as soon as it is bound. It does not clear the reference.
     */
    public void close() {
        mClosed = true;
        if (mBluetoothA2dp != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
    }
    
    public List<BluetoothDevice> getConnectedDevices() {
    	List<BluetoothDevice> result;
		try {
			// An unbound proxy makes this call throw, and the caught exception yields an empty
			// list.
			result = mBluetoothA2dp.getConnectedDevices();
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
			result = new ArrayList<BluetoothDevice>();
		}
        return result;
    }
    
    public boolean isConnected(BluetoothDevice device) {
        // Unlike getConnectedDevices, this checks for an unbound proxy directly and reports not connected.
        BluetoothA2dp a2dp = mBluetoothA2dp;
        return a2dp != null && a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }
    
}
