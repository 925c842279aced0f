/*
 * Reads the microphone through AudioRecord, copies each buffer of shorts into doubles, gets a
 * level from the native getSPL in the FFT library, and hands that int to up to three listeners.
 * start() launches a thread that runs run() until stop() clears mRunning and joins it. runOnce()
 * reads a single buffer and is skipped while a run is active. Both paths lock the static obj
 * around recorder use, and both depend on findAudioRecord having set mBufferSize, which sizes
 * their sample arrays.
 */
package fft.function;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rennobex.parrotaudiosuite.util.DLog;

public class MicrophoneInput implements Runnable {

    static {
        System.loadLibrary("FFT");
    }

	private static final String TAG = MicrophoneInput.class.getSimpleName();
    /**
     * Static lock shared by run() and runOnce(), so only one of them holds a recorder at a time,
     * even across instances.
     */
    private static final Object obj = new Object();
    private AudioRecord recorder;

	private Context mContext;
	private Thread mThread;

    /**
     * Lower bound for the buffer size; run() and runOnce() replace fftData with an array of length
     * mBufferSize.
     */
    private int fftBins = 256;
    private double[] fftData = new double[fftBins];
	/**
	 * Written by findAudioRecord and read just afterwards by run() or runOnce() to size their
	 * arrays and reads.
	 */
	private int mBufferSize;
	/**
	 * Volatile because stop() writes it on the caller's thread while the recording loop reads it.
	 */
	private volatile boolean mRunning;
	
	protected OnMicrophoneInputListener mOnMicrophoneInputListenerForActivity;
    protected OnMicrophoneInputListener mOnMicrophoneInputListenerForService;
    protected OnMicrophoneInputListener mOnMicrophoneInputListenerForWear;

    /**
     * True from start() until run() releases the recorder. runOnce() checks it to skip, instead of blocking behind
     * the endless loop.
     */
    private volatile boolean mIsRunStarted = false;

    // Sample Rate.
    private static int[] mSampleRates = new int[] { 8000, 11025, 16000, 22050, 44100 };

	private static volatile MicrophoneInput instance = null;
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * An earlier thread is stopped and joined first. mIsRunStarted is set before the new thread
	 * starts, so runOnce() skips at once.
	 */
	public void start() {
		if (mRunning) {
			stop();
		}
		DLog.e(TAG, "start.");
		mRunning = true;
		mIsRunStarted = true;
		mThread = new Thread(this);
		mThread.start();
	}
	
	/**
	 * Lazily creates the singleton; the context is used only on the first call and ignored
	 * afterwards.
	 */
	public static synchronized MicrophoneInput getInstance(final Context context) {
		if (instance == null) {
			instance = new MicrophoneInput(context);
		}
		return instance;	
	}
	
	/**
	 * Blocks the caller until the loop sees mRunning false, which is after the current blocking
	 * read returns. If interrupted, it logs and returns while the thread may still be alive.
	 */
	public void stop() {
		try {
			mRunning = false;
			if (mThread != null) {
				mThread.join();
			}
			DLog.e(TAG, "stop.");
		} catch (InterruptedException e) {
			DLog.v(TAG, e.getMessage());
		} 		
	}
	
	public boolean isAlive() {
		return ((mThread != null) && mThread.isAlive());
	}

	public void run() {
		synchronized (obj) {
			try {

				// Set again inside the lock, so the flag also holds when run() is entered other
				// than through start().
				mIsRunStarted = true;

				DLog.d(TAG, "AudioRecord run()");

				this.recorder = findAudioRecord();
				if (this.recorder != null) {
					DLog.i(TAG, "run(), mRecorder.getState() == AudioRecord.STATE_INITIALIZED");
					short[] audioSamples = new short[mBufferSize];
					// Sized like audioSamples so processAudioFrame copies the whole buffer.
					fftData = new double[mBufferSize];
					recorder.startRecording();

					// Checked once per buffer, so stopping takes effect only after the read in
					// progress returns.
					while (mRunning && mThread != null && !mThread.isInterrupted()) {
						recorder.read(audioSamples, 0, mBufferSize);
						processAudioFrame(audioSamples);
					}
					recorder.release();
					recorder = null;
				} else {
					// With no recorder, isRunning() reports false and the activity listener is
					// told through recordFailed().
					mRunning = false;
					recordFailed();
				}

				mIsRunStarted = false;
			} catch (Exception e) {
                // Any exception releases the recorder, clears both flags and notifies the activity
                // listener, so a later start() begins fresh.
                DLog.e(TAG, TAG, e);
				if (recorder != null) {
                    recorder.release();
					recorder = null;
				}
                mRunning = false;
				mIsRunStarted = false;
				recordFailed();
			}
		}
	}

	/**
	 * Tells the activity listener (the watch's noise page) that no recorder could be had or the
	 * recording broke, so it can take the level from elsewhere.
	 */
	private void recordFailed() {
		if (mOnMicrophoneInputListenerForActivity != null) {
			mOnMicrophoneInputListenerForActivity.onMicrophoneRecordFailed();
		}
	}

	/**
	 * The flag is checked before taking the lock. On failure this path only logs and clears
	 * mRunning; unlike run(), it does not call recordFailed().
	 */
	public void runOnce() {

		if (!mIsRunStarted) {

			synchronized (obj) {
				try {

					this.recorder = findAudioRecord();
					if (this.recorder != null) {
						DLog.i(TAG, "runOnce(), mRecorder.getState() == AudioRecord.STATE_INITIALIZED");
						short[] audioSamples = new short[mBufferSize];
						fftData = new double[mBufferSize];
						recorder.startRecording();

							// Exactly one buffer is read and measured before the recorder is
							// released.
							recorder.read(audioSamples, 0, mBufferSize);
							processAudioFrame(audioSamples);
						recorder.release();
						recorder = null;
					}
				} catch (Exception e) {
                    DLog.e(TAG, TAG, e);
					if (recorder != null) {
                        recorder.release();
						recorder = null;
					}
                    mRunning = false;
				}
			}
		}
	}

    /**
     * Get spl from native fft
     * @param buf - audio buffer
     * @param len - buffer length
     * @return - calculated db
     */
    public static native int getSPL(final double[] buf, final long len);
    
    /**
     * audioFrame must have at least fftData.length entries; both callers size the two arrays to
     * mBufferSize.
     */
    public void processAudioFrame(short[] audioFrame) {
        for (int i = 0; i < fftData.length; i++) {
            fftData[i] = audioFrame[i];
        }
        int currentNoiseLevel = getSPL(fftData, fftData.length);
        // Listeners are called on the reading thread, in the order activity, service, wear, and
        // each is skipped if null.
        if (mOnMicrophoneInputListenerForActivity != null) {
            mOnMicrophoneInputListenerForActivity.onMicrophoneInput(currentNoiseLevel);
        }

        if (mOnMicrophoneInputListenerForService != null) {
            mOnMicrophoneInputListenerForService.onMicrophoneInput(currentNoiseLevel);
        }

        if (mOnMicrophoneInputListenerForWear != null){
            mOnMicrophoneInputListenerForWear.onMicrophoneInput(currentNoiseLevel);
        }
    }

    public void setOnMicrophoneInputListenerForActivity(OnMicrophoneInputListener listener) {
        this.mOnMicrophoneInputListenerForActivity = listener;
    }

    public void setOnMicrophoneInputListenerForService(OnMicrophoneInputListener listener) {
        this.mOnMicrophoneInputListenerForService = listener;
    }

    public void setOnMicrophoneInputListenerForWear(OnMicrophoneInputListener listener) {
        this.mOnMicrophoneInputListenerForWear = listener;
    }

    /**
     * Find audio record
     * @return - initialized recorder, or null if none could be created
     */
	public AudioRecord findAudioRecord() {
		// The search order is PCM 16-bit only, mono before stereo, then rates from low to high, so
		// 8000 Hz mono is tried first.
		for (int audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
			for (short channelConfiguration : new short[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
				for (int sampleRate : mSampleRates) {
					try {
                        mBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
                        if (mBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // Raises the value to at least 256, then rounds a value strictly
                            // between two powers of two up to the next one, up to 4096. For
                            // example 640 becomes 1024, exactly 2048 stays 2048, and 5000 stays
                            // 5000.
                            mBufferSize = Math.max(mBufferSize, fftBins);
                            if (mBufferSize > 256 && mBufferSize < 512) {
                                mBufferSize = 512;
                            } else if ((mBufferSize > 512 && mBufferSize < 1024)) {
                                mBufferSize = 1024;
                            } else if ((mBufferSize > 1024 && mBufferSize < 2048)) {
                                mBufferSize = 2048;
                            } else if ((mBufferSize > 2048 && mBufferSize < 4096)) {
                                mBufferSize = 4096;
                            }
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                                    channelConfiguration, audioFormat, mBufferSize);

                            // A recorder that did not reach STATE_INITIALIZED is passed over and
                            // the next combination is tried.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                                DLog.i(TAG, "findAudioRecord, audioSource: MediaRecorder.AudioSource.MIC");
                                DLog.i(TAG, "findAudioRecord, rate: "+sampleRate);
                                DLog.i(TAG, "findAudioRecord, channelConfig: "+channelConfiguration);
                                DLog.i(TAG, "findAudioRecord, audioFormat: AudioFormat.ENCODING_PCM_16BIT");
                                DLog.i(TAG, "findAudioRecord, mBufferSize: "+mBufferSize);

                                return recorder;
                            }
                        }
					} catch (Exception e) {
                        // An exception for one combination is logged and the search goes on with
                        // the next.
                        DLog.e(TAG, TAG, e);
					}
				}
			}
		}
		return null;
	}

    /**
     * onMicrophoneRecordFailed has an empty default, so implementers only need to provide
     * onMicrophoneInput.
     */
    public static interface OnMicrophoneInputListener {
        void onMicrophoneInput(int micInput);

        /** Called on the recording thread when run() gets no recorder or the recording throws. */
        default void onMicrophoneRecordFailed() {
        }
    }

	public MicrophoneInput(final Context context) {
		mContext = context;
	}

}
