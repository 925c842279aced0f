/*
 * Shows a splash screen with a spinning progress wheel while it polls the Bluetooth connector,
 * then either animates into MainActivity when a device is connected or fades in tour, sign-in and
 * sign-up choices when none is found. A CheckingRunnable posted on the shared Handler re-checks
 * the connection every 500 ms until its time counter passes 3000. After that, noDetectedDevices
 * fades in the no-device view, then opens MainActivity for a logged-in user or reveals the
 * buttons. A broadcast receiver, registered only between onResume and onPause, lets a connection
 * that arrives while the buttons are showing hide them and replay the detection animation. On
 * detection, when CloudOptions reported isNeverConnected as false, MainActivity starts only after
 * a color broadcast arrives or a timeout passes.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ProgressWheel;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

public class SplashActivity extends Activity implements View.OnTouchListener {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Upper bound in ms for waitColorRunnable's accumulated timeout. With 50 ms steps, the first
     * check runs at 50 and the check at 4050 is the first past 4000, so the wait lasts about 81
     * ticks.
     */
    private static final long GET_COLOR_TIMEOUT = 4000;

    private static final long GET_COLOR_DELAY = 50;

    public static final String SHOW_DRAWABLE_MENU = "drawable_menu";

    private LinearLayout singInTextContainer;
    
    private ImageView parrotZikContainer;

    private TextView lookingDeviceTextView;

    private Button takeTourButton;

    private Button signInButton;

    private LinearLayout noDeviceView;

    private TextView singUp;

    private ImageView connectIcon;

    /**
     * Shared connector queried by both CheckingRunnable and changeConnectionState.
     */
    private Connector connector = Connector.getInstance(this);

    private IntentFilter filter = new IntentFilter();

    /**
     * Built once in onCreate and replayed by both noDetectedDevices and detectedDevices. Its
     * listener leaves the logo INVISIBLE at the end, so hideButtons must make it visible again
     * before a replay.
     */
    private ObjectAnimator zikLogoInWheelHideAnimation;


    private ObjectAnimator lookingDeviceTextHideAnimation;

    Handler handler;

    RelativeLayout relativeLayout1;

    private ImageView parrotZikHeader;

    int wheelHeight;

    int marginHeight = 0;

    private ProgressWheel wheel;

    private CloudOptions mCloudOptions;

    /**
     * Read once in onCreate; in detectedDevices, false means waiting for the color broadcast
     * before leaving.
     */
    private boolean isNeverConnected;

    /**
     * Set by the receiver and polled by waitColorRunnable; once true, it stays true for this
     * activity.
     */
    private boolean isColorReceived = false;

    /**
     * True only after showNoDeviceButtons has run. It gates changeConnectionState, so a state
     * broadcast replays the detection animation once per reveal of the buttons and is ignored
     * otherwise.
     */
    private boolean isNoDetectedNoLogin;

    Analytics analytics;
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// A state change only has an effect once the no-device buttons are up; see
        	// changeConnectionState.
        	if(action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                changeConnectionState();
        	} else if (action.equals("/api/system/color/get")) {
        		isColorReceived = true;
        	}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	CrittercismConfig config = new CrittercismConfig();
    	config.setCustomVersionName(getString(R.string.app_version_name_rc));
    	Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", config);
        analytics = new Analytics(this);
        // Window features must be requested before setContentView, and the theme is set before
        // super.onCreate so the inflated layout uses it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppConfig.setThemeToActivity(this);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        
        // Both actions are delivered only while the receiver is registered, between onResume and
        // onPause.
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filter.addAction("/api/system/color/get");
        
        mCloudOptions = CloudOptions.getInstance(this);
        isNeverConnected = mCloudOptions.isNeverConnected();
        
        initViews();
        setListeners();
        // Depends on initViews having already assigned wheel.
        calculateWheelSize();

        wheel.setWheelMode(ProgressWheel.WheelMode.EMPTY);
        wheel.spin();

        zikLogoInWheelHideAnimation = ObjectAnimator.ofFloat(parrotZikContainer, View.ALPHA, 1f, 0f);
        zikLogoInWheelHideAnimation.addListener(new HideViewAnimatorListener(parrotZikContainer));

        lookingDeviceTextHideAnimation = ObjectAnimator.ofFloat(lookingDeviceTextView, View.ALPHA,
                1f, 0f);
        lookingDeviceTextHideAnimation.addListener(new HideViewAnimatorListener(
                lookingDeviceTextView));

        handler = new Handler();
        // The first connection check runs after 1000 ms; CheckingRunnable then reschedules itself.
        handler.postDelayed(runnable, time);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d("resultCode", Integer.toString(resultCode));
        // Only a successful result for request code 100 moves on to MainActivity; any other result
        // leaves the splash showing.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            startMainActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void calculateWheelSize() {
        // The dimension resource is in pixels, and the cast drops the fraction; the same value is
        // used for width and height, giving a square wheel centred in its parent.
        wheelHeight = (int) (getResources().getDimension(R.dimen.main_fragment_wheel_size));

        RelativeLayout.LayoutParams wheelParams = new RelativeLayout.LayoutParams(wheelHeight, wheelHeight);
        wheelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        wheelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        wheel.setLayoutParams(wheelParams);
        wheel.setViewheight(wheelHeight);

    }

    private void initViews() {
        parrotZikContainer = (ImageView) findViewById(R.id.parrot_zik_container);
        parrotZikHeader = (ImageView) findViewById(R.id.parrot_zik_header);
        lookingDeviceTextView = (TextView) findViewById(R.id.parrotTextView1);
        takeTourButton = (Button) findViewById(R.id.btn_take_tour);
        signInButton = (Button) findViewById(R.id.btn_sign_in);
        noDeviceView = (LinearLayout) findViewById(R.id.no_device);
        singUp = (TextView) findViewById(R.id.sing_up_text);
        connectIcon = (ImageView) findViewById(R.id.connect_icon);
        wheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        singInTextContainer = (LinearLayout) findViewById(R.id.sing_in_text_Container);
    }
    
	private void setListeners() {

		takeTourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SplashActivity.this, TourActivity.class);
				startActivity(intent);
				// Finishing means Back from the tour does not return to the splash.
				finish();
			}
		});
		takeTourButton.setOnTouchListener(this);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored cloud options are cleared before the plain login flow; the sign-up path
				// below does not clear them.
				mCloudOptions.clear();
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
			}
		});
		signInButton.setOnTouchListener(this);

		singUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				// Same LoginActivity and request code as sign-in, but opened in registration mode
				// with the drawable menu flag.
				intent.putExtra("KEY_REGISTRATION", true);
				intent.putExtra(SHOW_DRAWABLE_MENU, true);
				startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
			}
		});
		singUp.setOnTouchListener(this);
	}

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // The fade transition must follow startActivity to apply; finish removes the splash from
        // the back stack.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void showNoDeviceButtons() {
        // Show buttons
        isNoDetectedNoLogin = true;
        // Four 180 ms fades run one after another, so everything is visible after about 720 ms.
        // Each listener sets its view VISIBLE when its fade starts: the measureNoise listener
        // shows takeTourButton, and the takeTour listener shows signInButton.
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator zikHeaderShowAnimation = ObjectAnimator.ofFloat(parrotZikHeader, View.ALPHA, 0f, 1f);
        zikHeaderShowAnimation.addListener(zikHeaderAnimatorListener);
        
        ObjectAnimator measureNoiseButtonShowAnimation = ObjectAnimator.ofFloat(takeTourButton,
                View.ALPHA, 0f, 1f);
        measureNoiseButtonShowAnimation.addListener(measureNoiseAnimatorListener);
        ObjectAnimator takeTourButtonShowAnimation = ObjectAnimator
                .ofFloat(signInButton, View.ALPHA, 0f, 1f);
        takeTourButtonShowAnimation.addListener(takeTourAnimatorListener);
        
        ObjectAnimator singInTextContainerShowAnimation = ObjectAnimator.ofFloat(singInTextContainer,
                View.ALPHA, 0f, 1f);
        singInTextContainerShowAnimation.addListener(signInAnimatorListener);
        set.playSequentially(zikHeaderShowAnimation, measureNoiseButtonShowAnimation, takeTourButtonShowAnimation, singInTextContainerShowAnimation);
        
        set.setDuration(180);

        set.start();
    }

    private void noDetectedDevices() {
        // An empty wheel (progress 0) marks the not-found case, in contrast with the full 360 used
        // in detectedDevices.
        wheel.stopSpinning();
        wheel.setProgress(0);
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator noDeviceIconShowAnimation = ObjectAnimator.ofFloat(noDeviceView, View.ALPHA,
                0f, 1f);
        noDeviceIconShowAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                noDeviceView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The login check happens only after the 700 ms fade, so a logged-in user briefly
                // sees the no-device view before MainActivity opens.
                if (mCloudOptions.isUserLogined()) {
                    startMainActivity();
                } else {
                    showNoDeviceButtons();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        set.playTogether(lookingDeviceTextHideAnimation, zikLogoInWheelHideAnimation,
                noDeviceIconShowAnimation);
        set.setDuration(700);

        set.start();
    }

    private void waitForColorAndStartMainActivity() {
        // Re-posts itself every 50 ms, adding 50 to timeout each tick, until the color flag is set
        // or timeout exceeds GET_COLOR_TIMEOUT.
        Runnable waitColorRunnable = new Runnable() {
            @Override
            public void run() {
            	timeout += GET_COLOR_DELAY;
                if (isColorReceived || timeout > GET_COLOR_TIMEOUT) {
                    startMainActivity();
                } else {
                    handler.postDelayed(this, GET_COLOR_DELAY);
                }
            }
        };
        handler.postDelayed(waitColorRunnable, GET_COLOR_DELAY);
    }
    
    /**
     * Milliseconds waited so far for the color broadcast; only waitColorRunnable changes it.
     */
    private long timeout = 0;

    /**
     * Runs in two stages: a 200 ms fade out of the wheel, search text and logo, then, from that
     * fade's end, a 200 ms fade back in of the now-full wheel while the connect icon scales from 0
     * to 1.
     */
    private void detectedDevices() {
        wheel.stopSpinning();
        wheel.setProgress(360);
        final AnimatorSet setWheel = new AnimatorSet();

        ObjectAnimator wheelBleedInAnimation = ObjectAnimator.ofFloat(wheel, View.ALPHA, 0f, 1f);
        ObjectAnimator detectedDeviceShowXAnimation = ObjectAnimator.ofFloat(connectIcon, View.SCALE_X,
                0f, 1f);
        detectedDeviceShowXAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                connectIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // For a device whose isNeverConnected flag is false, the app waits for the color
                // reply; otherwise MainActivity opens as soon as the icon has grown.
                if (!isNeverConnected) {
                	waitForColorAndStartMainActivity();
                } else {
                    startMainActivity();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        ObjectAnimator detectedDeviceShowYAnimation = ObjectAnimator.ofFloat(connectIcon, View.SCALE_Y,
                0f, 1f);

        setWheel.playTogether(wheelBleedInAnimation, detectedDeviceShowXAnimation,
                detectedDeviceShowYAnimation);
        setWheel.setDuration(200);
        // Hide progress wheel
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator wheelBlinkOutAnimation = ObjectAnimator.ofFloat(wheel, View.ALPHA, 1f, 0f);
        wheelBlinkOutAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chains the second stage so the wheel reappears only after it has fully faded
                // out.
                setWheel.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        set.playTogether(lookingDeviceTextHideAnimation, zikLogoInWheelHideAnimation,
                wheelBlinkOutAnimation);
        set.setDuration(200);

        set.start();
    }

    /**
     * Puts the views back into the searching state: buttons and no-device view hidden, search text
     * and logo visible again so the reused hide animations have something to fade.
     */
    private void hideButtons() {
        parrotZikHeader.setVisibility(View.INVISIBLE);
    	takeTourButton.setVisibility(View.INVISIBLE);
        signInButton.setVisibility(View.INVISIBLE);
        singInTextContainer.setVisibility(View.INVISIBLE);
        noDeviceView.setVisibility(View.INVISIBLE);
        lookingDeviceTextView.setVisibility(View.VISIBLE);
        parrotZikContainer.setVisibility(View.VISIBLE);
    }

	@Override
	protected void onResume() {
		registerReceiver(mReceiver, filter);
		// Also checked directly, so a connection made while the activity was paused is acted on at
		// resume.
		changeConnectionState();
		analytics.trackScreen("Splash");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// A failure to unregister is logged and not rethrown, so onPause always reaches
		// super.onPause.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
		analytics.logSplashGroup();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending CheckingRunnable or waitColorRunnable posts so none fire after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void changeConnectionState() {
		// Both conditions are needed: a connection only interrupts once the no-device buttons are
		// showing, and the flag is cleared first so a repeated broadcast cannot start the
		// animation twice.
		if (connector.isConnected() && isNoDetectedNoLogin) {
			isNoDetectedNoLogin = false;
			hideButtons();
			DLog.e("SplashActivity", "changeConnectionState");
			detectedDevices();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives press feedback: half alpha while touched, full alpha on release or cancel.
		// Returning false lets the click listeners still fire.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			v.setAlpha(1);
		} else {
			v.setAlpha(0.5f);
		}
		return false;
	}
	
	/**
	 * Delay in ms of the first check, then a counter raised by 500 per retry. Checks run at 1000,
	 * 1500, 2000, 2500, 3000 and 3500 ms; at 3500 the counter exceeds 3000 and noDetectedDevices
	 * runs.
	 */
	int time = 1000;

	Runnable runnable = new CheckingRunnable();

	private class CheckingRunnable implements Runnable {
		@Override
		public void run() {
			if (connector.isConnected()) {
				detectedDevices();
			} else if (time <= 3000) {
				handler.postDelayed(this, 500);
				time += 500;
			} else {
				noDetectedDevices();
			}

			// Every run looks these views up again and adds another layout listener to
			// relativeLayout1.
			final ImageView header = (ImageView) findViewById(R.id.parrot_zik_header);
			relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
			final RelativeLayout rlButtons = (RelativeLayout) findViewById(R.id.rlButtons);
			final RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

			relativeLayout1.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int headerHeight = header.getHeight() + (int) ToastManager.convertDpToPixel(20, SplashActivity.this);
							int height = relativeLayout1.getHeight();
							int heightRoot = rlRoot.getHeight();

							// The leftover height under the header (with a 20 dp gap), the main
							// block and the buttons is split into thirds. For example, root 1200,
							// header 160, block 500 and buttons 240 leave 300, so marginHeight is
							// 100 and the buttons get a top margin of 200.
							marginHeight = ((heightRoot - headerHeight - height - rlButtons.getHeight()) / 3);
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlButtons.getLayoutParams();
							// Only a changed margin asks for layout again; otherwise each pass would start the next.
							if (layoutParams.topMargin != marginHeight * 2) {
								layoutParams.setMargins(0, marginHeight * 2, 0, 0);
								rlButtons.requestLayout();
							}
						}
					}
			);

		}
	};

	private Animator.AnimatorListener zikHeaderAnimatorListener = new Animator.AnimatorListener() {

        @Override
		public void onAnimationStart(Animator animation) {
        	parrotZikHeader.setVisibility(View.VISIBLE);
        	// As the header fades in, the main block slides down by one third of the leftover
        	// height. This is skipped until CheckingRunnable has run and a layout pass has
        	// produced a non-zero margin.
        	if (relativeLayout1 != null && marginHeight != 0) {
				relativeLayout1.animate().setDuration(300).translationY(marginHeight);
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};

	private Animator.AnimatorListener measureNoiseAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            takeTourButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };
    private Animator.AnimatorListener takeTourAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            signInButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    private Animator.AnimatorListener signInAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            singInTextContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Fades out a view and then marks it INVISIBLE, so the view keeps its space in the layout but
     * cannot be seen or touched.
     */
    private class HideViewAnimatorListener implements Animator.AnimatorListener {

        private View view;

        public HideViewAnimatorListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    }

}
