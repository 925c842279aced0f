/*
 * Shows the ambient noise level on a watch screen and keeps a native OpenGL noise-control view in
 * step with the headset's noise-control mode. Noise levels come from the watch microphone through
 * MicrophoneInput. If recording fails, they come instead from the phone: the fragment sends
 * "/noiseLevelWearRequest" every second, and the replies arrive as broadcasts. Both paths go
 * through noiseLevelProcessing, which feeds the native view on every reading and refreshes the
 * text about once a second. Vertical scrolls change the native mode, and lifting the finger sends
 * the resulting mode to the headset and writes it into the shared ZikOptionsWear state.
 */
package com.renrinix.zik2.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenredex.noisecontroller.NoiseControllerGL2JNILib;
import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.ui.ParrotTextView;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;
import com.renrinix.zik2.xmlparser.ANCandAOC;

import fft.function.MicrophoneInput;

public class NoiseCancellationFragmentWear extends MainFragment{
	private static final String TAG = NoiseCancellationFragmentWear.class.getSimpleName();
	public static final String NOISE_LEVEL_FROM_PHONE = "noise_level_from_phone";

	/**
	 * Gate for updateUI, set only through setNoiseControllCreated; while it is false, broadcasts
	 * do not touch the native mode.
	 */
	private boolean isNoiseControllCreated;
	private ParrotTextView externalNoiseTextView;
	private ParrotTextView internalNoiseTextView;
	/**
	 * Time of the last text refresh, used to limit the refresh to one per second or less.
	 */
	private long lastCallForSetText = 0;
	private MicrophoneInput mMicInput;
	private FrameLayout noiseView;
	private GestureDetector gdt;
	/**
	 * mDistanceY and mScrollCount pair the scroll events of one gesture; see onScroll.
	 */
	private float mDistanceY = 0;
	private int mScrollCount = 0;
	/**
	 * Only ever set to true here, so once recording fails, later restarts use phone requests
	 * instead of the microphone.
	 */
	private boolean mIsMicrophoneRecordFailed;
	/**
	 * Last clamped level; the throttled UI runnable and changeNoiseControll read it rather than a
	 * captured value.
	 */
	private int mCurrentNoiseLevel;

	private final IntentFilter mFilter = new IntentFilter();
	/**
	 * Unit suffix loaded when the stub layout inflates; it stays empty until then.
	 */
	private String dbString = "";

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			DLog.v(TAG, "onReceive action: " + action);
			if (action != null) {
				if(action.equals("/update-all-wear")) {
					updateUI();
				}  else if(action.contains("/api/audio/noise_control/get")) {
					updateUI();
				} else if(action.equals("/api/audio/noise_control/set")) {
					updateUI();
				} else if(action.equals("/api/audio/noise_control/auto_nc/set")) {
					updateUI();
				} else if(action.equals("/noiseLevelWearRequest")) {
					// A reply without the extra counts as 0, which feeds the zero-reading restart
					// logic in setExternalNoiseText.
					int noiseLevelFromPhone = intent.getIntExtra(NOISE_LEVEL_FROM_PHONE, 0);
					noiseLevelProcessing(noiseLevelFromPhone);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched early; startRecordingNoise fetches it again only if it is still null.
		mMicInput = MicrophoneInput.getInstance(mMainActivityWear);
		mFilter.addAction("/update-all-wear");
		mFilter.addAction("/api/audio/noise_control/get");
		mFilter.addAction("/api/audio/noise_control/set");
		mFilter.addAction("/api/audio/noise/get");
		mFilter.addAction("/api/audio/noise_control/auto_nc/set");
		mFilter.addAction("/noiseLevelWearRequest");
	}

	/**
	 * Copies the stored noise-control state into the native view. A null state does nothing, and a
	 * type other than anc, aoc or off changes only the auto-NC flag.
	 */
	public void updateUI() {
		if(!isNoiseControllCreated) {
			DLog.d(TAG, "...............updateUI, RETURN");
			return;
		}

		mZikOptionsWear = ZikOptionsWear.getInstance(mMainActivityWear);
		ANCandAOC state = mZikOptionsWear.getNoiseControlState();
		if (state != null) {
			NoiseControllerGL2JNILib.setAutoNCEnabled(state.isAutoNc());
			switch (state.getType()) {
				case "anc":
					setAncMode(state);
					break;
				case "aoc":
					setAocMode(state);
					break;
				case "off":
					NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex());
					break;
			}
		}
	}


	/**
	 * Values other than 1 or 2 leave the native mode unchanged; the same holds in setAocMode.
	 */
	private void setAncMode(ANCandAOC state) {
		if (state.getValue() == 1) {
			NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex());
		} else if (state.getValue() == 2) {
			NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex());
		}
	}

	private void setAocMode(ANCandAOC state) {
		if (state.getValue() == 1) {
			NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex());
		} else if (state.getValue() == 2) {
			NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_2.getIndex());
		}
	}

	public void setNoiseControllCreated(boolean isNoiseControllCreated) {
		this.isNoiseControllCreated = isNoiseControllCreated;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_noise_cancellation_wear, container, false);

		final WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.noise_cancellation_watch_view_stub);
		// The views exist only after the stub inflates its shape-specific layout, so all view
		// lookups and the start of recording happen in this callback.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				noiseView = (FrameLayout) stub.findViewById(R.id.noise_view);
				View openGLView = mMainActivityWear.getNoiseOpenGLView();
				if (openGLView != null) {
					// Index 0 draws the GL view first in the FrameLayout, behind the text views
					// from the layout.
					noiseView.addView(openGLView, 0);
				}
				externalNoiseTextView = (ParrotTextView) stub.findViewById(R.id.externalNoiseLevel);
				internalNoiseTextView = (ParrotTextView) stub.findViewById(R.id.in_db);
				gdt = new GestureDetector(mMainActivityWear, new GestureListener());
				stub.setOnTouchListener(stubTouchListener);
				dbString = getString(R.string.db);
				// Placeholder shown until the first reading arrives.
				internalNoiseTextView.setText("- " + dbString);
				startRecordingNoise();
			}
		});
		return view;
	}

	public void updateNoiseCancellationMode() {
		// Called on finger lift with zero distance and the flag set, before changeNoiseControll
		// reads the resulting mode.
		NoiseControllerGL2JNILib.updateNoiseCancellationMode(0.0f, true);

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mScrollCount = 0;
			mDistanceY = 0;
			// Returning false does not stop scroll detection, because the touch listener itself
			// returns true and so keeps receiving the gesture.
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The first scroll is only stored, the second is sent added to it, and later ones are
			// sent alone. For example, distances 4, 6, 3 send 10 and then 3.
			if (mScrollCount == 0) {
				mDistanceY = distanceY;
			} else {
				NoiseControllerGL2JNILib.updateNoiseCancellationMode(mDistanceY + distanceY, false);
				mDistanceY = 0;
			}
			mScrollCount++;
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause. Resuming does not restart recording; that needs
		// startRecordingNoiseIfNotRunning or restartRecordingNoise.
		mMainActivityWear.registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause() {
	try{
		mMainActivityWear.unregisterReceiver(mReceiver);
	}catch (IllegalArgumentException e){
		DLog.e(TAG, TAG, e);
	}

		stopRecordingNoise();
		super.onPause();
	}

	private void startRecordingNoise() {
		// If the activity reports no audio recording, nothing starts here, not even the phone
		// requests.
		if (mMainActivityWear.isAudioRecordAvailable()) {
			DLog.d(TAG, ".........startRecordingNoise");
			if (mMicInput == null) {
				mMicInput = MicrophoneInput.getInstance(mMainActivityWear);
			}
			DLog.d(TAG, ".........startRecordingNoise start()");
			mMicInput.setOnMicrophoneInputListenerForActivity(new MicrophoneInput.OnMicrophoneInputListener() {
				@Override
				public void onMicrophoneInput(int currentNoiseLevel) {
					noiseLevelProcessing(currentNoiseLevel);
				}

				@Override
				public void onMicrophoneRecordFailed() {

					mIsMicrophoneRecordFailed = true;
					// Stopping before starting keeps one repeating chain, since each post would
					// otherwise begin another loop.
					stopRequestNoiseFromPhoneRepeatingTask();
					startRequestNoiseFromPhoneRepeatingTask();
					// View changes are posted to the UI thread, because views may only be changed
					// there.
					mMainActivityWear.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (externalNoiseTextView != null) {
								externalNoiseTextView.setText("");
							}

							if (internalNoiseTextView != null) {
								internalNoiseTextView.setText("- " + dbString);
							}
						}
					});
				}
			});
			mMicInput.start();
		}
	}

	private void noiseLevelProcessing(int currentNoiseLevel) {
		// Readings outside 0 to 130 become 0. For example, -5 or 140 is stored and shown as 0 and
		// counts as a zero reading.
		if (currentNoiseLevel < 0 || currentNoiseLevel > 130) {
			currentNoiseLevel = 0;
		}
		mCurrentNoiseLevel = currentNoiseLevel;
		// Text refreshes at most about once per second, while setNoise below receives every
		// reading.
		if (System.currentTimeMillis() - lastCallForSetText > 1000) {
			lastCallForSetText = System.currentTimeMillis();
			mMainActivityWear.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setExternalNoiseText(mCurrentNoiseLevel);
					setInternalNoiseText(mCurrentNoiseLevel);
				}
			});
		}
		NoiseControllerGL2JNILib.setNoise(mCurrentNoiseLevel);
	}

	/**
	 * Created at construction, so it uses the looper of the thread that builds the fragment.
	 */
	private final Handler mRequestNoiseFromPhoneHandler = new Handler();

	private void startRequestNoiseFromPhoneRepeatingTask() {
		// Both start and stop act only after a microphone failure; before that, no request loop
		// exists.
		if (mIsMicrophoneRecordFailed) {
			mRequestNoiseFromPhoneHandler.post(mRequestNoiseFromPhoneRunnable);
		}
	}

	public void stopRequestNoiseFromPhoneRepeatingTask() {
		if (mIsMicrophoneRecordFailed) {
			mRequestNoiseFromPhoneHandler.removeCallbacks(mRequestNoiseFromPhoneRunnable);
		}
	}

	Runnable mRequestNoiseFromPhoneRunnable = new Runnable() {
		@Override
		public void run() {
			// The first run is posted to the handler by
			// startRequestNoiseFromPhoneRepeatingTask. After that the handler repeats the request
			// every 1000 ms until its callbacks are removed.
			mMainActivityWear.sendData("/noiseLevelWearRequest");
			int mRequestNoiseFromPhoneInterval = 1000;
			mRequestNoiseFromPhoneHandler.postDelayed(mRequestNoiseFromPhoneRunnable, mRequestNoiseFromPhoneInterval);
		}
	};

	public void startRecordingNoiseIfNotRunning() {
		DLog.v(TAG, ".........startRecordingNoiseIfNotRunning");
		// A running microphone returns early. Otherwise, a past failure restarts the phone loop,
		// and if there was none, the microphone is tried.
		if (mMicInput != null && mMicInput.isRunning()) {
			DLog.v(TAG, ".........mMicInput.isRunning(): " + mMicInput.isRunning());
			DLog.d(TAG, ".........startRecordingNoiseIfNotRunning RETURN");
			return;
		}
		if (mIsMicrophoneRecordFailed) {
			stopRequestNoiseFromPhoneRepeatingTask();
			startRequestNoiseFromPhoneRepeatingTask();
		} else {
			startRecordingNoise();
		}
	}

	private void stopRecordingNoise() {
		DLog.v(TAG, ".........stopRecordingNoise");
		if (mMicInput == null) {
			DLog.v(TAG, ".........stopRecordingNoise RETURN , mMicInput == null");
			return;
		}
		// Detaching the listener stops late microphone callbacks from updating the views; the
		// phone loop is also stopped.
		mMicInput.stop();
		mMicInput.setOnMicrophoneInputListenerForActivity(null);
		stopRequestNoiseFromPhoneRepeatingTask();
	}

	public void restartRecordingNoise() {
		stopRecordingNoise();
		startRecordingNoise();
	}

	@SuppressLint("SetTextI18n")
	public void setInternalNoiseText(int noiseLevel) {//in db
		if (internalNoiseTextView != null) {
			int currentMode = NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode();
			int noiseLevelMinusTen = noiseLevel;
			if (currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex()) {
				noiseLevelMinusTen -= 30;
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex()) {
				noiseLevelMinusTen -= 25;
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex()) {
				noiseLevelMinusTen -= 10;
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex()) {
				noiseLevelMinusTen -= 5;
			}
			if (noiseLevelMinusTen > 0) {
				internalNoiseTextView.setText(noiseLevelMinusTen + " " + dbString);
			} else {
				internalNoiseTextView.setText("- " + dbString);
			}
		} else {
			DLog.e(TAG, "setInternalNoiseText, internalNoiseTextView == null");
		}
	}

	/**
	 * Counts consecutive displayed zero readings and is reset by any nonzero one.
	 */
	private int mNoiseLevel0Attempts = 0;

	@SuppressLint("SetTextI18n")
	public void setExternalNoiseText(int noiseLevel) {
		if (noiseLevel == 0) {
			mNoiseLevel0Attempts++;
			// Three zeros in a row restart recording. Because of the one-second throttle, the
			// first and third are more than two seconds apart.
			if (mNoiseLevel0Attempts >= 3) {
				mNoiseLevel0Attempts = 0;
				DLog.e(TAG, ".........something wrong with setExternalNoiseText, noiseLevel: " + noiseLevel);
				DLog.e(TAG, ".........restartRecordingNoise FROM setExternalNoiseText");
				restartRecordingNoise();
			}
		} else {
			mNoiseLevel0Attempts = 0;
		}
		if (externalNoiseTextView != null) {
			// No space between the number and the unit here, unlike the internal text.
			externalNoiseTextView.setText(noiseLevel + dbString);
			// 85 or more is shown in dark red; lower values use the theme's main text color.
			if (noiseLevel >= 85.0f) {
				externalNoiseTextView.setTextColor(Color.rgb(100, 0, 0));
			} else {
				externalNoiseTextView.setTextColor(AppConfig.getColor(mMainActivityWear, R.attr.text_main_color));
			}
		} else {
			DLog.e(TAG, "setExternalNoiseText,  externalNoiseTextView == null");
		}
	}

	public void changeNoiseControll() {
		// Maps the current native mode to a set command and mirrors it into the stored state
		// object in place. A mode outside the five listed sends nothing.
		int currentMode = NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode();
		ANCandAOC state = mZikOptionsWear.getNoiseControlState();
		if (mMainActivityWear != null) {
			if (currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex()) {
				mConnector.sendData("/api/audio/noise_control/set", "?arg=anc&value=2");
				mZikOptionsWear.setNoiseControlEnable(true);
				state.setType("anc");
				state.setValue(2);
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex()) {
				mConnector.sendData("/api/audio/noise_control/set", "?arg=anc&value=1");
				mZikOptionsWear.setNoiseControlEnable(true);
				state.setType("anc");
				state.setValue(1);
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex()) {
				mConnector.sendData("/api/audio/noise_control/set", "?arg=off&value=0");
				mZikOptionsWear.setNoiseControlEnable(false);
				state.setType("off");
				state.setValue(0);
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex()) {
				mConnector.sendData("/api/audio/noise_control/set", "?arg=aoc&value=1");
				mZikOptionsWear.setNoiseControlEnable(true);
				state.setType("aoc");
				state.setValue(1);
			} else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_2.getIndex()) {
				mConnector.sendData("/api/audio/noise_control/set", "?arg=aoc&value=2");
				mZikOptionsWear.setNoiseControlEnable(true);
				state.setType("aoc");
				state.setValue(2);
			}
			// Only while readings come from the phone is the internal text redrawn at once from
			// the last level for the new mode.
			if (mIsMicrophoneRecordFailed) {
				setInternalNoiseText(mCurrentNoiseLevel);
			}
		}
	}

	/**
	 * On finger lift it resets the scroll pairing and settles the native mode before
	 * changeNoiseControll reads it, so the command sent matches what the view shows.
	 */
	private View.OnTouchListener stubTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			gdt.onTouchEvent(motionEvent);
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mScrollCount = 0;
				mDistanceY = 0;
				updateNoiseCancellationMode();
				changeNoiseControll();
			}
			return true;
		}
	};


}
