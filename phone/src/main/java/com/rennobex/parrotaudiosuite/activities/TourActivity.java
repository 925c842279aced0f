/*
 * Plays a bundled tour video full screen on a SurfaceView with timed captions overlaid, then moves
 * on to AfterTourActivity. When the surface is created the MediaPlayer is prepared, and onPrepared
 * sizes the view to the video's aspect ratio and starts both playback and positionPoller. The
 * poller reads the playback position every 100 ms, and sendMessage maps it to a handler message: 0
 * to 7 show that entry of textList and 10 hides the caption. Pausing saves the position in
 * pausedPosition so that playback can resume directly or, after a new surface, seek back to it.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Tour activity. Plays the tour video with timed captions and then opens
 * AfterTourActivity.
 */
public class TourActivity extends Activity implements SurfaceHolder.Callback,
    OnPreparedListener, OnCompletionListener {

  private static final String TAG = TourActivity.class.getSimpleName();

  private SurfaceView surfaceViewFrame;
  private MediaPlayer player;
  private Uri videoUri;
  /**
   * Screen size in pixels, read in onCreate and used for the caption padding and the choice of
   * video file.
   */
  private int displayHeight = 0;
  private int displayWidth = 0;
  private ParrotTextView mTextView;
  /**
   * Caption strings in display order; a handler message value from 0 to 7 is an index into this
   * list.
   */
  private ArrayList<String> textList;

  Analytics mAnalytics;
  TimeTracker mTimeTracker;

  /**
   * On message handled in UI thread
   */
  Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // Value 10 hides the caption; every other value is treated as a textList index.
      if (msg.what == 10) {
        mTextView.setVisibility(View.INVISIBLE);
      } else {
        setTextToView(msg.what);
      }

    }

  };

  /**
   * Runnable in all time send messages about current position of media player
   * to UI thread
   */
  Runnable positionPoller = new Runnable() {

    @Override
    public void run() {
      // If the player cannot report a position, the error is logged and the after-tour screen is
      // opened.
      int pos = 0;
      try {
        pos = player.getCurrentPosition();
      } catch (IllegalStateException e) {
        DLog.e(TAG, e.getMessage(), e);
        finishActivity();
      }
      boolean result = sendMessage(pos);
      // Reposts itself every 100 ms until sendMessage returns false at the end of the timeline.
      if (result) {
        mHandler.postDelayed(this, 100);
      }
    }

  };

  /**
   * Caption index currently shown, or -1 before the first one.
   */
  int lastWhat = -1;

  /**
   * Playback position in ms saved by onPause; -1 means no position is waiting to be restored.
   */
  private int pausedPosition = -1;

  /**
   * Send message in handler in UI Thread and depending on the media player
   * position to show text view on the screen.
   * 
   * @param pos - current position of the media player
   */
  private boolean sendMessage(int pos) {
    // Positions up to 200 ms, and the gap from 38901 to 38999 ms, send nothing but keep polling.
    // For example, 5000 ms falls in 4500 to 6399 and shows caption 1, and 7000 ms falls in 6400 to
    // 8899 and hides it.
    boolean result = true;
    if (pos > 200 && pos <= 2099) { // start -> 1
      mHandler.sendEmptyMessage(0);
    } else if (pos >= 2100 && pos <= 4499) { // -> 2
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 4500 && pos <= 6399) { // -> 3
      mHandler.sendEmptyMessage(1);
    } else if (pos >= 6400 && pos <= 8899) { // -> 4
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 8900 && pos <= 10599) { // -> 5
      mHandler.sendEmptyMessage(2);
    } else if (pos >= 10600 && pos <= 11599) { // -> 6
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 11600 && pos <= 13099) { // -> 7
      mHandler.sendEmptyMessage(3);
    } else if (pos >= 13100 && pos <= 16799) { // -> 8
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 16800 && pos <= 17999) { // -> 9
      mHandler.sendEmptyMessage(4);
    } else if (pos >= 18000 && pos <= 20499) { // -> 10
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 20500 && pos <= 21699) { // -> 11
      mHandler.sendEmptyMessage(5);
    } else if (pos >= 21700 && pos <= 26899) { // -> 12
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 26900 && pos <= 27999) { // -> 13
      mHandler.sendEmptyMessage(6);
    } else if (pos >= 28000 && pos <= 37099) { // -> 14
      mHandler.sendEmptyMessage(10);
    } else if (pos >= 37100 && pos <= 38900) { // -> 15
      mHandler.sendEmptyMessage(7);
    } else if (pos >= 39000) {
      mHandler.sendEmptyMessage(10);
      mHandler.removeCallbacksAndMessages(null);
      result = false;
    }
    return result;
  }

  /**
   * Set text to screen and set Padding of Text View
   * 
   * @param number
   */
  private void setTextToView(int number) {

    // The poller sends the same value every 100 ms, so this guard updates the view only when the
    // caption changes.
    if (number != lastWhat) {
      // The padding sets the caption position by screen size. On a 1080x1920 screen every caption
      // gets 108 px side padding, caption 0 gets 640 px top, caption 1 gets 768 px top, caption 2
      // gets 480 px bottom, and the rest get none.
      if (number == 0) {
        mTextView.setPadding(displayWidth / 10, displayHeight / 3, displayWidth / 10, 0);
      } else if (number == 1) {
        mTextView.setPadding(displayWidth / 10, (int) (displayHeight / 2.5), displayWidth / 10, 0);
      } else if (number == 2) {
        mTextView.setPadding(displayWidth / 10, 0, displayWidth / 10, displayHeight / 4);
      } else {
        mTextView.setPadding(displayWidth / 10, 0, displayWidth / 10, 0);
      }

      mTextView.setVisibility(View.VISIBLE);
      mTextView.setText(textList.get(number));
      lastWhat = number;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features and flags have to be set before setContentView, otherwise
    // requestWindowFeature throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    AppConfig.setThemeToActivity(this);
    setContentView(R.layout.activity_tour);

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    displayHeight = size.y;
    displayWidth = size.x;

    mAnalytics = new Analytics(this);
    mTimeTracker = new TimeTracker();

    textList = new ArrayList<String>();
    textList.add(getString(R.string.welcome));
    textList.add(getString(R.string.check_battery_level));
    textList.add(getString(R.string.manage_noise_effects));
    textList.add(getString(R.string.control_noise_around_you));
    textList.add(getString(R.string.tune_music_with_fingertips));
    textList.add(getString(R.string.download_right_preset));
    textList.add(getString(R.string.create_presets));
    textList.add(getString(R.string.grove_with_parrot_zik));

    surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
    SurfaceHolder holder = surfaceViewFrame.getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setScreenOnWhilePlaying(true);
    mTextView = (ParrotTextView) findViewById(R.id.textView1);

    // The small video is used only when both sizes are small: 480x854 gets tour_video_small, while
    // 720x1280 gets tour_video.
    if (displayWidth < 500 && displayHeight < 900) {
      videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tour_video_small);
    } else {
      videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tour_video);
    }

    ImageButton close = (ImageButton) findViewById(R.id.close);
    close.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Stops captions, polling and the player before leaving.
        mHandler.removeCallbacksAndMessages(null);
        player.release();
        finishActivity();
      }
    });

  }

  /**
   * Resets the player and prepares it synchronously from videoUri; any failure is only logged, so
   * nothing plays.
   */
  private void playVideo() {
    try {
      player.reset();
      player.setDataSource(this, videoUri);
      player.prepare();
    } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
      DLog.e(TAG, TAG, e);
    }
  }

  @Override
  protected void onResume() {
    mTimeTracker.setStartTime(System.currentTimeMillis());
    mAnalytics.trackScreen("Tour");
    super.onResume();
    // Resumes directly only if onPause saved a position and the surface still exists. Otherwise a
    // new surface leads through surfaceCreated and onPrepared, which seek to the saved position.
    if (pausedPosition >= 0 && surfaceViewFrame.getHolder().getSurface().isValid()) {
      pausedPosition = -1;
      player.start();
      mHandler.post(positionPoller);
    }
  }

  @Override
  protected void onPause() {
    // Stops the poller, any queued caption messages and playback while paused.
    mHandler.removeCallbacksAndMessages(null);
    // The position is saved only when the activity is not finishing and the video is actually
    // playing.
    if (!isFinishing() && player.isPlaying()) {
      pausedPosition = player.getCurrentPosition();
      player.pause();
    }
    mAnalytics.trackTime("Tour", "Launch App", mTimeTracker.getDuration());
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Leaving by back skips the close button, so the player is released here too.
    player.release();
    super.onDestroy();
  }

  private void finishActivity() {
    Intent intent = new Intent(this, AfterTourActivity.class);
    startActivity(intent);
    finish();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    holder.setFormat(PixelFormat.TRANSPARENT);
    player.setDisplay(holder);
    playVideo();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    mp.release();
    if (!isFinishing()) {
      finishActivity();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Adjust the size of the video
    // so it fits on the screen
    int videoWidth = player.getVideoWidth();
    int videoHeight = player.getVideoHeight();
    // Letterboxes the video. A 1280x720 video (about 1.78) on a 1080x1920 screen (0.5625) is wider
    // in proportion, so the view becomes 1080 wide and 607 high; otherwise the height fills the
    // screen and the width follows the ratio.
    float videoProportion = (float) videoWidth / (float) videoHeight;

    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize(size);

    int screenWidth = size.x;
    int screenHeight = size.y;
    float screenProportion = (float) screenWidth / (float) screenHeight;

    ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();

    if (videoProportion > screenProportion) {
      lp.width = screenWidth;
      lp.height = (int) ((float) screenWidth / videoProportion);
    } else {
      lp.width = (int) (videoProportion * (float) screenHeight);
      lp.height = screenHeight;
    }
    surfaceViewFrame.setLayoutParams(lp);

    // Seeking happens before start so that a tour resumed on a new surface continues from the
    // saved position instead of from zero.
    if (!player.isPlaying()) {
      if (pausedPosition >= 0) {
        player.seekTo(pausedPosition);
        pausedPosition = -1;
      }
      player.start();
      mHandler.post(positionPoller);
    }
  }

}
