package com.rennobex.parrotaudiosuite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.fragments.MainSettingsFragment;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

/**
 * Activity with settings screen.
 */
public class SettingsActivity extends BaseActivity {	
	
	/** The theme at the beginning of activity. */
	private int mStartColor;
	
	private TimeTracker mTimeTracker = new TimeTracker();

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		initActionBar(R.layout.actionbar_settings);
		setTitle(getResources().getString(R.string.settings));
		// Theme in effect when the screen opened, compared on back press.
		mStartColor = AppConfig.getTheme();
		// After recreation the fragment manager restores the fragment itself. Adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().
			add(R.id.fragment_container, new MainSettingsFragment()).
			setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right).
			commit();
		}
	}

	@Override
	public void destroyFragments(){
	
	}
	
	
	@Override
	protected void onResume() {
		trackGAScreen();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		trackGAScreenTime();
		mAnalytics.logSettingsGroup();
		super.onPause();
	}
	
	/**
	 * Show or hide back button.
	 *
	 * @param isShow whether to show the button
	 */
	public void showBackButton(boolean isShow){
		if(backButton!=null) {
			if (isShow) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void setActivityTheme(int themeId) {
		initDrawerNavigationWithTheme(themeId);
	}
	
	/**
	 * Show or hide menu button.
	 *
	 * @param isShow whether to show the button
	 */
	public void showMenuButton(boolean isShow){
		if(buttonMenu!=null) {
			if (isShow) {
				buttonMenu.setVisibility(View.VISIBLE);
			} else {
				buttonMenu.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Restarts the main screen if the theme changed, otherwise goes back as usual.
	 */
	@Override
	public void onBackPressed() {
		
		
		// Back relaunches MainActivity only when the menu button is visible and the theme differs
		// from the one at start. In every other case back behaves normally.
		if ((buttonMenu != null) && (buttonMenu.getVisibility() == View.VISIBLE) && (AppConfig.getTheme() != mStartColor)) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
			// a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}		
	}
	
    /**
     * Track spent time on settings activity.
     */
    private void trackGAScreenTime() {
    	mAnalytics.trackTime("Auto Power Off setting", "Settings", mTimeTracker.getDuration());
    }

    /**
     * Track settings screen.
     */
    private void trackGAScreen() {
    	mAnalytics.trackScreen("Auto Power Off setting");
    }
	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_settings;
	}
}
