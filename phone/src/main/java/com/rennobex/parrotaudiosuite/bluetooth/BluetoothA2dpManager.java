/*
 * Wraps BluetoothA2dpNewestApi so callers get false or an empty list instead of failures when the
 * proxy could not be created or queried.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothA2dpManager {
    
    private static final String TAG = "BluetoothA2dpManager";
    private static final boolean DEBUG = true;
    
    private BluetoothA2dpNewestApi mA2dpNewestApi;
    protected Context mContext;
    
    public BluetoothA2dpManager(Context context, BluetoothAdapter btAdapter) {
        try {
            mContext = context;
            // If construction throws, mA2dpNewestApi stays null; isConnected then returns false,
            // and getConnectedDevices catches the resulting exception.
            mA2dpNewestApi = new BluetoothA2dpNewestApi(context, btAdapter);
        } catch (Exception e) {
            DLog.e(TAG, "Error creating BluetoothA2dpManager " + e.getMessage(), e);
        }
    }
    
    public void close() {
        if (mA2dpNewestApi != null) {
            mA2dpNewestApi.close();
        }
    }
    
    public boolean isConnected(BluetoothDevice device) {
        return mA2dpNewestApi != null && mA2dpNewestApi.isConnected(device);
    }

	/**
	 * Errors give an empty list, so BTManager.searchDevice sees no devices rather than a failure.
	 */
	public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> result;
        try {
			result = mA2dpNewestApi.getConnectedDevices();
		} catch (Exception e) {
			DLog.e(TAG, "error get connected devices", e);
			result = new ArrayList<BluetoothDevice>();
		}
		return result;
	}

}
