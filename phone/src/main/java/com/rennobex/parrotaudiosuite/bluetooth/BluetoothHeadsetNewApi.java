package com.rennobex.parrotaudiosuite.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth Headset API implementation that works through a bound
 * {@link IBluetoothHeadsetNewApi} service interface.
 */
 final class BluetoothHeadsetNewApi extends BluetoothHeadset {

    ///Warning logged when the service proxy is not attached.
    private static final String PROXY_NOT_ATTACHED = "Proxy not attached to service";

   /**
    * Main interface which provide API.
    */
    private IBluetoothHeadsetNewApi mService;
    
    
    /**
     * Service connection which attaches and detaches {@link #mService}.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
       
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Until this callback runs, every call sees no service and returns its default value.
            mService = IBluetoothHeadsetNewApi.Stub.asInterface(service);

        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
              // Clearing the reference makes later calls log a warning and return false, an empty
              // list or the disconnected state.
              mService = null;
        }
    };

   
    public BluetoothHeadsetNewApi(Context context) {
        super(context);
        
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // With flags 0 the binding does not create the service. A false result is only logged, and
        // the object stays usable but unattached.
        if (!context.bindService(intent, mConnection, 0)) {
            DLog.e("BluetoothHeadset", "Could not bind to Bluetooth Headset Service");
        }
    }

    @Override
    public synchronized void close() {
        // Nulling the connection makes a second close a no-op, since unbinding an unregistered
        // connection throws.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }
    
    /**
     * See {@link BluetoothHeadset}.
     */
    @Override
    public boolean connect(BluetoothDevice device) {
        // The checks run in order: service attached, adapter on, then a non-null device with a
        // well-formed address. Any failure returns false, but only a missing service is logged.
        if (mService != null && isEnabled() && isValidDevice(device)) {
            try {
                return  mService.connect(device);
            } catch (RemoteException e) {
                DLog.e("BluetoothHeadset", e.getMessage(), e);
            }
        } else if (mService == null) {
            DLog.w("BluetoothHeadset", PROXY_NOT_ATTACHED);
        }
        return false;
    }
    
    /**
     * See {@link BluetoothHeadset}.
     */
    @Override
    public boolean disconnect(BluetoothDevice device) {
        if (mService != null && isEnabled() && isValidDevice(device)) {
            try {
                return  mService.disconnect(device);
            } catch (RemoteException e) {
                DLog.e("BluetoothHeadset", e.getMessage(), e);
            }
        } else if (mService == null){
            DLog.w("BluetoothHeadset", PROXY_NOT_ATTACHED);
        }
        return false;
    }
    
    
    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        if (mService != null && isEnabled()) {
            try {
                return mService.getConnectedDevices();
            } catch (RemoteException e) {
                DLog.e("BluetoothHeadset", e.getMessage(), e);
                // A remote failure yields a new empty list, never null, so callers can iterate
                // without checking.
                return new ArrayList<BluetoothDevice>();
            }
        }
        if (mService == null) DLog.w("BluetoothHeadset", PROXY_NOT_ATTACHED);
        return new ArrayList<BluetoothDevice>();
    }

    /**
     * See {@link BluetoothHeadset}.
     */
    @Override
    public boolean isConnected(BluetoothDevice device) {
        // Any failure inside getConnectionState reads as disconnected, so this then returns false.
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }
    
    /**
     * Provides information about connectivity status for {@code device}.
     * 
     * @param device is a device which used to check connectivity.
     * 
     * @return state of connection with device which set in {@code device}. Values of it
     *         can be taken from {@link BluetoothProfile}.
     * 
     * @see {@link BluetoothProfile#STATE_CONNECTED}, 
     *          {@link BluetoothProfile#STATE_CONNECTING}
     *          {@link BluetoothProfile#STATE_DISCONNECTED}
     *          {@link BluetoothProfile#STATE_DISCONNECTING} .
     */
    private int getConnectionState(BluetoothDevice device) {
        if (mService != null && isEnabled() && isValidDevice(device)) {
            try {
                return mService.getConnectionState(device);
            } catch (RemoteException e) {
                DLog.e("BluetoothHeadset", e.getMessage(), e);
            }
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }
    
    /**
     * Check is bluetooth device turned on.
     * 
     * @return true if device is turned on.
     */
    private boolean isEnabled() {
        // Only STATE_ON counts as enabled, so turning on or turning off is treated as off.
        return mAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Checks is this device which are valid.
     * 
     * @param device is device which can be checked.
     * 
     * @return true if device is valid.
     */
    private boolean isValidDevice(BluetoothDevice device) {
        // Null is tested first because reading the address would otherwise throw.
        return device != null && BluetoothAdapter.checkBluetoothAddress(device.getAddress());
    }
  
}
