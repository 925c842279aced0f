/*
 * Base for headset profile helpers: it holds the context and the default adapter and leaves
 * connecting, disconnecting, state queries and closing to subclasses.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public abstract class BluetoothHeadset {
    
	/**
	 * The values 0 and 2 match Android's BluetoothProfile STATE_DISCONNECTED and STATE_CONNECTED.
	 */
	public static final int CONNECTION_STATUS_DISCONNECTED = 0;
	public static final int CONNECTION_STATUS_CONNECTED = 2;

	protected final Context mContext;
	protected BluetoothAdapter mAdapter;
	protected static final String TAG = "BluetoothHeadset";

	protected BluetoothHeadset(Context context) {
		this.mContext = context;
		// getDefaultAdapter returns null on hardware without Bluetooth, so subclasses must allow a
		// null mAdapter.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public abstract boolean connect(BluetoothDevice device);

	public abstract boolean disconnect(BluetoothDevice device);

	public abstract boolean isConnected(BluetoothDevice device);

	public abstract void close();

	public abstract List<BluetoothDevice> getConnectedDevices();
}
