/*
 * Hosts a parametric equalizer drawn by a JNI library, turns touch gestures on that view into band
 * edits, sends the resulting five bands to the headset, and shows the current track and a warning
 * when music is paused. Touches go through the scale and gesture detectors into updateTopCoords.
 * changeParametricEQ then reads every band back, packs it into presetConfig through updateEQConfig
 * and sends its string. The three timestamp fields, shared by both listeners, throttle those sends
 * and the label refreshes. onResume registers the broadcast receiver and onPause unregisters it;
 * changeFragmentOrientation must set mCurrentOrientation before initPlayingBar will draw anything.
 */
package com.rennobex.parrotaudiosuite.fragments;

import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentFrequencies;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentFrequency;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentGain;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentGains;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentQualityFactor;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.getCurrentQualityFactors;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.hitTest;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.isEditionMode;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.resetGain;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.setEQParams;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.setOrientationMode;
import static com.fenredex.parametriceq.ParametricEQGL2JNILib.updateTopCoords;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotToggleButton;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

import java.util.Locale;

public class ParametricEQFragment extends Fragment {

	/**
	 * Fed only when no pinch is in progress and more than 150 ms have passed since the last scale
	 * event, so a pinch is never also read as a scroll.
	 */
	private GestureDetector gestureDetector;
	BaseActivity mContext;
	ParrotToggleButton btnByPass;
	LinearLayout parametricEQGainLayout;
	LinearLayout parametricEQInfo;
	LinearLayout parametricEQInfoActionBar;
	private RelativeLayout parametricEqOpenglWithGainLayout;
	TextView frequencyText;
	TextView frequencyTextActionBar;
	TextView qualityFactorText;
	TextView qualityFactorTextActionBar;
	TextView gainText;
	TextView gainTextActionBar;
	private TextView warningText;

	private Connector mConnector;
	private ZikOptions mZikOptions;
	private TextView playedSongName;
	private TextView playedArtistName;
	private ImageView imgPlay;

	private int mMetadataMargin;
	protected RelativeLayout lnMetadataTop;

	int displayWidth = 0;
	private ScaleGestureDetector mScaleDetector;

	IntentFilter filter = new IntentFilter();

	/**
	 * Registered in onResume and unregistered in onPause. Metadata and state changes both refresh
	 * the playing bar and the paused-music warning; a bypass reply copies the stored bypass flag
	 * onto the toggle.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("/api/audio/track/metadata/get")) {
				initPlayingBar();
				showHideWarningMusicPlaying();
			} else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
				showHideWarningMusicPlaying();
				initPlayingBar();
			} else if (action.equals("/api/audio/preset/bypass/get")) {
				btnByPass.setChecked(mZikOptions.isBypass());
			}
		}
	};
	private View frequencyLayoutTempElement;
	private PresetConfig presetConfig;
	/**
	 * Last EQ send from a gesture; sends are spaced at least 500 ms apart.
	 */
	private long lastCall = 0;
	/**
	 * Time of the last event seen while a pinch was in progress; gates the gesture detector for
	 * 150 ms afterwards.
	 */
	private long lastCallForScale = 0;
	/**
	 * Last label refresh during a gesture; refreshes are spaced at least 250 ms apart.
	 */
	private long lastCallForSetText = 0;
	Intent intentBypass = new Intent("/api/audio/preset/bypass/set");
	private FrameLayout parametricView;
	/**
	 * Stays 0 until changeFragmentOrientation runs, and initPlayingBar does nothing unless it
	 * holds ORIENTATION_PORTRAIT.
	 */
	private int mCurrentOrientation = 0;
	private int mModelTvWidth = 0;
	/**
	 * Kept across onCreateView calls so the layout and the GL view added to it are built only
	 * once.
	 */
	private View rootView;
	
	
	/**
	 * Loads the preset's 15 values into the native equalizer: indices 0–4 are frequencies, 5–9
	 * quality factors and 10–14 gains. It does nothing while presetConfig or its bands are null,
	 * for example before onCreateView. The labels are refreshed through runOnUiThread, so the
	 * caller may be on another thread, but the fragment must still have an activity.
	 */
	public void updateUI(){
		if(presetConfig!=null){
		float[] eq=presetConfig.getEqBands();
		if(eq!=null){
		// The cast truncates, so a stored 999.7 Hz reaches the native side as 999.
		long[] frequencies = { (long)eq[0], (long)eq[1],(long) eq[2], (long)eq[3], (long)eq[4]};
		double[] qualityFactors = { eq[5], eq[6], eq[7], eq[8], eq[9]};
		double[] gains = { eq[10], eq[11], eq[12], eq[13], eq[14]};
		setEQParams(frequencies, gains, qualityFactors);
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			setFrequencyText();
			setQualityFactorText();
			setGainText();
				
			}
		});
		}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = (BaseActivity) getActivity();
		 // On a later call the cached view may still belong to the old container; a view can have
		 // only one parent, so it is detached before being returned again.
		 if (rootView != null) {
		        ViewGroup parent = (ViewGroup) rootView.getParent();
		        if (parent != null) {
		        	parent.removeView(rootView);
		        }
		    } else {
		    	rootView = inflater.inflate(
		    			R.layout.fragment_equalizer,
		    			container, false);
			parametricView = (FrameLayout) rootView
					.findViewById(R.id.parametric_view);
			// The GL view is owned by the hosting activity, so that activity must be a
			// ProducerModeActivity.
			View view=(((ProducerModeActivity) getActivity()).getParametricOpenGLView());
			parametricView.addView(view);

		    }
												
		mConnector = Connector.getInstance(getActivity());
		mZikOptions = ZikOptions.getInstance(getActivity());
		CloudOptions mCloudOptions = CloudOptions.getInstance(getActivity());
		filter.addAction("/api/audio/track/metadata/get");
		filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
		filter.addAction("/api/audio/preset/bypass/get");
		parametricEQGainLayout = (LinearLayout) rootView
				.findViewById(R.id.parametric_eq_gain_layout);
		parametricEQInfo = (LinearLayout) rootView
				.findViewById(R.id.parametric_eq_info_layout);
		// Both info panels stay hidden until onDown reports a hit on a band.
		parametricEQInfo
				.setVisibility(View.INVISIBLE);
		parametricEQInfoActionBar = (LinearLayout) getActivity()
				.getActionBar().getCustomView()
				.findViewById(R.id.parametric_eq_info_layout_actionbar);
		parametricEQInfoActionBar.setVisibility(View.INVISIBLE);
		parametricEqOpenglWithGainLayout = (RelativeLayout) rootView
				.findViewById(R.id.parametric_eq_opengl_with_gain_layout);
		frequencyText = (TextView) rootView
				.findViewById(R.id.textView_frequency);
		qualityFactorText = (TextView) rootView
				.findViewById(R.id.textView_quality_factor);
		gainText = (TextView) rootView.findViewById(R.id.textView_gain);
		warningText = (TextView) rootView.findViewById(R.id.warningText);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) warningText
				.getLayoutParams();
		// Lifts the warning by 80 % of the bottom bar height.
		lp.bottomMargin = (int) (mContext.getButtomBarHeight() * 0.8);
		warningText.requestLayout();
		frequencyTextActionBar = (TextView) getActivity().getActionBar()
				.getCustomView()
				.findViewById(R.id.textView_frequency_actionbar);
		qualityFactorTextActionBar = (TextView) getActivity().getActionBar()
				.getCustomView()
				.findViewById(R.id.textView_quality_factor_actionbar);
		gainTextActionBar = (TextView) getActivity().getActionBar()
				.getCustomView().findViewById(R.id.textView_gain_actionbar);
		playedSongName = (TextView) rootView.findViewById(R.id.tvSong);
		playedArtistName = (TextView) rootView.findViewById(R.id.tvArtist);
		imgPlay = (ImageView) rootView.findViewById(R.id.imgPlay);
		lnMetadataTop = (RelativeLayout) rootView.findViewById(R.id.lnMetadataTop);
		frequencyLayoutTempElement = rootView
				.findViewById(R.id.frequency_layout_temp_element);
		btnByPass = (ParrotToggleButton) rootView.findViewById(R.id.btn_byPass);
		btnByPass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// By the time onClick runs the toggle has already flipped, so its new state is
				// sent as "?arg=true" or "?arg=false" and stored locally.
				mConnector.sendData("/api/audio/preset/bypass/set", "?arg=" + btnByPass.isChecked());
				mZikOptions.setBypass(btnByPass.isChecked());
				btnByPass.setChecked(btnByPass.isChecked());
			}
		});

		gestureDetector = new GestureDetector(getActivity(),
				new GestureListener());
		mScaleDetector = new ScaleGestureDetector(getActivity(),
				new ScaleListener());

		((ProducerModeActivity) getActivity()).getParametricOpenGLView()
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// In edition mode, ancestors are told not to intercept, so a drag stays
						// with the GL view. Every event goes to the scale detector. The final lift
						// always sends the EQ and refreshes the labels, whatever the throttles
						// skipped during the move.
						if (isEditionMode()) {
							rootView.getParent()
									.requestDisallowInterceptTouchEvent(true);
							mScaleDetector.onTouchEvent(event);
							if (mScaleDetector.isInProgress())
								lastCallForScale = System.currentTimeMillis();
							if (event.getAction() == MotionEvent.ACTION_UP) {
								changeParametricEQ();

								setFrequencyText();
								setQualityFactorText();
								setGainText();
							}
						}
						// Skip other gestures while scaling and shortly after it ends
						if (System.currentTimeMillis() - lastCallForScale > 150
								&& !mScaleDetector.isInProgress())
							gestureDetector.onTouchEvent(event);
						// Always consumes the event so the GL view receives the whole gesture
						// sequence.
						return true;
					}
				});
		// updateEQConfig writes into this object, so it must be set before any gesture reaches
		// changeParametricEQ.
		presetConfig = mCloudOptions.getPresetConfig();
		mMetadataMargin = (int) mContext.convertDpToPixel(10f);
		displayWidth = AppConfig.getDisplayWidth(mContext);
		// Widest the artist label may grow: half the display minus the play icon, e.g. 1080 / 2 −
		// 120 = 420 px.
		mModelTvWidth = displayWidth / 2 - imgPlay.getLayoutParams().width;
		return rootView;
	}

	/**
	 * Adjusts only the margin under the EQ area and the bypass toggle. Portrait also re-syncs the
	 * toggle with the stored flag. The null check keeps calls made before onCreateView harmless.
	 */
	public void switchOrientation(int orientation) {
		if (parametricEqOpenglWithGainLayout != null) {

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) parametricEqOpenglWithGainLayout
					.getLayoutParams();
			// Any other orientation leaves the layout as it is.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				lp.bottomMargin = (int) mContext.convertDpToPixel(40f);
				parametricEqOpenglWithGainLayout.setLayoutParams(lp);
				btnByPass.setVisibility(View.VISIBLE);
				btnByPass.setChecked(mZikOptions.isBypass());
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.bottomMargin = 0;
				parametricEqOpenglWithGainLayout.setLayoutParams(lp);
				btnByPass.setVisibility(View.INVISIBLE);
			}
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Turns the pinch into a third coordinate centred on zero: a scale factor of 1.2 gives
			// 0.1, 0.8 gives −0.1 and no change gives 0.
			updateTopCoords(0, 0, 0.5f * (detector.getScaleFactor() - 1));
			if (System.currentTimeMillis() - lastCall > 500) {
				lastCall = System.currentTimeMillis();
				changeParametricEQ();
			}
			if (System.currentTimeMillis() - lastCallForSetText > 250) {
				lastCallForSetText = System.currentTimeMillis();
				setQualityFactorText();
			}
			return true;
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (isEditionMode()) {
				// The scroll deltas from GestureDetector (previous minus current position) are
				// passed through unchanged as the first two coordinates.
				updateTopCoords(distanceX, distanceY, 0);
				if (System.currentTimeMillis() - lastCall > 500) {
					lastCall = System.currentTimeMillis();
					changeParametricEQ();
				}
				if (System.currentTimeMillis() - lastCallForSetText > 250) {
					lastCallForSetText = System.currentTimeMillis();
					setGainText();
					setFrequencyText();
					setQualityFactorText();
				}
			}
			// Returning false leaves the event unconsumed by the detector; the touch listener
			// still returns true.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// hitTest returns −1 when no band is under the finger. Otherwise the info panel for
			// the current orientation is shown and filled.
			if (hitTest(e.getX(), e.getY()) != -1) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					parametricEQInfoActionBar.setVisibility(View.VISIBLE);
				else
					parametricEQInfo.setVisibility(View.VISIBLE);

				setFrequencyText();
				setQualityFactorText();
				setGainText();
			} else {
				parametricEQInfo.setVisibility(View.INVISIBLE);
				parametricEQInfoActionBar.setVisibility(View.INVISIBLE);
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Only the native state is reset here; the device gets the new gain when the touch
			// listener handles the following ACTION_UP in edition mode.
			resetGain();
			return false;
		}

	}

	/**
	 * Frequencies of 1000 and above are shown in kHz with one decimal (2500 gives "2.5") and lower
	 * ones in whole Hz (440 gives "440"). Locale.US keeps the decimal point a dot. A value of
	 * 999.6 rounds to "1000" with the Hz suffix.
	 */
	private void setFrequencyText() {
		float temp;
		temp = getCurrentFrequency();
		if (temp >= 1000) {
			temp /= 1000;
			String freqString = String.format(Locale.US, "%.1f", temp)
					+ getString(R.string.k_hz);
			frequencyText.setText(freqString);
			frequencyTextActionBar.setText(freqString);
		} else {
			String freqString = String.format(Locale.US, "%.0f", temp)
					+ getString(R.string._hz);
			frequencyText.setText(freqString);
			frequencyTextActionBar.setText(freqString);
		}
	}

	/**
	 * Shows the quality factor with two decimals, e.g. 0.7071 gives "0.71", in both the panel and
	 * the action-bar copy.
	 */
	private void setQualityFactorText() {
		double currentQualityFactor = getCurrentQualityFactor();
		String qualityString = getString(R.string.qualityFactor) + ": " + String.format(Locale.US, "%.2f",
				currentQualityFactor);
		qualityFactorText.setText(qualityString);
		qualityFactorTextActionBar.setText(qualityString);
	}

	/**
	 * Zero and positive gains get an explicit plus (3 gives "+3.0", 0 gives "+0.0"); negative
	 * values carry the minus from the format, e.g. "-2.5".
	 */
	private void setGainText() {
		double currentGain = getCurrentGain();
		if (currentGain < 0){
			String gainString = getString(R.string.gain) + ": " + String.format(Locale.US, "%.1f",
			 		currentGain);
			gainText.setText(gainString);
			gainTextActionBar.setText(gainString);
			 }
         else{
        	 String gainString = getString(R.string.gain) + ": +" + String.format(Locale.US, "%.1f",
           		  currentGain);
           gainText.setText(gainString);
           gainTextActionBar.setText(gainString);
         }
	}

	// Layout: 5 frequencies, then 5 quality factors (at least 0.3), then 5 gains
	public String updateEQConfig() {
		// Each native array must hold at least five entries. A quality factor below 0.3 is stored
		// as 0.3, e.g. 0.2 becomes 0.3. The bands replace presetConfig's bands, the preset is
		// marked changed, and its string form is returned for sending.
		long[] currentFrequenciesArray = getCurrentFrequencies();
		double[] currentQualityFactorsArray = getCurrentQualityFactors();
		double[] currentGainsArray = getCurrentGains();
		float[] eqBands = new float[15];

		eqBands[0] = currentFrequenciesArray[0];
	eqBands[5] = currentQualityFactorsArray[0] < 0.3 ? (float) 0.3
					: (float) currentQualityFactorsArray[0];
		eqBands[10] = (float) currentGainsArray[0];

		eqBands[1] = currentFrequenciesArray[1];
		eqBands[6] = currentQualityFactorsArray[1] < 0.3 ? (float) 0.3
				: (float) currentQualityFactorsArray[1];
		eqBands[11] = (float) currentGainsArray[1];

		eqBands[2] = currentFrequenciesArray[2];
		eqBands[7] = currentQualityFactorsArray[2] < 0.3 ? (float) 0.3
				: (float) currentQualityFactorsArray[2];
		eqBands[12] = (float) currentGainsArray[2];

		eqBands[3] = currentFrequenciesArray[3];
		eqBands[8] = currentQualityFactorsArray[3] < 0.3 ? (float) 0.3
				: (float) currentQualityFactorsArray[3];
		eqBands[13] = (float) currentGainsArray[3];

		eqBands[4] = currentFrequenciesArray[4];
		eqBands[9] = currentQualityFactorsArray[4] < 0.3 ? (float) 0.3
				: (float) currentQualityFactorsArray[4];
		eqBands[14] = (float) currentGainsArray[4];
		presetConfig.setEqBands(eqBands);
		presetConfig.setChanged(true);
		return presetConfig.getEqString();

	}

	public void changeParametricEQ() {
		// Sends the whole band set, then clears the local bypass flag and broadcasts the
		// bypass-set intent, which has no extras.
		mConnector.sendData("/api/audio/param_equalizer/value/set", "?arg=" + updateEQConfig());
		mZikOptions.setBypass(false);

		mContext.sendBroadcast(intentBypass);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the receiver is registered only while the
		// fragment is resumed.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		showHideWarningMusicPlaying();
		getActivity().registerReceiver(receiver, filter);
		// changeFragmentOrientation runs first because it stores mCurrentOrientation, which
		// initPlayingBar checks two lines later.
		changeFragmentOrientation(getResources().getConfiguration().orientation);
		switchOrientation(getResources().getConfiguration().orientation);
		initPlayingBar();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the layout swap runs here. The margin and bypass visibility from switchOrientation
		// are updated on the next onResume or by an outside call.
		changeFragmentOrientation(newConfig.orientation);
	}

	/**
	 * Tells the native view it is in portrait, shows the metadata bar and hides the landscape-only
	 * gain and spacer views. The info panel is shown again only while a band is being edited.
	 */
	private void setPortraitOrientation() {
		setOrientationMode(true);
		lnMetadataTop.setVisibility(View.VISIBLE);
        // mCurrentOrientation was already set to portrait by changeFragmentOrientation, so this
        // call fills the bar.
        initPlayingBar();
		parametricEQGainLayout.setVisibility(View.GONE);
		frequencyLayoutTempElement.setVisibility(View.GONE);
		parametricEQInfoActionBar.setVisibility(View.GONE);
		if (isEditionMode()) {
			parametricEQInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirror of the portrait layout: the metadata bar is removed, and the action-bar info panel
	 * replaces the in-layout one while editing.
	 */
	private void setLandscapeOrientation() {
		setOrientationMode(false);
		parametricEQGainLayout.setVisibility(View.VISIBLE);
		lnMetadataTop.setVisibility(View.GONE);
		frequencyLayoutTempElement.setVisibility(View.VISIBLE);
		parametricEQInfo.setVisibility(View.INVISIBLE);
		if (isEditionMode()) {
			parametricEQInfoActionBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Any other orientation value is stored but leaves the layout unchanged.
	 */
	private void changeFragmentOrientation(int orientation) {
		mCurrentOrientation = orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setPortraitOrientation();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setLandscapeOrientation();
			break;
		default:
			break;
		}
	}

	/**
	 * The EQ is dimmed to 0.3 and the warning shown only when connected, metadata exists and it
	 * reports not playing; every other case restores full opacity and hides the warning.
	 */
	private void showHideWarningMusicPlaying() {
		if (mZikOptions.isConnected()){
			if (mZikOptions.getMetadata() != null) {
				if (!mZikOptions.getMetadata().isPlaying()) {
					warningText.setVisibility(View.VISIBLE);
					parametricView.setAlpha((float) 0.3);
					parametricEqOpenglWithGainLayout.setAlpha((float) 0.3);
					warningText
							.setText(R.string.play_music_to_access_producer_mode);
				} else {
					parametricEqOpenglWithGainLayout.setAlpha((float) 1);
					parametricView.setAlpha(1);
					warningText.setVisibility(View.GONE);
				}
			} else {
				parametricEqOpenglWithGainLayout.setAlpha((float) 1);
				parametricView.setAlpha(1);
				warningText.setVisibility(View.GONE);
			}
		}
		else {
			parametricEqOpenglWithGainLayout.setAlpha((float) 1);
			parametricView.setAlpha(1);
			warningText.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing outside portrait. Connection is checked here through the Connector, while the
	 * warning checks the stored options. A null metadata object leaves the bar unchanged.
	 */
	private void initPlayingBar() {
		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {

			Metadata metadata = mZikOptions.getMetadata();
			
				if (mConnector.isConnected()) {
					setPlayingBarInfo(metadata);
				} else {
					showDemoText();
				}
			
		}

	}

	/**
	 * The demo label goes in the artist field, the song field is emptied, and then the label width
	 * is recomputed.
	 */
	public void showDemoText() {
		playedArtistName.setText(getString(R.string.demo_mode));
		playedSongName.setText("");
		playedArtistName.requestFocus();
		playedSongName.requestFocus();
		playedArtistName.setAlpha(1);
		playedSongName.setAlpha(1);
		calcPlayingBarWidth();
	}

	private void setPlayingBarData(String artist, String song) {
		// If both fields are empty, the audio source names what is playing: line-in and USB get
		// their labels, and any other or missing source shows the unknown text.
		if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(song)) {
			String source = mZikOptions.getSource();
			if (source != null) {
				switch (source) {
				case "line-in":
					playedArtistName.setText(getString(R.string.line_in));
					playedSongName.setText("");
					break;
				case "usb-audio":
					playedArtistName.setText(getString(R.string.usb_audio));
					playedSongName.setText("");
					break;
				default:
					playedSongName.setText(getString(R.string.unknown));
					playedArtistName.setText("");
					break;
				}
			} else {
				playedSongName.setText(getString(R.string.unknown));
				playedArtistName.setText("");
			}
		} else {
			playedArtistName.setText(artist);
			playedSongName.setText(song);
		}
	}

	private void setPlayingBarInfo(Metadata metadata) {

		if (metadata != null) {
			boolean isPlaying = metadata.isPlaying();
			if (isPlaying) {
				playedArtistName.requestFocus();
				playedSongName.requestFocus();
				playedArtistName.setAlpha(1);
				playedSongName.setAlpha(1);

			} else {
				playedArtistName.setAlpha((float) 0.5);
				playedSongName.setAlpha((float) 0.5);

			}
			// Html.fromHtml decodes entities and markup, so a title holding "&amp;" is shown as
			// "&".
			String artist = Html.fromHtml(metadata.getArtist())
					.toString();
			String song = Html.fromHtml(metadata.getTitle())
					.toString();

			setPlayingBarData(artist, song);

			calcPlayingBarWidth();
		}
	}

	private void calcPlayingBarWidth() {
		// Measuring with 0 (UNSPECIFIED) for both dimensions gives the text's natural width. That
		// width plus the margin is used, capped at mModelTvWidth plus the margin: with a 30 px
		// margin and a 420 px cap, a 300 px text gives 330 and a 500 px text gives 450.
		playedArtistName.measure(0, 0);
		int artistStringWidth = playedArtistName.getMeasuredWidth();
		if (artistStringWidth < mModelTvWidth) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playedArtistName
					.getLayoutParams();
			params.width = mMetadataMargin + artistStringWidth;
			playedArtistName.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playedArtistName
					.getLayoutParams();
			params.width = mModelTvWidth + mMetadataMargin;
			playedArtistName.setLayoutParams(params);
		}
	}

}
