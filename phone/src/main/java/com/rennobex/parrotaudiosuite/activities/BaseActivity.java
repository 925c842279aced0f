/*
 * Shared base activity that wraps the layout each subclass supplies in a navigation drawer, an
 * action bar and a bottom "now playing" bar, and keeps them in step with the connected device and
 * the cloud account. onCreate binds the drawer and bar views. onResume refreshes them from
 * ZikOptions and CloudOptions and registers a receiver whose actions onReceiveActionFg hands to
 * refreshers such as initBottomBar, upgradeLeftMenuZikStatus and performLogout. Device requests go
 * out through Connector, and cloud requests go through CloudManager.handleRequest with an event
 * constant. Drawer navigation depends on the KEY_CURRENT_POSITION extra of each started intent and
 * on the drawerItemClicked flag, and cancelAllAnimations stops bottom bar animations while another
 * screen is opening.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.adapters.DrawerListAdapter;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TableLikesAdapter;
import com.rennobex.parrotaudiosuite.database.TableOfflinePresetAdapter;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.dialogs.AddPresetAlertDialog;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.RateUsAlertDialog;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ProductHistory;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.entity.ZikFwUpdate;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.BatteryService;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.ui.RoundedImageView;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses provide the content layout through getLayoutResourceId and turn on the bottom bar by
 * setting isNeedBottomBar. onCreate must run before the other methods here because it binds the
 * views and helpers they use.
 */
public abstract class BaseActivity extends FragmentActivity {

	private static final String TAG = BaseActivity.class.getSimpleName(); // TAG for logs

	// the index of own item in drawer list
	public static final int ITEM_POSITION_HOME = 0;
	public static final int ITEM_POSITION_TUNED_BY = 1;
	public static final int ITEM_POSITION_MY_PRESETS = 2;
	public static final int ITEM_POSITION_NOISE_MAP = 3;
	public static final int ITEM_POSITION_STORE = 4;
	public static final int ITEM_POSITION_SUPPORT = 5;
	public static final int ITEM_POSITION_SETTINGS = 6;
	/**
	 * Positions 0 to 7 follow the order of the title array built in updateLeftMenuTheme, because a
	 * drawer click passes its raw row index to baseSelectNavigationDrawerItem.
	 */
	public static final int ITEM_POSITION_FLIGHT_MODE = 7;
	/**
	 * The profile entries use values above the list range, so they cannot collide with a drawer
	 * row index. ITEM_PROFILE is reached from the owner header, not from the list.
	 */
	public static final int ITEM_PROFILE = 101;
	public static final int ITEM_EDIT_PROFILE = 102;
	/**
	 * Extra set to true by forceUserToLogin on the login intent.
	 */
	public static final String EXTRA_LOGIN = "no_exit";
	/**
	 * Intent extra holding the drawer position of a screen. baseSelectNavigationDrawerItem and
	 * ownerInfoClickListener read it from getIntent, with -1 when it is absent.
	 */
	public static final String KEY_CURRENT_POSITION = "current_position";
	public static final String SEND_CURRENT_FRAGMENT_POSITION_TO_WEAR = "sendCurrentFragmentPositionToWear";
	/**
	 * Request code for the system notification settings screen. On return, onActivityResult turns
	 * battery notifications off if notifications are still disabled.
	 */
	public static final int REQUEST_CODE_SYSTEM_NOTIFICATION = 1234;
	/**
	 * A returned result with this code finishes this activity, whatever the request code was.
	 */
	public static final int RESULT_CODE_EXIT = 1111;
	public static final int PROFILE_REQUEST_CODE = 500;

	public static final int REQUEST_CODE_SAVE_PRESET = 1001;

	// broadcast actions for an unknown app version and an expired session
	public static final String APP_VERSION_NOT_FOUND = "app_version_not_found";
	/**
	 * Through onReceiveActionFg, BAD_TOKEN leads to performLogout and APP_VERSION_NOT_FOUND leads
	 * to the obsolete version alert.
	 */
	public static final String BAD_TOKEN = "bad_token";

	/**
	 * Duration in milliseconds, used both for the bottom bar slide animations and for fading the
	 * preset info.
	 */
	public static final long DURATION_ANIM_SHADOW = 700L;

	/**
	 * Request code sent with the missing location permissions by requestLocationPermission.
	 */
	public static final int REQUEST_PERMISSIONS_LOCATION = 118;

	/**
	 * SHOW_START is broadcast when the show animation starts and SHOW_END when it finishes. HIDE
	 * is sent when a hide animation starts or a show animation is cancelled.
	 */
	public static final String ACTION_BOTTOM_BAR_SHOW_START = "ACTION_BOTTOM_BAR_SHOW_START";
	public static final String ACTION_BOTTOM_BAR_SHOW_END = "ACTION_BOTTOM_BAR_SHOW_END";
	public static final String ACTION_BOTTOM_BAR_HIDE = "ACTION_BOTTOM_BAR_HIDE";

	//Parrot Audio Suite Cloud Manager

	protected CloudManager mCloudManager;

	/**
	 * Settings singletons fetched in onCreate. Most UI refreshes read state from them rather than
	 * from the broadcast intents.
	 */
	protected CloudOptions mCloudOptions;
	private ZikOptions zikOptions;
	/**
	 * filterFG holds device and cloud actions and is registered only while the activity is
	 * resumed. filterBG holds only the configuration change and stays registered from onCreate to
	 * onDestroy.
	 */
	private IntentFilter filterFG = new IntentFilter();
	private IntentFilter filterBG = new IntentFilter();

	/**
	 * isNeedBottomBar gates all of initBottomBar, and isAlwaysShowBottomBar blocks both the show
	 * and hide animations. cancelAllAnimations is set when another activity is started and reset
	 * in onResume, so the bar does not animate while this screen is leaving.
	 */
	protected boolean isNeedBottomBar = false;
	protected boolean isAlwaysShowBottomBar = false;
	protected boolean cancelAllAnimations = false;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * True only between onResume and onPause. reloadColor uses it to choose between recreate and a
	 * restart without animation.
	 */
	private boolean mIsInForeground = false;

	/**
	 * Kept so that a later call can dismiss a dialog that has lost its activity before a new one
	 * is added.
	 */
	private AddPresetAlertDialog mAddPresetDialog = null;
	private RateUsAlertDialog mRateUsDialog = null;
	/**
	 * Top of the visible window frame in pixels, measured by bottomBarOnClickListener. It stays 0
	 * until then, so takeScreenShot crops nothing off the top.
	 */
	private int mStatusBarHeight = 0;

	protected WearConnection mWearConnection;

	/**
	 * Sends the current login state from CloudOptions to the wearable. It is called both after
	 * login and after logout.
	 */
	public void notifyWearUserLoggedIn() {
		mWearConnection.sendToWearIsUserLoggedIn(mCloudOptions);
	}

	/**
	 * A back press after the state has been saved can throw IllegalStateException. The exception
	 * is logged instead of crashing, and the app is then marked as foreground again.
	 */
	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			DLog.e(TAG, TAG, e);
		}
		ParrotAudioSuite.appGoingFG();
	}

	/**
	 * Calls to startActivity(Intent) made here and in subclasses pass through this override, so
	 * the bottom bar stops animating before the next screen appears. startActivityForResult does
	 * not go through it.
	 */
	@Override
	public void startActivity(Intent intent) {
		cancelAllAnimations = true;
		super.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The settings singletons are fetched first because the receivers, listeners and
		// refreshers set up below read them.
		ParrotAudioSuite.appGoingFG();
		mCloudOptions = CloudOptions.getInstance(this);
		zikOptions = ZikOptions.getInstance(this);

		// These device actions have the form of API paths. A matching broadcast reaches
		// onReceiveActionFg, which switches on the same strings, so an action added here needs a
		// case there.
		filterFG.addAction("/api/audio/track/metadata/get");
		filterFG.addAction("PARROT_ACTION_AVAILABLE_UPDATE");
		filterFG.addAction("ACTION_GET_PROFILE");
		filterFG.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");

		filterFG.addAction("/api/audio/preset/current/get");
		filterFG.addAction("/api/flight_mode/get");
		filterFG.addAction("/api/bluetooth/friendlyname/get");
		filterFG.addAction("/api/system/color/get");
		filterFG.addAction(BAD_TOKEN);
		filterFG.addAction(APP_VERSION_NOT_FOUND);

		// Only the configuration change goes to filterBG. The actions added after it still go to
		// filterFG.
		filterBG.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filterFG.addAction("REQUEST_FAILED");
		filterFG.addAction("/api/audio/equalizer/enabled/set");
		filterFG.addAction("/api/audio/sound_effect/enabled/set");
		filterFG.addAction("/api/audio/preset/activate");
		filterFG.addAction("/api/audio/preset/clear_all");

		// Registered once here and unregistered in onDestroy, so locale changes are caught even
		// while the activity is paused.
		registerReceiver(mReceiverBG, filterBG);

		// Decides in openHelp between the in-app help screen and the support web page.
		nativeSupportHotline = getResources().getBoolean(R.bool.support_menu_by_native_app);
		// Word appended to content descriptions so that accessibility services announce clickable
		// texts as buttons.
		button = getString(R.string.button);

		connector = Connector.getInstance(this);
		mTimeTracker = new TimeTracker();
		mAnalytics = new Analytics(this);

		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick up its attributes. mColor keeps the theme color for reloadColor to compare against
		// later.
		AppConfig.setThemeToActivity(this);
		mColor = AppConfig.getThemeColor();
		// Init the Activity
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_base_drawer);
		mWearConnection = WearConnection.getInstance(BaseActivity.this);

		connectionIcon = (ImageView) findViewById(R.id.connection_icon);
		zikName = (TextView) findViewById(R.id.item_title);
		// The selected state is what lets a marquee-ellipsized TextView scroll a long device name.
		zikName.setSelected(true);
		LinearLayout zikStateContainer = (LinearLayout) findViewById(R.id.linearLayout123);
		// setOnClickListener makes the view clickable even when the listener is null, so taps on
		// the status area are consumed there and do nothing.
		zikStateContainer.setOnClickListener(null);

		avatarView = (ImageView) findViewById(R.id.owner_logo);
		tvOwnerName = (TextView) findViewById(R.id.owner_name);
		tvOwnerName.setSelected(true);

		mCloudManager = CloudManager.getInstance(this);

		bottomToolbar = (RelativeLayout) findViewById(R.id.bottom_toolbar_button);
		mTvPresetName = (TextView) findViewById(R.id.presetName);
		mOnAirPreset = (TextView) findViewById(R.id.on_air_preset);
		imgCover = (RoundedImageView) findViewById(R.id.imgCover);
		// The cover and the text area both open MyPresetsActivity through
		// bottomBarOnClickListener.
		imgCover.setOnClickListener(bottomBarOnClickListener);
		lnMetadata = (LinearLayout) findViewById(R.id.lnMetadata);
		lnMetadata.setOnClickListener(bottomBarOnClickListener);
		mTablePresetAdapter = new TablePresetAdapter(this);
		tableLikesAdapter = new TableLikesAdapter(this);

		btnLike = (ImageButton) findViewById(R.id.btnLike);
		btnLike.setOnClickListener(new LikeListener());

		ownerInfoContainer = (RelativeLayout) findViewById(R.id.include_owner);
		ownerInfoContainer.setOnClickListener(ownerInfoClickListener);

		loginContainerDrawer = (RelativeLayout) findViewById(R.id.include_login);
		TextView loginBtn = (TextView) loginContainerDrawer.findViewById(R.id.log_in);
		// The content description is the visible label followed by the button word, for
		// accessibility.
		loginBtn.setContentDescription(loginBtn.getText() + " " + button);
		TextView singUpBtn = (TextView) loginContainerDrawer.findViewById(R.id.sing_up);
		singUpBtn.setContentDescription(singUpBtn.getText() + " " + button);
		loginBtn.setOnClickListener(loginClickListener);
		singUpBtn.setOnClickListener(signUpClickListener);

		final ImageView logoutButton = (ImageView) findViewById(R.id.logout);
		logoutButton.setOnClickListener(logoutClickListener);

		// Must run after bottomToolbar is bound. The height it reads is then used by the slide
		// animations and by the tab indicators.
		initBottomBarHeight();

		addPreset = (ImageButton) bottomToolbar.findViewById(R.id.addPreset);
		addPreset.setOnClickListener(addPresetClickListener);
		DLog.e(TAG, addPreset + " addPreset is inited");

		// Init the navigation drawer menu
		initDrawerNavigation();

		// Init content
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The subclass layout is inflated without a parent and inserted at index 0 of the content
		// container, so it is drawn beneath the views already in that container.
		View contentView = inflater.inflate(getLayoutResourceId(), null, false);

		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.add_view_to_layout);
		contentLayout.addView(contentView, 0);

		// Shared options for preset covers: caching in memory and on disk, transparent
		// placeholders while loading, on failure and for empty URIs, and scaling to the exact
		// target size.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnFail(android.R.color.transparent).showImageOnLoading(android.R.color.transparent).showImageForEmptyUri(android.R.color.transparent).resetViewBeforeLoading(false).imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Returns the layout that is inflated as the content of the activity.
	 *
	 * @return Resource id of the content layout.
	 */
	protected abstract int getLayoutResourceId();

	/**
	 * Returns true only when fine and coarse location are both already granted. Otherwise it
	 * requests just the missing ones with REQUEST_PERMISSIONS_LOCATION and returns false, and the
	 * answer comes later through the permission result callback. For example, with fine denied and
	 * coarse granted, only fine is requested.
	 */
	protected boolean requestLocationPermission() {

		String locationFinePermission = Manifest.permission.ACCESS_FINE_LOCATION;
		String locationCoarsePermission = Manifest.permission.ACCESS_COARSE_LOCATION;

		int hasLocationFinePermission = ActivityCompat.checkSelfPermission(this, locationFinePermission);

		int hasLocationCoarsePermission = ActivityCompat.checkSelfPermission(this, locationCoarsePermission);

		List<String> permissions = new ArrayList<String>();

		if (hasLocationFinePermission != PackageManager.PERMISSION_GRANTED) {
			permissions.add(locationFinePermission);
		}

		if (hasLocationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
			permissions.add(locationCoarsePermission);
		}

		if (!permissions.isEmpty()) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_LOCATION);
			return false;
		}

		return true;
	}

	/**
	 * Called after a login: it fetches the profile, resolves the device type, starts a full cloud
	 * sync and tells the wearable about the new login state.
	 */
	public void requestUserDataOnLogin() {
		requestProfileInfo();

		requestDeviceType();

		syncDataCloud();
		notifyWearUserLoggedIn();
	}

	/**
	 * Queues the upload of presets saved while offline, but only when the offline preset table has
	 * rows.
	 */
	public void postOfflinePresets() {
		TableOfflinePresetAdapter tableOfflinePresetAdapter = new TableOfflinePresetAdapter(this);
		if (!tableOfflinePresetAdapter.isTableEmpty()) {
			mCloudManager.handleRequest(CloudManager.EVENT_POST_OFFLINE_PRESETS);
		}
	}

	/**
	 * Queues the upload of likes that LikeListener stored while offline, but only when the likes
	 * table has rows.
	 */
	public void postOfflineLikes() {
		if (!tableLikesAdapter.isTableEmpty()) {
			mCloudManager.handleRequest(CloudManager.EVENT_POST_OFFLINE_LIKES);
		}
	}


	/**
	 * With a device connected, the type is asked of the device itself. Otherwise the last
	 * connected type is fetched from the cloud, and only while no type is stored locally.
	 */
	public void requestDeviceType() {
		if (zikOptions.isConnected()) {
			connector.sendData("/api/system/device_type/get");
		} else if (zikOptions.getDeviceType().equals(ZikOptions.DEVICE_TYPE.NO_DEVICE)) {
			getLastConnectedDeviceType();
		}
	}

	/**
	 * Shows the add-preset dialog over a screenshot of the given activity and returns it, or
	 * returns null when activity is null. addPresetClickListener removes the add button's listener
	 * and the dismiss listener here puts it back, so repeated taps cannot stack dialogs.
	 */
	protected AddPresetAlertDialog showAddPresetDialog(Activity activity, FragmentManager fm, final boolean isShowDownloadPresetBtn) {
		// An earlier dialog whose activity is gone is dismissed with state loss allowed.
		if (mAddPresetDialog != null && mAddPresetDialog.getActivity() == null) {
			DLog.e(TAG, mAddPresetDialog + " = mAddPresetDialog");
			mAddPresetDialog.dismissAllowingStateLoss();
		}
		AddPresetAlertDialog dialog = null;
		Bitmap bitmap = null;
		if (activity != null) {
			bitmap = takeScreenShot(activity);
			Bundle bundle = new Bundle();
			bundle.putBoolean("IS_SHOW_DOWNLOAD_PRESET_BUTTON", isShowDownloadPresetBtn);

			mAddPresetDialog = new AddPresetAlertDialog();
			mAddPresetDialog.setArguments(bundle);
			mAddPresetDialog.setBackgroundBitmap(bitmap);
			mAddPresetDialog.setCancelable(true);
			mAddPresetDialog.setDismissDialogListener(new AddPresetAlertDialog.DismissDialogListener() {
				@Override
				public void onDismissDialog() {
					addPreset.setOnClickListener(addPresetClickListener);
				}
			});
			final FragmentTransaction ft = fm.beginTransaction();
			ft.add(mAddPresetDialog, "ALERT_DIALOG_FRAGMENT");
			// commitAllowingStateLoss lets the dialog be added even after the host has saved its
			// state. An IllegalStateException is logged, and the dialog is still returned.
			try {
				ft.commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				DLog.e(TAG, TAG, e);
			}
			dialog = mAddPresetDialog;
		}

		return dialog;
	}

	/**
	 * Follows the same flow as showAddPresetDialog for the rating dialog, with two differences: a
	 * failed screenshot returns null before anything is added, and the dialog is not cancelable.
	 */
	protected RateUsAlertDialog showRateUsDialog(Activity activity, FragmentManager fm, final boolean isShowDownloadPresetBtn) {
		if (mRateUsDialog != null && mRateUsDialog.getActivity() == null) {
			DLog.e(TAG, mRateUsDialog + " = mAddPresetDialog");
			mRateUsDialog.dismissAllowingStateLoss();
		}
		RateUsAlertDialog dialog = null;
		Bitmap bitmap = null;
		if (activity != null) {
			try {
				bitmap = takeScreenShot(activity);
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
				return dialog;
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("IS_SHOW_DOWNLOAD_PRESET_BUTTON", isShowDownloadPresetBtn);

			mRateUsDialog = new RateUsAlertDialog();
			mRateUsDialog.setArguments(bundle);
			mRateUsDialog.setBackgroundBitmap(bitmap);
			mRateUsDialog.setCancelable(false);
			final FragmentTransaction ft = fm.beginTransaction();
			ft.add(mRateUsDialog, "ALERT_DIALOG_FRAGMENT");
			try {
				ft.commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				DLog.e(TAG, TAG, e);
			}
			dialog = mRateUsDialog;
		}

		return dialog;
	}


	/**
	 * Captures the decor view's drawing cache and crops off the top mStatusBarHeight rows, keeping
	 * the full display width. For a 1080 by 1920 display with a 63 pixel status bar, the result is
	 * 1080 by 1857.
	 */
	protected Bitmap takeScreenShot(Activity activity) {
		// Create a bitmap screen capture
		View v = activity.getWindow().getDecorView();
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap b1 = v.getDrawingCache();

		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// createBitmap can return the source itself when the crop covers all of it, so the cache
		// bitmap is recycled only when a separate copy was made.
		Bitmap bmp = Bitmap.createBitmap(b1, 0, mStatusBarHeight, width, height - mStatusBarHeight);
		if (b1 != bmp) {
			b1.recycle();
		}
		v.setDrawingCacheEnabled(false);
		v.destroyDrawingCache();
		return bmp;
	}

	/**
	 * Reads the height only once. A value of 0 means it has not been read yet.
	 */
	public void initBottomBarHeight() {
		if (buttomBarHeight == 0) {
			FrameLayout.LayoutParams layouParams = (FrameLayout.LayoutParams) bottomToolbar.getLayoutParams();
			buttomBarHeight = layouParams.height;
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause, so device and cloud updates reach only a
	 * visible activity.
	 */
	private BroadcastReceiver mReceiverFG = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			DLog.e(TAG, action + "     action   ");

			onReceiveActionFg(action);
		}
	};

	/**
	 * Finishes the activity when the system language or display country no longer matches the
	 * values stored in CloudOptions, compared without regard to case.
	 */
	private BroadcastReceiver mReceiverBG = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				if (!Locale.getDefault().getLanguage().equalsIgnoreCase(mCloudOptions.getDeviceLanguage()) || !Locale.getDefault().getDisplayCountry().equalsIgnoreCase(mCloudOptions.getCountry())) {
					DLog.e(TAG, "enclosing_method");
					finish();
				}
			}

		}
	};

	/**
	 * Routes each foreground action to its refresher. Actions without a case are ignored.
	 */
	private void onReceiveActionFg(String action) {
		switch (action) {
		case "/api/audio/preset/current/get":
		case "/api/audio/track/metadata/get":
			initBottomBar();
			break;
		case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
			onReceiveStateChanged();
			break;
		case "PARROT_ACTION_AVAILABLE_UPDATE":
			DLog.e(TAG, "onReceive PARROT_ACTION_AVAILABLE_UPDATE isRequireNewFirmware() " + zikOptions.getZikFwUpdate().isRequireNewFirmware());
			// Refreshes the drawer's update row from the stored firmware state and may then prompt
			// for the update.
			showHideUpdateBtn(zikOptions.getZikFwUpdate().isRequireNewFirmware());
			suggestUpdate();
			break;
		case "ACTION_GET_PROFILE":
			updateUserInfo();
			break;
		case "/api/bluetooth/friendlyname/get":
			upgradeLeftMenuZikStatus();
			break;
		case "/api/flight_mode/get":
			// The flight mode state is read from ZikOptions, not from the intent.
			updateFlightModeStatus(zikOptions.isFlightMode());
			break;
		case "/api/system/color/get":
			reloadColor();
			break;
		case "REQUEST_FAILED":
			displayRequestFailedAlert();
			break;
		case BAD_TOKEN: {
			performLogout();
			break;
		}
		case APP_VERSION_NOT_FOUND:
			showAlertObsoleteVersion(getString(R.string.version_not_found));
			break;
		case "/api/audio/preset/activate":
		case "/api/audio/equalizer/enabled/set":
		case "/api/audio/sound_effect/enabled/set":
		case "/api/audio/preset/clear_all":
			// Preset and effect changes refresh only the preset name, cover and fades, without
			// showing or hiding the bar.
			setBottomInfoAppearance();
			break;
		}
	}

	/**
	 * Login is forced only when a device is connected, no user is logged in and the user has not
	 * chosen to skip login.
	 */
	private void onReceiveStateChanged() {
		DLog.e(TAG, "onReceive " + "!mCloudOptions.isUserLogined()" + !mCloudOptions.isUserLogined() + " connector.isConnected()" + connector.isConnected());
		if (!mCloudOptions.isUserLogined() && connector.isConnected() && !mCloudOptions.isSkipLogin()) {
			forceUserToLogin();
		}
		upgradeLeftMenuZikStatus();
		// On disconnect, the update row and the bottom bar are hidden. On connect, the update
		// prompt is considered.
		if (!connector.isConnected()) {
			showHideUpdateBtn(false);
			hideBottomBar();
		} else {
			suggestUpdate();
		}
	}

	/**
	 * Opens the presets screen with a slide-up transition. 200 ms later it records the top of the
	 * visible window frame as the status bar height that later screenshots crop off.
	 */
	View.OnClickListener bottomBarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BaseActivity.this, MyPresetsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Rect rectangle = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
					mStatusBarHeight = rectangle.top;
				}
			};
			final Handler handler = new Handler();
			handler.postDelayed(runnable, 200L);

		}
	};
	/**
	 * Activities that are TunedByParentActivity open the dialog without the download button, and
	 * all others show it. The listener is cleared right after, so a second tap does nothing until
	 * the dialog's dismiss listener restores it.
	 */
	View.OnClickListener addPresetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (BaseActivity.this instanceof TunedByParentActivity) {

				showAddPresetDialog(BaseActivity.this, getFragmentManager(), false);
			} else {
				showAddPresetDialog(BaseActivity.this, getFragmentManager(), true);
			}
			addPreset.setOnClickListener(null);
		}
	};

	/**
	 * Acts only when a user is logged in. After logout, the profile and edit profile screens
	 * finish, and if a device is connected the login screen is opened again.
	 */
	View.OnClickListener logoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCloudOptions.isUserLogined()) {
				performLogout();
				if (BaseActivity.this instanceof ProfileActivity || BaseActivity.this instanceof EditProfileActivity) {
					finish();
				}
				if (connector.isConnected()) {
					forceUserToLogin();
				}
			}
		}
	};

	/**
	 * The drawer panel is moved off screen at once, and the drawer itself is closed 1000 ms later
	 * through closeDrawerRunnable.
	 */
	View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDrawerContainer.setX(-mDrawerContainer.getWidth());
			handler.postDelayed(closeDrawerRunnable, 1000);
			Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * Works like loginClickListener but also sets the KEY_REGISTRATION extra to true.
	 */
	View.OnClickListener signUpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDrawerContainer.setX(-mDrawerContainer.getWidth());
			handler.postDelayed(closeDrawerRunnable, 1000);
			Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
			intent.putExtra("KEY_REGISTRATION", true);
			startActivity(intent);
		}
	};
	/**
	 * On a profile screen the tap only closes the drawer. Elsewhere, an offline user with no
	 * cached profile guid gets the no-internet alert; otherwise the profile opens through
	 * baseSelectNavigationDrawerItem, which navigates only with drawerItemClicked set. A
	 * logged-out user goes to login with PROFILE_REQUEST_CODE.
	 */
	View.OnClickListener ownerInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCloudOptions.isUserLogined()) {
				if (getIntent().getIntExtra(KEY_CURRENT_POSITION, -1) == ITEM_PROFILE || getIntent().getIntExtra(KEY_CURRENT_POSITION, -1) == ITEM_EDIT_PROFILE) {
					mDrawerLayout.closeDrawers();
				} else {
					ProfileInfo profileInfo = mCloudOptions.getProfile();
					if (!NetworkUtil.isNetworkConnected(BaseActivity.this) && (profileInfo == null || profileInfo.getGuid() == null)) {
						AlertDialogManager.showNoInternetAlert(BaseActivity.this).show();
					} else {
						cancelAllAnimations = true;
						drawerItemClicked = true;
						baseSelectNavigationDrawerItem(ITEM_PROFILE, false);
					}
				}
			} else {
				startActivityForResult(new Intent(BaseActivity.this, LoginActivity.class), PROFILE_REQUEST_CODE);
			}
		}
	};

	/**
	 * Clears the product history and the user token, and drops the stored device type when no
	 * device is connected. It then informs the wearable and switches the drawer header back to the
	 * login buttons.
	 */
	public void performLogout() {
		mCloudOptions.clearProductHistory();
		mCloudOptions.clearUserToken();
		if (!zikOptions.isConnected()) {
			zikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.NO_DEVICE);
		}
		notifyWearUserLoggedIn();
		avatarView.setImageResource(R.drawable.profile_no_image);
		switchLeftMenuOwnerLayout();
	}

	public void performLogoutForceLogin() {
		performLogout();
		forceUserToLogin();
	}

	/**
	 * Does nothing without a network connection. The login intent carries EXTRA_LOGIN and a
	 * drawable_menu flag and is started for result with request code 1.
	 */
	protected void forceUserToLogin() {
		if (NetworkUtil.isNetworkConnected(this)) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("drawable_menu", true);
			intent.putExtra(EXTRA_LOGIN, true);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Start delay of the bottom bar slide animations, in milliseconds.
	 */
	private static final long ANIMATION_DELAY = 1500L;

	private ListView mDrawerList;

	/**
	 * Created in updateLeftMenuTheme, so onPostCreate, onConfigurationChanged and
	 * onOptionsItemSelected depend on initDrawerNavigation having run in onCreate.
	 */
	protected ActionBarDrawerToggle mDrawerToggle;
	protected DrawerLayout mDrawerLayout;
	protected ActionBar mActionBar;
	protected DrawerListAdapter mDrawerAdapter;
	protected ImageView backButton;
	protected ImageView buttonMenu;

	protected TextView textViewTitle;

	/**
	 * Shared by showAlert and showAlertObsoleteVersion, so only one of them can be showing at a
	 * time. reloadColor dismisses it before recreating.
	 */
	protected AlertDialog alertDialog;
	private AlertDialog alertInternetDialog;
	private AlertDialog mNotifyAlertDialog;

	/**
	 * Map from display name to ISO code, built lazily by getCurrentCountryISO.
	 */
	private Map<String, String> countries;

	/**
	 * These header views are bound in onCreate and bound again from the new drawer content in
	 * initDrawerNavigationWithTheme.
	 */
	private RelativeLayout loginContainerDrawer;
	private RelativeLayout ownerInfoContainer;
	private ImageView avatarView;
	private TextView tvOwnerName;

	protected RelativeLayout bottomToolbar;
	private RoundedImageView imgCover;
	private TextView mOnAirPreset;
	private TextView mTvPresetName;
	private LinearLayout lnMetadata;
	private ObjectAnimator showAnim;
	private ObjectAnimator hideAnim;
	/**
	 * Bar height in pixels, taken from its layout params. The slide animations move the bar by
	 * this amount.
	 */
	private int buttomBarHeight;

	private TextView zikName;
	private ImageView connectionIcon;
	protected RelativeLayout mDrawerContainer;
	/**
	 * Theme color at creation or at the last reload. reloadColor compares it with the current
	 * theme color.
	 */
	private int mColor;

	protected ImageButton addPreset;
	protected ImageButton btnLike;

	protected TimeTracker mTimeTracker;
	protected Connector connector;
	boolean nativeSupportHotline;
	String button;
	protected Analytics mAnalytics;

	protected TablePresetAdapter mTablePresetAdapter;
	protected TableLikesAdapter tableLikesAdapter;

	private DisplayImageOptions options;

	/**
	 * Nothing changes unless the profile has an avatar. The name falls back to the email when the
	 * full name is empty.
	 */
	private void updateUserInfo() {
		ProfileInfo profileInfo = mCloudOptions.getProfile();
		if (profileInfo != null && profileInfo.getAvatar() != null) {
			setLeftMenuOwnerAvatar(profileInfo.getAvatar());
			setLeftMenuOwnerName(TextUtils.isEmpty(profileInfo.getFullname()) ? profileInfo.getEmail() : profileInfo.getFullname());
		}
	}

	public void requestProfileInfo() {
		mCloudManager.handleRequest(CloudManager.EVENT_GET_PROFILE_INFO);
	}

	/**
	 * Shows the owner header when a user is logged in and the login and sign-up buttons otherwise,
	 * so exactly one of the two is visible.
	 */
	private void switchLeftMenuOwnerLayout() {
		if (!mCloudOptions.isUserLogined()) {
			ownerInfoContainer.setVisibility(View.GONE);
			loginContainerDrawer.setVisibility(View.VISIBLE);
		} else {
			ownerInfoContainer.setVisibility(View.VISIBLE);
			loginContainerDrawer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Reset before anything here can show or hide the bottom bar.
		cancelAllAnimations = false;
		// mIsInForeground is still false at this point, so a theme color change found here
		// restarts the activity through finish and startActivity rather than through recreate.
		reloadColor();
		mIsInForeground = true;
		upgradeLeftMenuZikStatus();

		// The device type is requested only while none is stored.
		if ((zikOptions.getDeviceType().toInt()) == ZikOptions.DEVICE_TYPE.NO_DEVICE.toInt()) {
			requestDeviceType();
		}

		showHideUpdateBtn(zikOptions.getZikFwUpdate().isRequireNewFirmware());
		suggestUpdate();
		updateFlightModeStatus(zikOptions.isFlightMode());
		// Registered after the refreshes above, which read stored state, so later changes arrive
		// through the receiver.
		registerReceiver(mReceiverFG, filterFG);
		switchLeftMenuOwnerLayout();
		updateUserInfo();

		// Marks the start of this visit in mTimeTracker.
		mTimeTracker.setStartTime(System.currentTimeMillis());
		showNotificationAlert(getString(R.string.reactivate_notification));
		startBatteryServiceIfNeeded();

		initBottomBar();
		ParrotAudioSuite.appGoingFG();
		super.onResume();
	}

	/**
	 * Inflates a tab indicator, gives it an accessibility description and sets the name's height
	 * to a third of the bar height by integer division. A 150 pixel bar gives 50 and a 100 pixel
	 * bar gives 33. The tab_name view must have LinearLayout params for the cast to succeed.
	 */
	protected View createTabIndicatorSmall(String name, int resource) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabIndicator = inflater.inflate(resource, null);
		tabIndicator.setContentDescription(name + " " + getString(R.string.tab));
		TextView tv = (TextView) tabIndicator.findViewById(R.id.tab_name);

		ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
		// the tab name takes a third of the bottom bar height
		params.height = getButtomBarHeight() / 3;
		tv.setLayoutParams(layoutParams);
		tv.setText(name);

		return tabIndicator;
	}

	/**
	 * The battery service should run only when a device is connected, system notifications are
	 * enabled and at least one battery notification option is on. A service already running is
	 * told of the change by broadcast in either case. A service not running is started only when
	 * all three conditions hold.
	 */
	public void startBatteryServiceIfNeeded() {

		boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
		boolean isBatteryServiceRunning = isBatteryServiceRunning();
		if (!connector.isConnected() || !areNotificationsEnabled || !(zikOptions.isNotificationBatteryLevel() || zikOptions.isNotificationLowBattery())) {
			if (isBatteryServiceRunning) {
				sendBroadcast(new Intent("ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE"));
			}
		} else {
			if (!isBatteryServiceRunning) {
				startService(new Intent(this, BatteryService.class));
			} else {
				sendBroadcast(new Intent("ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE"));
			}
		}
	}

	/**
	 * The alert appears only when a battery notification option is on while system notifications
	 * are off, and only if it is not already on screen. Yes opens the notification settings for
	 * result. No turns both battery options off and broadcasts the change.
	 */
	public void showNotificationAlert(String msg) {
		boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

		boolean isAlertNeeded = (zikOptions.isNotificationBatteryLevel() || zikOptions.isNotificationLowBattery()) && !areNotificationsEnabled;

		if (isAlertNeeded && (mNotifyAlertDialog == null || !mNotifyAlertDialog.isShowing())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			View parrotAlert = LayoutInflater.from(this).inflate(R.layout.parrot_alert_dialog, null);

			alertDialogBuilder.setCancelable(true);
			mNotifyAlertDialog = alertDialogBuilder.create();
			mNotifyAlertDialog.setView(parrotAlert);

			ParrotTextView message = (ParrotTextView) parrotAlert.findViewById(R.id.message);
			message.setText(msg);
			message.setGravity(Gravity.CENTER_VERTICAL);

			ParrotButton btnYes = (ParrotButton) parrotAlert.findViewById(R.id.btnYes);
			ParrotButton btnNo = (ParrotButton) parrotAlert.findViewById(R.id.btnNo);

			mNotifyAlertDialog.setCancelable(false);
			mNotifyAlertDialog.setCanceledOnTouchOutside(false);


			parrotAlert.findViewById(R.id.btnYesNoContainer).setVisibility(View.VISIBLE);

			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNotifyAlertDialog.dismiss();

					// From Lollipop on, the per-app notification settings screen is opened with
					// the package name and uid extras. Older versions open the general settings
					// screen.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Intent intent = new Intent();
						intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
						startActivityForResult(intent, REQUEST_CODE_SYSTEM_NOTIFICATION);
					} else {
						startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE_SYSTEM_NOTIFICATION);
					}
				}
			});

			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNotifyAlertDialog.dismiss();
					zikOptions.setNotificationLowBattery(false);
					zikOptions.setNotificationBatteryLevel(false);

					sendBroadcast(new Intent("ACTION_NOTIFICATION_SETTINGS_UPDATE_APP"));
				}
			});
			mNotifyAlertDialog.show();
		}
	}

	/**
	 * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been
	 * killed.
	 */
	@Override
	protected void onPause() {
		// Cleared here so that reloadColor calls made after this point restart the activity
		// instead of recreating it.
		mIsInForeground = false;
		//Unregister Parrot Audio Suite Broadcast Receiver
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is logged.
			unregisterReceiver(mReceiverFG);
		} catch (IllegalArgumentException e) {
			DLog.e(TAG, TAG, e);
		}

		ParrotAudioSuite.appGoingBG();
		super.onPause();
	}

	// Shows the request failed alert unless it is already showing.
	public void displayRequestFailedAlert() {
		// The dialog is kept so that repeated failures do not stack alerts.
		if (alertInternetDialog == null || !alertInternetDialog.isShowing()) {
			alertInternetDialog = AlertDialogManager.showRequestFailedAlert(this);
			alertInternetDialog.show();
		}
	}


	/**
	 * Shows or hides the flight mode status in the drawer list and redraws it.
	 */
	private void updateFlightModeStatus(boolean show) {
		mDrawerAdapter.showFlightStatus(show);
		mDrawerAdapter.notifyDataSetChanged();
	}


	/**
	 * Nothing happens unless the theme color has changed since creation or the last reload. A
	 * visible activity dismisses alertDialog and is recreated. Any other activity is finished and
	 * started again from its own intent with transitions turned off.
	 */
	public void reloadColor() {
		if (mColor != AppConfig.getThemeColor()) {
			mColor = AppConfig.getThemeColor();

			if (mIsInForeground) {
				// dismiss alert dialog on theme change
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				recreate();
			} else {
				// this code make activity refresh without animation
				Intent intent = getIntent();
				overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
			}
		}
	}

	/**
	 * A non-empty cover URI is loaded centered with 30 dp rounded corners. An empty or null one
	 * falls back to the default artwork.
	 */
	private void updatePresetCover(String presetCover) {
		imgCover.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(presetCover)) {
			imgCover.setCornerRadius(convertDpToPixel(30));
			imgCover.setScaleType(ImageView.ScaleType.CENTER);
			imageLoader.displayImage(presetCover, imgCover, options);
		} else {
			setDefaultArtwork();
		}
	}


	private void setDefaultArtwork() {
		imgCover.setCornerRadius(convertDpToPixel(30));
		imgCover.setScaleType(ImageView.ScaleType.FIT_XY);
		imgCover.setImageDrawable(ContextCompat.getDrawable(BaseActivity.this, R.drawable.default_image_preset));
	}

	public void syncDataCloud() {
		mCloudManager.handleRequest(CloudManager.EVENT_SYNC_CLOUD_DATA);
	}

	/**
	 * Posts the product history only when it is neither a new product nor already sent.
	 */
	public void syncProductHistory() {
		ProductHistory productHistory = mCloudOptions.getProductHistory();
		if (!(productHistory.isNewProduct() || productHistory.isSent())) {
			mCloudManager.handleRequest(CloudManager.EVENT_POST_PRODUCT_HISTORY);
		}
	}

	protected void getLastConnectedDeviceType() {
		mCloudManager.handleRequest(CloudManager.EVENT_GET_LAST_CONNECTED);
	}

	/**
	 * Posts the device type only when one is stored.
	 */
	protected void postLastConnectedDeviceType() {
		if (!zikOptions.getDeviceType().equals(ZikOptions.DEVICE_TYPE.NO_DEVICE)) {
			mCloudManager.handleRequest(CloudManager.EVENT_POST_LAST_CONNECTED);
		}
	}

	/**
	 * The update row is shown only while a device is connected. Otherwise the flag is ignored and
	 * the row is hidden.
	 */
	private void showHideUpdateBtn(boolean show) {
		if (connector.isConnected()) {
			mDrawerAdapter.showUpdate(show);
		} else {
			mDrawerAdapter.showUpdate(false);
		}
		mDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Falls back to the sign-in text when the name is null or nobody is logged in.
	 */
	protected void setLeftMenuOwnerName(String firstName) {
		if (firstName != null && mCloudOptions.isUserLogined()) {
			tvOwnerName.setText(firstName);

		} else {
			tvOwnerName.setText(getResources().getString(R.string.home_sign_in));
		}
		tvOwnerName.setContentDescription(tvOwnerName.getText() + " " + button);
	}

	protected void setLeftMenuOwnerAvatar(String imageUri) {
		if (!TextUtils.isEmpty(imageUri) && mCloudOptions.isUserLogined()) {
			if (imageUri.startsWith("/")) {
				imageUri = "file://" + imageUri;
			}

			imageLoader.displayImage(imageUri, avatarView, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
		} else {
			DLog.e(TAG, "setLeftMenuOwnerAvatar");
			avatarView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile_no_image));
		}
	}

	/**
	 * Maps a display country name, in the default locale at the time of the first call, to its ISO
	 * code. It returns null for an unknown name. Later locale changes do not rebuild the map.
	 */
	public String getCurrentCountryISO(final String country) {
		// map of display country names to ISO codes, built on first use
		if (countries == null) {
			countries = new HashMap<String, String>();
			for (String iso : Locale.getISOCountries()) {
				Locale l = new Locale("", iso);
				countries.put(l.getDisplayCountry(), iso);
			}
		}
		return countries.get(country);
	}

	/**
	 * Builds the store URL from the region code, the language and the stored device type. The
	 * debug or production template is chosen by AppConfig, and the URL opens in a new task with no
	 * history entry.
	 */
	public void goToCountryStore() {

		Locale locale = Locale.getDefault();
		final String regionCode = getCurrentCountryISO(locale.getDisplayCountry());
		final String langCode = locale.getLanguage();

		String zikVersion = zikOptions.getDeviceType().toString();

		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		String uriString;
		Resources res = this.getResources();

		if (AppConfig.isDebug()) {
			uriString = String.format(res.getString(R.string.url_store_valid), regionCode, langCode, zikVersion);
		} else {
			uriString = String.format(res.getString(R.string.url_store_prod), regionCode, langCode, zikVersion);
		}

		DLog.e(TAG, "goToCountryStore " + uriString);
		browserIntent.setData(Uri.parse(uriString));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
	}


	/**
	 * Unlike the String overload, this loads the URI without checking login state or emptiness.
	 */
	protected void setLeftMenuOwnerAvatar(Uri uri) {
		imageLoader.displayImage(uri.toString(), avatarView, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
	}


	/**
	 * A connected device is shown at full opacity and a disconnected one at 0.3, both with the
	 * stored friendly name. When a device is connected and the never-connected flag in
	 * CloudOptions is false, the flag is set to true.
	 */
	public void upgradeLeftMenuZikStatus() {
		boolean isNeverConnected = mCloudOptions.isNeverConnected();

		if (zikOptions.isConnected()) {
			zikName.setText(zikOptions.getFriendlyName());
			zikName.setAlpha(1.0f);

			connectionIcon.setAlpha(1.0f);

			if (!isNeverConnected) {
				mCloudOptions.setNeverConnected(true);
			}
		} else {
			connectionIcon.setAlpha(0.3f);
			zikName.setText(zikOptions.getFriendlyName());
			zikName.setAlpha(0.3f);
		}
	}

	/**
	 * Installs the given custom action bar layout. The menu and back buttons are wired only when
	 * the layout contains them, but the title view must exist in it.
	 */
	protected void initActionBar(int customActionBarLayoutId) {
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setCustomView(customActionBarLayoutId);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			buttonMenu = (ImageView) findViewById(R.id.menu_button);
			if (buttonMenu != null) {
				buttonMenu.setContentDescription(getString(R.string.vo_menu));
				buttonMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
							mDrawerLayout.closeDrawer(mDrawerContainer);
						} else {
							mDrawerLayout.openDrawer(mDrawerContainer);
						}
					}
				});
			}

			backButton = (ImageView) findViewById(R.id.back_button);
			if (backButton != null) {
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				backButton.setContentDescription(getString(R.string.vo_back));
			}

			textViewTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.action_bar_title);
			textViewTitle.setSelected(true);
		}
	}


	/**
	 * px = dp × densityDpi / 160, so 30 dp on a 480 dpi screen gives 90 pixels.
	 */
	public float convertDpToPixel(float dp) {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The drawer toggle gets the item first. The home item finishes the activity, and any other
	 * item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * When the title equals the app name, its first six characters are drawn white and the rest in
	 * the theme's second color, using HTML font tags. Any other title is set as plain text. The
	 * app name must have at least six characters for the substring calls.
	 */
	@Override
	public void setTitle(final CharSequence title) {
		String str = title.toString();
		if (title.toString().equals(getString(R.string.app_name))) {
			String parrot = str.substring(0, 6);
			String zik = str.substring(6, str.length());
			final String result = "<font color='white'>" + parrot + "</font>" + "<font color='" + AppConfig.getColor(this, R.attr.theme_second_color) + "'>" + zik + "</font>";

			textViewTitle.setText(Html.fromHtml(result), TextView.BufferType.SPANNABLE);
		} else {
			textViewTitle.setText(title);
		}
	}

	/**
	 * Syncs the toggle's indicator with the drawer state after the saved state has been restored.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	/**
	 * The title order must match the ITEM_POSITION constants and the icon array taken from the
	 * theme. The typed array is recycled once its resource ids are copied.
	 */
	private void updateLeftMenuTheme() {
		Resources res = getResources();
		String[] mLeftMenuTitles = new String[]{res.getString(R.string.home), res.getString(R.string.tuned_by), res.getString(R.string.my_presets), res.getString(R.string.noise_map), res.getString(R.string.boutique), res.getString(R.string.help), res.getString(R.string.settings), res.getString(R.string.flight_mode),};

		TypedArray ar = AppConfig.getArray(this, R.attr.drawer_icon_set);
		int len = ar.length();
		int[] mLeftMenuIcons = new int[len];
		for (int i = 0; i < len; i++) {
			mLeftMenuIcons[i] = ar.getResourceId(i, 0);
		}
		ar.recycle(); // Important!

		mDrawerAdapter = new DrawerListAdapter(this, mLeftMenuTitles, mLeftMenuIcons);
		mDrawerList.setAdapter(mDrawerAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// On close, the drawer panel is pushed left by its own width, the same off-screen position
		// that the click handlers set before navigating.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				mDrawerContainer.setX(-mDrawerContainer.getWidth());
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Binds the drawer views from the base layout, then builds the drawer's adapter and toggle.
	 */
	public void initDrawerNavigation() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerContainer = (RelativeLayout) findViewById(R.id.drawer_container);
		updateLeftMenuTheme();
	}

	/**
	 * Rebuilds the drawer content under another theme. It inflates the content through a themed
	 * inflater, replaces the container's children, rebinds the header views and refreshes them.
	 * Only views looked up in the new content are rebound.
	 */
	public void initDrawerNavigationWithTheme(int resTheme) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Context contextThemeWrapper = new ContextThemeWrapper(this, resTheme);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.layout_base_drawer_content, null);
		mDrawerContainer.removeAllViews();
		mDrawerContainer.addView(view);

		mDrawerList = (ListView) view.findViewById(R.id.left_drawer);
		zikName = (TextView) view.findViewById(R.id.item_title);
		zikName.setSelected(true);

		loginContainerDrawer = (RelativeLayout) view.findViewById(R.id.include_login);
		ownerInfoContainer = (RelativeLayout) view.findViewById(R.id.include_owner);
		avatarView = (ImageView) view.findViewById(R.id.owner_logo);
		tvOwnerName = (TextView) view.findViewById(R.id.owner_name);
		tvOwnerName.setSelected(true);

		setTheme(resTheme);

		updateLeftMenuTheme();
		upgradeLeftMenuZikStatus();
		switchLeftMenuOwnerLayout();
		updateUserInfo();
	}

	/**
	 * Navigates only when drawerItemClicked is set. Picking the current screen's position just
	 * closes the drawer. Otherwise the panel goes off screen, the current activity finishes unless
	 * its position is 0, and the new screen starts. Example: on settings (6), choosing presets (2)
	 * finishes settings, while from home (0) home stays. A missing extra reads as -1, so that
	 * activity finishes too.
	 */
	protected void baseSelectNavigationDrawerItem(int position, boolean informAndroidWear) {
		mDrawerList.setItemChecked(position, false);
		if (!drawerItemClicked) {
			cancelAllAnimations = false;
		} else {
			int currentPosition = getIntent().getIntExtra(KEY_CURRENT_POSITION, -1);
			if (currentPosition == position) {
				mDrawerLayout.closeDrawers();
				cancelAllAnimations = false;
			} else {
				mDrawerContainer.setX(-mDrawerContainer.getWidth());
				handler.postDelayed(closeDrawerRunnable, 1000);

				if (currentPosition != 0) {
					finish();
				}

				onDrawerItemSelected(position, informAndroidWear);

				drawerItemClicked = false;
			}
		}
	}

	/**
	 * Each intent carries the new position with CLEAR_TOP and NEW_TASK. The store opens a URL and
	 * support goes through openHelp. Positions without a case, such as flight mode, start nothing
	 * here.
	 */
	private void onDrawerItemSelected(int position, boolean informAndroidWear) {
		Intent intent = new Intent();
		intent.putExtra(KEY_CURRENT_POSITION, position);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		switch (position) {
		case ITEM_POSITION_HOME:
			intent.setClass(this, MainActivity.class);
			intent.putExtra(SEND_CURRENT_FRAGMENT_POSITION_TO_WEAR, informAndroidWear);
			startActivity(intent);
			break;
		case ITEM_POSITION_TUNED_BY:
			intent.setClass(this, TunedByActivity.class);
			startActivity(intent);
			break;
		case ITEM_POSITION_MY_PRESETS:
			intent.putExtra(SEND_CURRENT_FRAGMENT_POSITION_TO_WEAR, informAndroidWear);
			intent.setClass(this, MyPresetsActivity.class);
			startActivity(intent);
			break;
		case ITEM_POSITION_NOISE_MAP:
			intent.setClass(this, NoiseMapActivity.class);
			startActivity(intent);
			break;
		case ITEM_POSITION_STORE:
			goToCountryStore();
			break;
		case ITEM_POSITION_SUPPORT:
			openHelp(intent);
			break;
		case ITEM_POSITION_SETTINGS:
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case ITEM_PROFILE: {
			intent.setClass(BaseActivity.this, ProfileActivity.class);
			startActivityForResult(intent, PROFILE_REQUEST_CODE);
			break;
		}
		}
	}

	/**
	 * In the browser case, a missing handler for the support URL is logged and ignored.
	 */
	private void openHelp(Intent intent) {
		if (nativeSupportHotline) {
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getString(R.string.support_url)));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so closeDrawerRunnable runs there.
	 */
	Handler handler = new Handler();
	Runnable closeDrawerRunnable = new Runnable() {
		@Override
		public void run() {
			mDrawerLayout.closeDrawers();
		}
	};
	/**
	 * Set by drawer and profile clicks just before baseSelectNavigationDrawerItem runs, and
	 * cleared there after navigating.
	 */
	protected boolean drawerItemClicked = false;

	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Both flags are set before delegating, so the bar stops animating and the selection
			// is allowed to navigate.
			cancelAllAnimations = true;
			drawerItemClicked = true;
			baseSelectNavigationDrawerItem(position, true);
		}
	}

	/**
	 * Replaces the menu button with the back button and turns off the toggle's indicator.
	 */
	protected void hideDrawerIndicator() {
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
		}
		if (buttonMenu != null) {
			buttonMenu.setVisibility(View.GONE);
		}
		mDrawerToggle.setDrawerIndicatorEnabled(false);
	}

	/*
		BOTTOM BAR LOGIC
	*/

	protected void initBottomBar() {
		// Runs only for screens that set isNeedBottomBar. The bar is shown while the metadata
		// reports playback and hidden otherwise. The like button appears only when the current
		// preset is in the local table with a non-empty owner guid that differs from the user's.
		// Another user's preset shows it; the user's own preset, or one with no owner, hides it.
		if (isNeedBottomBar) {
			boolean isPlaying = false;
			final Metadata metadata = zikOptions.getMetadata();

			if (metadata != null) {
				isPlaying = (metadata.isPlaying());
				setBottomBarInfo(metadata);

				if (isPlaying) {
					showBottomBar();
				} else {
					hideBottomBar();
				}
			} else {
				hideBottomBar();
			}

			int onPresetId = zikOptions.getCurrentPresetId();
			if (zikOptions.getCurrentPresetId() > 0) {
				PresetConfig presetConfig = mTablePresetAdapter.fetchByZikId(String.valueOf(onPresetId));
				DLog.e("presetConfig getCurrentPresetId", "presetConfig!=null " + (presetConfig != null));

				String guid = "";
				ProfileInfo profileInfo = mCloudOptions.getProfile();
				if (profileInfo != null) {
					guid = profileInfo.getGuid();
				}

				if (presetConfig != null && presetConfig.getUserGuid() != null && !presetConfig.getUserGuid().isEmpty() && !presetConfig.getUserGuid().equals(guid)) {
					btnLike.setVisibility(View.VISIBLE);
					btnLike.setSelected(presetConfig.isLiked());
					btnLike.setContentDescription(presetConfig.isLiked() ? getString(R.string.vo_liked_preset) : getString(R.string.vo_not_liked_preset));
				} else {
					btnLike.setVisibility(View.INVISIBLE);
				}
			} else {
				btnLike.setVisibility(View.INVISIBLE);
			}
		}
	}

	public boolean isBottomBarVisible() {
		// True when the bar is shown on screen or its own visibility is VISIBLE.
		return bottomToolbar.isShown() || bottomToolbar.getVisibility() == View.VISIBLE;
	}

	private void hideBottomBar() {
		// Skipped while the bar is always shown or the screen is leaving. A running show animation
		// is ended and cancelled first, and no hide starts when the bar is already GONE.
		if (!isAlwaysShowBottomBar && !cancelAllAnimations) {
			if (isShowAnimRunning()) {
				try {
					// Any exception from end is printed, and cancel is still called.
					showAnim.end();
				} catch (Exception e) {
					e.printStackTrace();
				}
				showAnim.cancel();
			}

			if (bottomToolbar.getVisibility() != View.GONE) {
				startHideAnimation();
			}
		}
	}

	/**
	 * The animator and its listener are created once and then reused. The bar slides down by the
	 * bar height after ANIMATION_DELAY over DURATION_ANIM_SHADOW, so it starts moving 1500 ms
	 * after the call and becomes GONE at 2200 ms.
	 */
	private void startHideAnimation() {

		if (hideAnim == null) {
			hideAnim = ObjectAnimator.ofFloat(bottomToolbar, "translationY", 0, buttomBarHeight);
		hideAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				Intent btIntent = new Intent();
				btIntent.setAction(ACTION_BOTTOM_BAR_HIDE);
				sendBroadcast(btIntent);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				bottomToolbar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		}
		hideAnim.setDuration(DURATION_ANIM_SHADOW);
		hideAnim.setStartDelay(ANIMATION_DELAY);
		hideAnim.start();
	}

	protected void showBottomBar() {
		// A running hide animation is cancelled first. The show animation then starts only when
		// none of the isNeedShowBottomBar conditions hold and the bar's own visibility is not
		// VISIBLE.
		if (isHideAnimRunning()) {
			hideAnim.cancel();
		}

		if (!isNeedShowBottomBar() && (!isBottomBarVisible() || hideAnim != null) && (!isBottomBarVisible() || hideAnim.isRunning()) && bottomToolbar.getVisibility() != View.VISIBLE) {

			startShowAnimation();
		}

	}

	/**
	 * True when showing must not be animated: the bar is always shown, the screen is leaving, or a
	 * show animation is already under way.
	 */
	private boolean isNeedShowBottomBar() {
		return isAlwaysShowBottomBar || cancelAllAnimations || isShowAnimRunning();
	}

	private boolean isShowAnimRunning() {
		// isStarted also covers the start delay, during which isRunning is still false.
		return (showAnim != null && (showAnim.isRunning() || showAnim.isStarted()));
	}

	private boolean isHideAnimRunning() {
		return (hideAnim != null && (hideAnim.isRunning() || hideAnim.isStarted()));
	}

	/**
	 * Created once. The listener sets VISIBLE at start so the bar is seen sliding up from the bar
	 * height to 0. It broadcasts SHOW_START, then SHOW_END, or HIDE if the animation is cancelled.
	 */
	private void startShowAnimation() {
		if (showAnim == null) {
			showAnim = ObjectAnimator.ofFloat(bottomToolbar, "translationY", buttomBarHeight, 0);
		showAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				bottomToolbar.setVisibility(View.VISIBLE);
				Intent btIntent = new Intent(ACTION_BOTTOM_BAR_SHOW_START);
				sendBroadcast(btIntent);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				DLog.i(TAG, "showAnim onAnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				DLog.e(TAG, "showAnim onAnimationEnd");
				sendBroadcast(new Intent(ACTION_BOTTOM_BAR_SHOW_END));
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				Intent btIntent = new Intent();
				btIntent.setAction(ACTION_BOTTOM_BAR_HIDE);
				sendBroadcast(btIntent);
				DLog.e(TAG, "showAnim onAnimationCancel");
			}
		});
		}
		showAnim.setStartDelay(ANIMATION_DELAY);
		showAnim.setDuration(DURATION_ANIM_SHADOW);
		showAnim.start();
	}

	private void setBottomBarInfo(Metadata metadata) {

		// Only playing metadata refreshes the preset info.
		if (metadata != null) {
			boolean isPlaying = metadata.isPlaying();
			if (isPlaying) {
				setBottomInfoAppearance();
			}
		}

	}

	/**
	 * Opacity depends on state: with the sound effect off it is 0.25 when the equalizer is off and
	 * 0.5 when it is on; with the sound effect on it is 0.5 and 1.0. A preset id of 0 or less, or
	 * one missing from the local table, shows the no-preset text instead.
	 */
	private void setBottomInfoAppearance() {
		int onPresetId = zikOptions.getCurrentPresetId();
		DLog.e(TAG, "setBottomInfoAppearance onPresetId " + onPresetId);
		if (onPresetId > 0) {
			PresetConfig presetConfig = mTablePresetAdapter.fetchByZikId(String.valueOf(onPresetId));
			if (presetConfig != null) {
				mTvPresetName.setText(presetConfig.getName());
				lnMetadata.setContentDescription(mTvPresetName.getText() + " " + button);
				imgCover.setContentDescription(mTvPresetName.getText());
				updatePresetCover(presetConfig.getCoverImage());

				DLog.e(TAG, "setBottomInfoAppearance zikOptions.isSoundEffect() " + zikOptions.isSoundEffect() + " zikOptions.isEqualizerEnabled() " + zikOptions.isEqualizerEnabled());
				if (!zikOptions.isSoundEffect()) {
					animateMetadata();

				} else {
					if (!zikOptions.isEqualizerEnabled()) {
						lnMetadata.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.5f);
						imgCover.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.5f);
					} else {
						lnMetadata.animate().setDuration(DURATION_ANIM_SHADOW).alpha(1.0f);
						imgCover.animate().setDuration(DURATION_ANIM_SHADOW).alpha(1.0f);
					}
				}

			} else {
				setNoPresetSelected();
			}
		} else {
			setNoPresetSelected();
		}
	}

	private void animateMetadata() {
		if (!zikOptions.isEqualizerEnabled()) {
			lnMetadata.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.25f);
			imgCover.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.25f);
		} else {
			lnMetadata.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.5f);
			imgCover.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.5f);
		}
	}

	/**
	 * Hides the cover and fades the text to half opacity.
	 */
	private void setNoPresetSelected() {
		mTvPresetName.setText(getString(R.string.no_selected_preset));
		lnMetadata.setContentDescription(mTvPresetName.getText() + " " + button);
		imgCover.setContentDescription(mTvPresetName.getText());
		lnMetadata.animate().setDuration(DURATION_ANIM_SHADOW).alpha(0.5f);
		imgCover.setVisibility(View.GONE);
	}

	public int getButtomBarHeight() {
		return buttomBarHeight;
	}

	/**
	 * Toggles the button first, then copies the new state into the request and the local preset.
	 * Only rows with an id are updated locally, and only presets with a guid are synced: online
	 * through CloudManager with the request stored in CloudOptions, offline into the likes table
	 * for postOfflineLikes.
	 */
	public class LikeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int onPresetId = zikOptions.getCurrentPresetId();
			PresetConfig presetConfig = mTablePresetAdapter.fetchByZikId(String.valueOf(onPresetId));
			if (presetConfig == null) {
				return;
			}
			LikeRequest likeRequest = new LikeRequest();
			btnLike.setSelected(!btnLike.isSelected());
			btnLike.setContentDescription(btnLike.isSelected() ? getString(R.string.vo_liked_preset) : getString(R.string.vo_not_liked_preset));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				btnLike.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
				btnLike.announceForAccessibility(btnLike.isSelected() ? getString(R.string.vo_liked_preset) : getString(R.string.vo_not_liked_preset));
			}

			likeRequest.setLike(btnLike.isSelected());
			presetConfig.setLiked(btnLike.isSelected());

			if (presetConfig.getId() != 0) {
				mTablePresetAdapter.update(presetConfig);
			}

			if (presetConfig.getGuid() != null) {
				likeRequest.setPresetGuid(presetConfig.getGuid());

				if (NetworkUtil.isNetworkConnected(BaseActivity.this)) {
					mCloudOptions.setLikeRequest(likeRequest);
					mCloudManager.handleRequest(CloudManager.EVENT_POST_LIKE);
				} else {
					tableLikesAdapter.replaceOrInsert(presetConfig, mCloudOptions.getUserToken());
				}
			}
		}
	}

	/**
	 * RESULT_CODE_EXIT finishes the activity whatever the request. Returning from notification
	 * settings with notifications still off turns both battery options off.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_CODE_EXIT) {
			finish();
		}
		if (requestCode == REQUEST_CODE_SYSTEM_NOTIFICATION) {
			boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
			if (!areNotificationsEnabled) {
				zikOptions.setNotificationBatteryLevel(false);
				zikOptions.setNotificationLowBattery(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pops once for each entry counted at the start. popBackStack queues each pop rather than
	 * performing it immediately.
	 */
	public void destroyFragments() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		while (count > 0) {
			getSupportFragmentManager().popBackStack();
			--count;
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration of mReceiverBG in onCreate.
		unregisterReceiver(mReceiverBG);
		destroyFragments();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	/**
	 * Prompts only while the suggest count is 0. showAlert clears the need flag and increments the
	 * count, so this check fails on later calls. It never prompts on the firmware update screen or
	 * while disconnected.
	 */
	public void suggestUpdate() {
		ZikFwUpdate fwUpdate = zikOptions.getZikFwUpdate();
		if (connector.isConnected() && fwUpdate.isNeedSuggestUpdate() && fwUpdate.getSuggestUpdateCount() == 0 && !(this instanceof UpdatingFirmwareActivity)) {
			showAlert(getResources().getString(R.string.upgrade_software_now));
		}
	}

	/**
	 * The dialog has only an OK button. OK opens the app's page in the store app, falling back to
	 * the web page when no app handles the market URI.
	 */
	public void showAlertObsoleteVersion(final String msg) {

		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			View parrotAlert = LayoutInflater.from(this).inflate(R.layout.parrot_alert_dialog, null);
			alertDialogBuilder.setCancelable(false);
			alertDialog = alertDialogBuilder.create();

			alertDialog.setView(parrotAlert);

			ParrotTextView message = (ParrotTextView) parrotAlert.findViewById(R.id.message);
			message.setText(msg);

			ParrotButton btnOk = (ParrotButton) parrotAlert.findViewById(R.id.btnOk);
			btnOk.setVisibility(View.VISIBLE);

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (android.content.ActivityNotFoundException anfe) {
						DLog.e(TAG, anfe.getMessage(), anfe);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
			});

			alertDialog.show();
		}

	}

	/**
	 * Skipped while alertDialog is showing. The suggestion is recorded before the dialog is shown.
	 * Yes with battery under 20 percent and not charging shows a toast: 15 percent while
	 * discharging is refused, but 15 percent while charging, or 20 percent, opens the update
	 * screen.
	 */
	public void showAlert(final String msg) {

		if (alertDialog == null || !alertDialog.isShowing()) {
			ZikFwUpdate fwUpdate = zikOptions.getZikFwUpdate();
			fwUpdate.setNeedSuggestUpdate(false);
			fwUpdate.setSuggestUpdateCount(fwUpdate.getSuggestUpdateCount() + 1);

			View.OnClickListener onYesClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();

					ZikOptions.BatteryState batteryState = zikOptions.getBatteryLevelType();

					if (zikOptions.getmBatteryLevelInPercent() < 20 && batteryState != ZikOptions.BatteryState.CHARGING) {
						ToastManager.show(BaseActivity.this, R.string.battery_low);
					} else {
						Intent intent = new Intent(BaseActivity.this, UpdatingFirmwareActivity.class);
						intent.putExtra("update", 1);
						startActivity(intent);
					}
				}
			};

			alertDialog = AlertDialogManager.getAlertYesNoButtons(this, msg, onYesClick);
			alertDialog.show();
		}
	}

	/**
	 * After normal dispatch, an ACTION_UP outside the focused EditText's screen rectangle hides
	 * the soft keyboard. Any exception is logged, and the normal dispatch result is returned
	 * unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean handleReturn = super.dispatchTouchEvent(ev);

		View view = getCurrentFocus();

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (view instanceof EditText) {
			try {
				View innerView = getCurrentFocus();

				if (ev.getAction() == MotionEvent.ACTION_UP && !getLocationOnScreen(innerView).contains(x, y)) {

					InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

				}
			} catch (Exception e) {
				DLog.e(TAG, e.getMessage(), e);
			}
		}
		return handleReturn;
	}

	/**
	 * Scans the running services for the BatteryService class name.
	 */
	private boolean isBatteryServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BatteryService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: a view at (40, 300) measuring 600 by 120 gives left 40, top 300, right 640, bottom
	 * 420.
	 */
	protected Rect getLocationOnScreen(View mEditText) {
		Rect mRect = new Rect();
		int[] location = new int[2];

		mEditText.getLocationOnScreen(location);

		mRect.left = location[0];
		mRect.top = location[1];
		mRect.right = location[0] + mEditText.getWidth();
		mRect.bottom = location[1] + mEditText.getHeight();

		return mRect;
	}
}
