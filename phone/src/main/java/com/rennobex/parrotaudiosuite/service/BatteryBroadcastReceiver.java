/*
 * Reads the profile state from each received intent and maps a disconnect to stopping
 * BatteryService and a connect to starting it, choosing the start call by platform level.
 */
package com.rennobex.parrotaudiosuite.service;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rennobex.parrotaudiosuite.util.DLog;

// Starts or stops the battery service when the bluetooth profile state changes.
public class BatteryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DLog.e("BatteryBroadcastReceiver", "onreceive " + intent.getAction() + intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0));
        
        // A missing EXTRA_STATE defaults to 0, which equals STATE_DISCONNECTED, so it stops the
        // service. The connecting and disconnecting states match no case and are ignored.
        switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)) {
            case BluetoothProfile.STATE_DISCONNECTED:
                context.stopService(new Intent(context, BatteryService.class));
                break;
            case BluetoothProfile.STATE_CONNECTED:
                // From Android O the service is started with startForegroundService, and
                // BatteryService calls startForeground in its onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BatteryService.class));
                } else {
                    context.startService(new Intent(context, BatteryService.class));
                }
                break;
        }
    }
}
