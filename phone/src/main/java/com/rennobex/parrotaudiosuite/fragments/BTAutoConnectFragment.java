/*
 * Settings screen with one toggle for the headset's automatic Bluetooth connection. A click sends
 * the toggle's new state with a set request and then asks the headset for the value again. Any
 * broadcast matching the filter, like every onResume, reloads the toggle from
 * ZikOptions.isBTAutoConnect.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotToggleButton;
import com.renrinix.zik2.R;

public class BTAutoConnectFragment extends SettingsParentFragment {

    private Connector connector;
    private ZikOptions zikOptions;
    private ParrotToggleButton btnTglBtAutoConnect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bt_auto_connect, container, false);
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());
        
        initParentFragmentData();
        btnTglBtAutoConnect = (ParrotToggleButton) rootView.findViewById(R.id.btn_tgl_bt_auto_connect);
        btnTglBtAutoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The set is followed by a get, so the toggle is corrected to the headset's
                // reported value when the reply broadcast arrives.
                connector.sendData("/api/system/auto_connection/enabled/set", "?arg=" + btnTglBtAutoConnect.isChecked());
                connector.sendData("/api/system/auto_connection/enabled/get");
            }
        });
        filter.addAction("/api/system/auto_connection/enabled/get");
        return rootView;
    }
    
    private void initParentFragmentData() {
        screenNameForAnalytics = "Auto BT connection setting";
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts to any intent the filter lets through; the only action added is the
                // auto-connection get.
                updateData();
            }
        };
    }

    @Override
    public void onResume() {
        updateData();
        super.onResume();
    }

    protected void updateData() {
        // Shows the value cached in ZikOptions, which may lag a click until the get reply has
        // updated it.
        btnTglBtAutoConnect.setChecked(zikOptions.isBTAutoConnect());
    }    
}
