/*
 * Shows a bundled terms-of-use HTML page in a WebView and picks the asset file by language. The
 * language comes from CloudOptions and falls back to the system locale when that returns null,
 * while a region code chooses between two Chinese variants. onResume starts a time tracker and
 * onPause reports the elapsed time to analytics under the "Terms of Use" screen.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Terms of Use Activity
 */
public class TermOfUseActivity extends Activity {

  /**
   * Languages that have their own terms asset; a language outside this list gets the English page.
   */
  private static final List<String> TERMS_LANGUAGES = Arrays.asList("fr", "en", "de", "es", "it",
      "ja", "ko", "pt", "ru", "tr", "zh");

  Analytics mAnalytics;
  TimeTracker mTimeTracker;

  @SuppressLint("SetJavaScriptEnabled")
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    AppConfig.setThemeToActivity(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_term_of_use);

    CloudOptions mCloudOptions = CloudOptions.getInstance(this);
    String language = mCloudOptions.getDeviceLanguage();
    // The CloudOptions language is used when present; the system locale language is only a
    // fallback for null.
    if (language == null) {
      language = Locale.getDefault().getLanguage();
    }
    mAnalytics = new Analytics(this);
    mTimeTracker = new TimeTracker();

    DLog.e("com.rennobex.parrotaudiosuite.activities_TermOfUseActivity.java",
        "onCreate " + Locale.getDefault().getDisplayCountry());
    // The region code matters only when the language is "zh", where it selects between two Chinese
    // assets below.
    String regionCode = mCloudOptions
      .getCurrentCountryISO(Locale.getDefault().getDisplayCountry());

    DLog.e("com.rennobex.parrotaudiosuite.activities_TermOfUseActivity.java", "language " + language
        + " regionCode " + regionCode);

    WebView webView = (WebView) findViewById(R.id.webView1);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(false);
    webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

    AppWebViewClients mAppWebViewClients = new AppWebViewClients();
    webView.setWebViewClient(mAppWebViewClients);

    // Builds the asset URL: "de" gives terms_of_use_de.htm, "zh" with region "TW" gives
    // terms_of_use_zh_rtw.htm, "zh" with any other region gives terms_of_use_zh_rcn.htm, and "pl"
    // gives terms_of_use_en.htm.
    String mUrlTerms;
    if (TERMS_LANGUAGES.contains(language)) {
      mUrlTerms = "file:///android_asset/terms_of_use_" + language;
      if ("zh".equals(language)) {
        if ("TW".equals(regionCode)) {
          mUrlTerms += "_rtw";
        } else {
          mUrlTerms += "_rcn";
        }
      }
      mUrlTerms += ".htm";
    } else {
      mUrlTerms = "file:///android_asset/terms_of_use_en.htm";
    }

    webView.loadUrl(mUrlTerms);
  }

  /**
   * Sets the start time that onPause uses when it reports the visit duration.
   */
  @Override
  protected void onResume() {
    mTimeTracker.setStartTime(System.currentTimeMillis());
    mAnalytics.trackScreen("Terms of Use");

    super.onResume();
  }

  @Override
  protected void onPause() {
    mAnalytics.trackTime("Terms of Use", "Settings", mTimeTracker.getDuration());
    super.onPause();
  }

  /**
   * Keeps every followed link inside this WebView and sets the view to visible once a page has
   * finished loading.
   */
  public class AppWebViewClients extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // Loading the URL here and returning true stops the system from handing the link to another
      // app.
      webView.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
      webView.setVisibility(View.VISIBLE);
      super.onPageFinished(webView, url);
    }

  }

}
