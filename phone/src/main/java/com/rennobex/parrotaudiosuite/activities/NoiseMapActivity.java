/*
 * Shows a map page in a WebView and feeds the device's location into it through JavaScript calls.
 * onCreate wires the map-key toggle, enables JavaScript, loads the debug or release page URL
 * chosen by AppConfig, and starts location updates when requestLocationPermission returns true.
 * Otherwise onRequestPermissionsResult starts them once the permission is granted. A fix and the
 * end of page loading can arrive in either order, so currentLocation and pageFinished are shared
 * between onLocationChanged and onPageFinished, and whichever runs second sends the position.
 * firstTime makes the map centre on the user only once.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

import java.util.Locale;

public class NoiseMapActivity extends BaseActivity implements LocationListener {

    private WebView mWebView;
    private RelativeLayout layoutMapKey;
    private LocationManager locationManager;
    /**
     * Stays true until set_map_center has been sent; after that, later fixes only move the marker.
     */
    private boolean firstTime = true;
    /**
     * Latest fix, null until the first onLocationChanged; kept so onPageFinished can send a fix
     * that arrived before the page loaded.
     */
    private Location currentLocation;
    /**
     * Set by onPageFinished; until then onLocationChanged only stores the fix and sends nothing to
     * the page.
     */
    private boolean pageFinished = false;
    public static final boolean DEBUG = true;
    private RelativeLayout loadingLayout;
    /**
     * Read from the "demo_mode" intent extra and false when that extra is absent.
     */
    private boolean isDemoMode = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar(R.layout.actionbar_noise_map);

        // getExtras returns null when the intent carries no extras, so the flag keeps its default.
        if (getIntent().getExtras() != null) {
			isDemoMode = getIntent().getExtras().getBoolean("demo_mode", false);
		}
        
        if (isDemoMode) {
        	// In demo mode the navigation drawer is locked closed.
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
        layoutMapKey = (RelativeLayout) findViewById(R.id.layout_map_key);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        ImageView infoButton = (ImageView) findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Showing starts from alpha 0 and animates back to translationY 0 and full alpha.
                // The listener is cleared so that the GONE listener left by an earlier hide does
                // not fire at the end of this show.
                if (layoutMapKey.getVisibility() == View.GONE) {

                    layoutMapKey.setVisibility(View.VISIBLE);
                    layoutMapKey.setAlpha(0);
                    layoutMapKey.animate()
                            .translationY(0)
                            .alpha(1)
                            .setListener(null);
                } else {
                    // Hiding slides the key up by its own height while fading it out. It becomes
                    // GONE only when the animation ends, so it stays visible while it moves.
                    layoutMapKey.animate()
                            .translationY(-layoutMapKey.getHeight())
                            .alpha(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    layoutMapKey.setVisibility(View.GONE);
                                }
                            });
                }

            }
        });
        setTitle(getString(R.string.noise_map));
        hideDrawerIndicator();
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes an IJavascriptHandler to the page under the name "cpjs".
        mWebView.addJavascriptInterface(new IJavascriptHandler(), "cpjs");
        mWebView.setWebViewClient(new GenericWebClient());
        String url;
        // AppConfig.isDebug selects the debug or the release page URL from the string resources.
        if (AppConfig.isDebug()) {
            url = getString(R.string.url_warmforest_dbg);
        } else {
            url = getString(R.string.url_warmforest);
        }
        mWebView.loadUrl(url);
        // When requestLocationPermission returns false, updates start later from
        // onRequestPermissionsResult.
        if(requestLocationPermission()) {
            initLocation();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_LOCATION) {
            // Only the first grant result is checked; a denial leaves the map without a position.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initLocation() {
        // If neither provider is enabled, no updates are requested and the page never gets a
        // position.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider, GPS or network, is asked for updates. A time and distance of 0 ask
        // for every fix.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Updates are removed only when both fine and coarse location permissions are held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    /** Object exposed to the page's JavaScript as "cpjs". */
    final class IJavascriptHandler {

    }


    @Override
    protected void onPause() {
        // Logs the noise map group and the time tracked on this screen before the activity pauses.
        mAnalytics.logNoiseMapGroup();
        mAnalytics.trackTime("Noise Map", "Noise Map", mTimeTracker.getDuration());
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAnalytics.trackScreen("Noise Map");
        super.onResume();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_noise_map;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored even before the page has loaded, so onPageFinished can send it.
        currentLocation = location;
        if (pageFinished) {
            // Locale.US keeps a dot as the decimal separator. For example, a fix at 48.8566,
            // 2.3522 becomes "javascript:update_marker_position(48.856600, 2.352200);".
            mWebView.loadUrl(String.format(Locale.US, "javascript:update_marker_position(%.6f, %.6f);", currentLocation.getLatitude(), currentLocation.getLongitude()));
            if (firstTime) {
                // Sent only on the first fix after loading, then firstTime is cleared.
                mWebView.loadUrl(String.format(Locale.US, "javascript:set_map_center(%.6f, %.6f);", currentLocation.getLatitude(), currentLocation.getLongitude()));
                firstTime = false;
            }
        }
    }

    /**
     * LocationListener callbacks that this screen does not act on.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public class GenericWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load each link itself rather than passing it to
            // another app.
            return false;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the no-connection image and text are shown and the spinner is
            // hidden.
            findViewById(R.id.ivNoiseMapNoConnection).setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            View tView = findViewById(R.id.tvNoConnection);
            tView.setVisibility(View.VISIBLE);
            View bottomLayout = findViewById(R.id.llBottomLayout);
            // Moves the text up by half the bottom layout's height; a 200px bottom layout moves it
            // up 100px.
            tView.setY(tView.getY() - (bottomLayout.getHeight() / 2));
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // Reveals the WebView and hides the loading layout once the page has loaded.
            view.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            pageFinished = true;
            // Covers a fix that arrived before the page finished, using the same calls as
            // onLocationChanged.
            if (currentLocation != null) {
                mWebView.loadUrl(String.format(Locale.US, "javascript:update_marker_position(%.6f, %.6f);", currentLocation.getLatitude(), currentLocation.getLongitude()));
                if (firstTime) {
                    mWebView.loadUrl(String.format(Locale.US, "javascript:set_map_center(%.6f, %.6f);", currentLocation.getLatitude(), currentLocation.getLongitude()));
                    firstTime = false;
                }

            }
        }
    }

}
