/*
 * Shows and changes the headset's head detection setting with a single toggle. A click sends the
 * toggle's checked state to the set endpoint through Connector and stores it in ZikOptions.
 * updateData copies the stored state back to the toggle on resume and whenever the receiver gets a
 * broadcast.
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

public class PresenceSensorFragment extends SettingsParentFragment {
    
    private ParrotToggleButton btnTglSensor;

    private ZikOptions zikOptions;
    private Connector connector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_presence_sensor, container, false);
        
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());
        
        initParentFragmentData();
        btnTglSensor = (ParrotToggleButton) rootView.findViewById(R.id.btn_tgl_sensor);

		btnTglSensor.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Concatenating the boolean gives "?arg=true" or "?arg=false"; the same checked
		    	// state is then stored locally.
		    	connector.sendData("/api/system/head_detection/enabled/set", "?arg=" + btnTglSensor.isChecked());
		    	zikOptions.setHeadDetection(btnTglSensor.isChecked());
		    }
		});

        // The receiver made in initParentFragmentData refreshes the toggle on any intent it gets.
        filter.addAction("/api/system/head_detection/enabled/get");

        return rootView;
    }
    
    private void initParentFragmentData() {
    	screenNameForAnalytics = "Presence Sensor setting";
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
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
		// Unlike the power-off screen, there is no connection check, so the last stored state is
		// shown even while disconnected.
		btnTglSensor.setChecked(zikOptions.isHeadDetection());
	}    
}
