/*
 * Post-tour screen with three buttons: one opens StayTunedActivity, one starts MainActivity and
 * finishes this screen, and one opens a browser on a purchase page chosen by country. In onCreate,
 * the page is looked up in URL_COUNTRIES with the lowercase country code from CloudOptions;
 * French-speaking Canada gets its own key, and a fixed US page is the fallback. While the screen
 * is resumed, a receiver for the state-change broadcast opens LoginActivity if the connector
 * reports a connection, and a RESULT_OK from that activity moves on to MainActivity. Every button
 * dims while pressed through onTouch, and screen views and time on screen are sent to Analytics.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Offers to stay tuned, test the app or buy a headset after the tour.
 */
public class AfterTourActivity extends Activity implements View.OnTouchListener {


	private static final String TAG = AfterTourActivity.class.getSimpleName();
    Analytics mAnalytics;
    /**
     * Measures the time from onResume to onPause for the trackTime call.
     */
    TimeTracker mTimeTracker;
    /**
     * Holds the one state-change action added in onCreate and is reused for each registration in
     * onResume.
     */
    private IntentFilter filter = new IntentFilter();
    /**
     * Assigned in the constructor and again in onCreate; the receiver reads it to check whether
     * the headset is connected.
     */
    private Connector connector ;
    CloudOptions mCloudOptions;
    /**
     * Read-only map from a lowercase country code, or the composite key 'ca-fr', to a purchase
     * page. It is built once when the class loads.
     */
    public static final Map<String, String> URL_COUNTRIES;
    static {
        
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("at", "https://www.audio-vendor.example/at/en/audio/headset-model-3");
        tempMap.put("be", "https://www.audio-vendor.example/be/fr/audio/headset-model-3");
        tempMap.put("bg", "https://www.audio-vendor.example/bu/en/audio/headset-model-3#headset-model-3");
        tempMap.put("cz", "https://www.audio-vendor.example/cz/en/audio/headset-model-3#headset-model-3");
        tempMap.put("ee", "https://www.audio-vendor.example/ee/en/audio/headset-model-3#headset-model-3");
        tempMap.put("fr", "https://www.audio-vendor.example/fr/audio/headset-model-3#headset-model-3");
        tempMap.put("de", "https://www.audio-vendor.example/de/audio/headset-model-3#headset-model-3");
        tempMap.put("hu", "https://www.audio-vendor.example/hu/en/audio/headset-model-3#headset-model-3");
        tempMap.put("ie", "https://www.audio-vendor.example/ie/audio/headset-model-3#headset-model-3");
        tempMap.put("it", "https://www.audio-vendor.example/it/audio/headset-model-3#headset-model-3");
        tempMap.put("lv", "https://www.audio-vendor.example/lv/en/audio/headset-model-3#headset-model-3");
        tempMap.put("lt", "https://www.audio-vendor.example/lt/en/audio/headset-model-3#headset-model-3");
        tempMap.put("nl", "https://www.audio-vendor.example/nl/en/audio/headset-model-3#headset-model-3");
        tempMap.put("pl", "https://www.audio-vendor.example/pl/en/audio/headset-model-3#headset-model-3");
        tempMap.put("pt", "https://www.audio-vendor.example/pt/en/audio/headset-model-3#headset-model-3");
        tempMap.put("ro", "https://www.audio-vendor.example/ro/en/audio/headset-model-3#headset-model-3");
        tempMap.put("sk", "https://www.audio-vendor.example/sk/en/audio/headset-model-3#headset-model-3");
        tempMap.put("si", "https://www.audio-vendor.example/si/en/audio/headset-model-3#headset-model-3");
        tempMap.put("es", "https://www.audio-vendor.example/es/audio/headset-model-3#headset-model-3");
        tempMap.put("gb", "https://www.audio-vendor.example/uk/audio/headset-model-3#headset-model-3");

        // Key built in onCreate when the country is ca and the language is fr; plain 'ca' covers
        // every other language.
        tempMap.put("ca-fr", "https://www.audio-vendor.example/ca/fr/audio/headset-model-3");
        tempMap.put("ca", "https://www.audio-vendor.example/ca/audio/headset-model-3#headset-model-3");
        URL_COUNTRIES = Collections.unmodifiableMap(tempMap);
    }
    /**
     * Empty until onCreate resolves it; the buy button reads it at click time, so it must be set
     * before the view is shown.
     */
    String url ="";

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           // Each broadcast received while resumed starts LoginActivity only if the connector
           // reports a connection; the no_exit extra is passed, and the result comes back in
           // onActivityResult.
           if( connector.isConnected()){
                Intent intent1 = new Intent(AfterTourActivity.this, LoginActivity.class);
                intent1.putExtra("no_exit", true);
                startActivityForResult(intent1, LoginActivity.REQUEST_CODE_LOGIN);
            }
        }
    };

    public AfterTourActivity() {
        connector = Connector.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mCloudOptions = CloudOptions.getInstance(this);
        // The display name of the default locale's country is passed to CloudOptions to resolve an
        // ISO code; a null result becomes an empty string below, so the later equals and lookup
        // get a non-null key.
        String country =  mCloudOptions.getCurrentCountryISO(Locale.getDefault().getDisplayCountry());
        String language = Locale.getDefault().getLanguage();
        if (language == null) {
            language = "";
        }else{
            language=language.toLowerCase();
        }
        if (country == null) {
            country = "";
        }else{
            country=country.toLowerCase();
        }
        // Example: country 'CA' and language 'fr' become 'ca' and 'fr', giving the key 'ca-fr';
        // 'CA' with 'en' stays 'ca'.
        if(country.equals("ca") && language.equals("fr")){
            country=country+"-fr";
        }
        url  =URL_COUNTRIES.get(country);
        DLog.e(TAG,"regionCode "+country+ " language"+language+ " url"+ url);
        // An empty or unlisted country has no map entry, so get returns null and the US page is
        // used instead.
        if(TextUtils.isEmpty(url)){
            url  ="https://www.audio-vendor.example/us/audio/headset-model-3#headset-model-3";
        }

        // The theme is applied before setContentView so that the inflated layout uses it.
        AppConfig.setThemeToActivity(this);
        setContentView(R.layout.activity_after_tour);
        mAnalytics = new Analytics(this);
        mTimeTracker = new TimeTracker();
        connector = Connector.getInstance(this);
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        Button stayTunedBt = (Button) findViewById(R.id.stay_tuned);

        stayTunedBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentStayTuned = new Intent(AfterTourActivity.this, StayTunedActivity.class);
                startActivity(intentStayTuned);
            }
        });
        stayTunedBt.setOnTouchListener(this);

        Button testTheAppBt = (Button) findViewById(R.id.test_the_app);
        testTheAppBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starting app
                Intent intentMainStart = new Intent(AfterTourActivity.this, MainActivity.class);
                // Passes position 0 under the current_position extra; finish() then removes this
                // screen so Back does not return to it.
                intentMainStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMainStart.putExtra("current_position", 0);
                startActivity(intentMainStart);
                finish();
            }
        });
        testTheAppBt.setOnTouchListener(this);

        Button buyParrotBt = (Button) findViewById(R.id.buy_parrot);
        buyParrotBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    DLog.e(TAG, TAG, e);
                }
            }
        });
        buyParrotBt.setOnTouchListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.e("com.rennobex.parrotaudiosuite.activities_AfterTourActivity.java", resultCode + "resultCode");
        // Only RESULT_OK moves on to MainActivity and closes this screen, whatever the request
        // code; any other result leaves the screen open.
        if (resultCode == RESULT_OK) {

            Intent intent = new Intent(this,
                    MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // Restarted on every resume, so each visit is timed on its own.
        mTimeTracker.setStartTime(System.currentTimeMillis());
        mAnalytics.trackScreen("AfterTour");
        // The receiver is registered here and unregistered in onPause, so it is active only while
        // the screen is resumed; the pair must stay balanced, because unregistering a receiver
        // that is not registered throws.
        registerReceiver(mReceiver, filter);
        super.onResume();
    }

    @Override
    protected void onPause() {    
        // Reports the time since the matching onResume.
        mAnalytics.trackTime("AfterTour", "Launch App", mTimeTracker.getDuration());
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any event other than UP or CANCEL, such as DOWN or MOVE, sets half opacity, and release
        // or cancel restores full opacity; returning false lets the click listener still fire.
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            v.setAlpha(0.5f);
        } else {
            v.setAlpha(1f);
        }
        return false;
    }
 
}
