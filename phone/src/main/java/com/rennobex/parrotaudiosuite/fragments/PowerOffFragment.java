/*
 * Lets the user choose the headset's auto power-off delay on a number picker, where index 0 means
 * disabled and index i means the i-th entry of a string-array resource. When scrolling settles, a
 * runnable posted 500 ms later sends the chosen minutes through Connector, stores them in
 * ZikOptions and announces the choice for accessibility. updateData goes the other way, selecting
 * the picker index that matches the stored value; it runs on resume and whenever the receiver gets
 * a broadcast. Both directions rely on the same offset of one between picker index and the values
 * array.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotNumberPicker;
import com.renrinix.zik2.R;
import com.squareup.picasso.Picasso;

public class PowerOffFragment extends SettingsParentFragment {
	private ImageView imgSettingsZik;
	
    private ParrotNumberPicker powerOffNumberPicker;
	String[] displayValues;
	private String[] values;
	String activated;
        
    private ZikOptions zikOptions;
    private Connector connector;

	Handler handler = new Handler();

	/**
	 * Index 0 sends "?arg=0"; otherwise the index maps to values[value-1], so with entries
	 * {"10","20"} index 2 sends "?arg=20" and stores 20. Integer.parseInt requires every resource
	 * entry to be a plain integer string.
	 */
	Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			int value = powerOffNumberPicker.getValue();
			if (value == 0) {
				connector.sendData("/api/system/auto_power_off/set", "?arg=0");
				zikOptions.setAutoPowerOff(0);
			} else {
				String parsedValue = values[value-1];							
				
				connector.sendData("/api/system/auto_power_off/set", "?arg=" + parsedValue);
	            zikOptions.setAutoPowerOff(Integer.parseInt(parsedValue));
			}
			talkNumberPickerContentDesc(powerOffNumberPicker, value);
		}
	};    
        
    /**
     * displayValues shares the picker's indexing, so displayValues[value] is the visible label;
     * announceForAccessibility only exists from Jelly Bean on, so older devices get no
     * announcement.
     */
    public void talkNumberPickerContentDesc(NumberPicker np, int value) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    if (value == 0)
			    np.announceForAccessibility(displayValues[0]); // "disabled"
		    else
			    np.announceForAccessibility((displayValues[value] + " " + activated)); // "XX activated"
	    }                    
    }	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// imgSettingsZik is assigned in onCreateView, which the framework runs before
		// onActivityCreated, so the view is ready here.
		Picasso.with(getActivity()).load(R.drawable.settings_auto_power_off).into(imgSettingsZik);
		super.onActivityCreated(savedInstanceState);
	}
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_power_off, container, false);
        
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());
        imgSettingsZik = (ImageView) rootView.findViewById(R.id.img_settings_zik);                        	
        
        initParentFragmentData();

        Resources res = getResources();

    	String voMinString = "{value_min}";
    	activated = getString(R.string.vo_activated);
        
		String[] postfixValues;
		postfixValues = res.getStringArray(R.array.voyager_default_auto_power_off_string);					

		
		// One extra slot so that index 0 can hold the "disabled" label ahead of the minute
		// entries.
		displayValues = new String[postfixValues.length+1];
		displayValues[0] = res.getString(R.string.disabled) ;
		for (int i = 0; i < postfixValues.length; ++i) {
			// Each label is the xxx_min string with its {value_min} placeholder replaced by the
			// entry, e.g. "20".
			displayValues[i+1] = res.getString(R.string.xxx_min).replace(voMinString, postfixValues[i]);
		}						
		
		values = postfixValues;

		powerOffNumberPicker = (ParrotNumberPicker) rootView.findViewById(R.id.npPowerOffTime);		
		// With n resource entries the range is 0..n, one position per displayValues element.
		powerOffNumberPicker.setMaxValue(displayValues.length-1);
		powerOffNumberPicker.setMinValue(0);
		powerOffNumberPicker.setWrapSelectorWheel(false);
		powerOffNumberPicker.setDisplayedValues(displayValues);

		// Keep parent views from intercepting touches while the picker is being used.
		powerOffNumberPicker.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if(v instanceof ViewGroup) {
						((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					}
				}
				return false;
			}
		});
	
		powerOffNumberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				// Only a settled wheel on a connected device schedules a send; any other scroll
				// state cancels a pending one, so a fling sends just the value it stops on.
				if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
					if( zikOptions.isConnected() )
						handler.postDelayed(delayRunnable, 500);
				} else {
					handler.removeCallbacks(delayRunnable);
				}
			}
		});

		powerOffNumberPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click sends at once, skipping both the 500 ms delay and the connection check.
				delayRunnable.run();
			}
		});

		// The receiver built in initParentFragmentData calls updateData for any intent it gets.
		filter.addAction("/api/system/auto_power_off/get");

        return rootView;
    }
    
    private void initParentFragmentData() {
    	screenNameForAnalytics = "Auto Power Off setting";
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateData();
			}			
		};
    }
    
	@Override
	public void onResume() {
		// Syncs the picker from ZikOptions before the parent's onResume runs.
		updateData();
		super.onResume();
	}      
	
	protected void updateData() {		
		if ( zikOptions.isConnected() ) {
			int power_off = zikOptions.getAutoPowerOff();
			// A stored 0 selects index 0; otherwise the index after the matching entry is chosen,
			// e.g. 20 with {"10","20"} gives 2. With no match, or an empty array, the picker keeps
			// its current value.
			for (int i = 0; i < (values.length); ++i) {
				if (power_off == 0) {
					powerOffNumberPicker.setValue(0);
				} else if (Integer.parseInt(values[i]) == power_off) {
					powerOffNumberPicker.setValue(i+1);
				}
			}
		}		
	}
    
}
