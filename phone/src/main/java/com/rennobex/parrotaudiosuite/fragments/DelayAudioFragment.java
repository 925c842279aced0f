/*
 * Lets the user pick the headset's audio delay from a fixed list of millisecond values on a number
 * picker, and sends the choice once scrolling stops. Two copies of one string array are kept,
 * matched by index: displayValues holds formatted labels and values holds the raw numbers. The
 * picker position is set from the stored delay on resume and whenever the receiver fires. A
 * half-second delayed runnable sends the selected value, stores it locally and announces it for
 * accessibility.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotNumberPicker;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.renrinix.zik2.R;
import com.squareup.picasso.Picasso;

/**
 * Fragment for show Delay Audio settings.
 */

public class DelayAudioFragment extends SettingsParentFragment {

	/** The delay audio NumberPicker */
	private ParrotNumberPicker delayAudioNumberPicker;

	/** The image view */
	private ImageView imgSettingsZik;

	/** Zik options */
	private ZikOptions zikOptions;

	/** The connector object to send data to the headset */
	private Connector connector;

	/** The string values displayed for delay audio */
	private String[] displayValues;

	/** The string values */
	private String[] values;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Picasso.with(getActivity())
				.load(R.drawable.settings_delay_audio)
				.into(imgSettingsZik);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Method which talks about the current value of NumberPicker for ContentDescription
	 */
	public void talkNumberPickerContentDesc() {
		int pos = delayAudioNumberPicker.getValue();

		// Talks about the current value of NumberPicker for ContentDescription
		if (Build.VERSION.SDK_INT >= 16) {
			delayAudioNumberPicker.announceForAccessibility(displayValues[pos] + " " + activated);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_delay_audio, container, false);
		connector = Connector.getInstance(getActivity());
		zikOptions = ZikOptions.getInstance(getActivity());
		imgSettingsZik = (ImageView) rootView.findViewById(R.id.img_settings_zik);
		Resources res = getResources();

        initParentFragmentData();


        // initialize displayValues array
		displayValues = res.getStringArray(R.array.settings_audio_delay_array);

		// Each raw entry replaces the {value_ms} placeholder in the xxx_ms template to form its
		// label.
		String tagMs = "{value_ms}";
		for(int i = 0; i < displayValues.length; i++) {
			displayValues[i] = res.getString(R.string.xxx_ms).replace(tagMs, displayValues[i]);
		}
		// Index 3 is marked as the default, so the array needs at least four entries.
		displayValues[3] += " ("  + getString(R.string.default_key) + ")";

		// Loaded again because the loop above overwrote the first copy with labels; values must
		// keep the plain numbers for parseInt.
		values = res.getStringArray(R.array.settings_audio_delay_array);

		delayAudioNumberPicker = (ParrotNumberPicker) (ParrotNumberPicker) rootView.findViewById(R.id.np_delay_audio);
		// Range is 0 to n-1 over the labels, and wrapping at the ends is off.
		delayAudioNumberPicker.setMaxValue(displayValues.length - 1);
		delayAudioNumberPicker.setMinValue(0);
		delayAudioNumberPicker.setWrapSelectorWheel(false);
        delayAudioNumberPicker.setDisplayedValues(displayValues);
		delayAudioNumberPicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// On touch down the picker asks its parents not to intercept, so an enclosing
				// scroll container does not take its drags; returning false keeps the picker's own
				// handling.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && view instanceof ViewGroup)	 {
					((ViewGroup)view).requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

		delayAudioNumberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker picker, int scrollState) {
				// Each time scrolling settles while connected, the send is scheduled 500 ms later;
				// any further scrolling cancels a pending send, so only the final resting value
				// goes out.
				if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
					if (zikOptions.isConnected()) {
                        handler.postDelayed(delayRunnable, 500);
					}
				} else {
                    handler.removeCallbacks(delayRunnable);
                }
			}
		});

		// register broadcast receiver
        filter.addAction("/api/audio/delay/get");

		ParrotTextView tvDescription = (ParrotTextView) rootView.findViewById(R.id.tv_description);
		tvDescription.setMovementMethod(new ScrollingMovementMethod());
		return rootView;
	}

    /**
     * Supplies the analytics name and a receiver that reads the stored delay back into the picker.
     */
    private void initParentFragmentData() {
        screenNameForAnalytics = "Audio Delay setting";

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateData();
            }
        };
    }

	@Override
	public void onResume() {
		// Update display.
		updateData();

		super.onResume();
	}

	/**
	 * Picks the first index whose raw value equals the stored delay; if none matches or the
	 * headset is disconnected, the picker stays where it was.
	 */
	protected void updateData() {
		if (zikOptions.isConnected()) {
			int currentValue = zikOptions.getAudioDelay();

			for(int i = 0; i < displayValues.length; i++) {
				if(Integer.parseInt(values[i]) == currentValue) {
					delayAudioNumberPicker.setValue(i);
					break;
				}
			}
		}

	}


    Handler handler = new Handler();
    // Sends the selected delay once scrolling has stopped
    Runnable delayRunnable  = new Runnable() {
        @Override
        public void run() {
            // Reads the picker position at run time, not when the send was scheduled.
            String value = values[delayAudioNumberPicker.getValue()];
            // The raw number goes out as the query argument, and it is mirrored into the local
            // options so updateData selects the same entry later.
            connector.sendData("/api/audio/delay/set", "?arg=" + value);
            zikOptions.setAudioDelay(Integer.parseInt(value));
            talkNumberPickerContentDesc();
        }
    };
}
