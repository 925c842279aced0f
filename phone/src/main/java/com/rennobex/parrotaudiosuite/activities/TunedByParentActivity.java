/*
 * Slides a search field in over the action bar title of the tuned-by screens, turns typed text
 * into delayed cloud search requests and passes the results to subclasses. Typing reaches
 * onSearchTextChanged, which schedules searchRunnable on the handler; the runnable calls the
 * private sendSearchRequest, which either shows the cached list in CloudOptions for the current
 * mode when its request text matches, or stores a new request and asks the cloud manager to fetch
 * it. Replies come back as broadcasts to a receiver registered only between onResume and onPause,
 * and requestCounter makes sure only the reply to the latest request shows a list. Subclasses
 * supply the four abstract display hooks, and the static helpers build the two-tab host.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotEditText;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.renrinix.zik2.R;

import java.util.HashMap;

public abstract class TunedByParentActivity extends BaseActivity {

    /**
     * Mode keys, used as the value of tunedBySearchMode, as the "preset_type" request parameter
     * and as the tab tags in getTabHost.
     */
    public final static String ARTIST = "artist";
    public final static String USER = "user";

    protected ParrotEditText searchField;
    ImageButton searchButton;
    TextView titleView;
    /**
     * Screen width in pixels, read in initActionBar; it is both the off-screen translation of the
     * search field and the far end of the two animators.
     */
    private int searchWidth;
    protected boolean isSearchModeEnable;
    private ImageView btnCloseSearch;
    private ValueAnimator animatorHide;
    ValueAnimator animatorShow;

    /**
     * Selects which cached list, artist or user, searches read and write.
     */
    protected String tunedBySearchMode = ARTIST;

    protected CloudOptions mCloudOptions;
    IntentFilter intentFilter = new IntentFilter();
    protected SearchListTunedBy result;

    /**
     * Count of search requests sent but not yet answered. Example: if two requests go out, the
     * first reply brings it from 2 to 1 and nothing is shown; the second brings it to 0 and the
     * list is displayed.
     */
    int requestCounter = 0;

    /**
     * Latest query text. searchRunnable reads it when it runs, so a delayed run uses the text
     * current at that moment, not at scheduling time.
     */
    private String searchString;

    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloudOptions = CloudOptions.getInstance(this);
        intentFilter.addAction("ACTION_GET_TUNED_BY_SEARCH ");
        initActionBar(R.layout.actionbar_tuned_by);
    }

    @Override
    protected void initActionBar(int resId) {
        super.initActionBar(resId);
        searchButton = (ImageButton) findViewById(R.id.search_btn);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        searchField = (ParrotEditText) findViewById(R.id.search_field);

        imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);


        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        searchWidth = size.x;
        // search field starts off-screen to the right
        searchField.setTranslationX(searchWidth);
        // The show animation moves the field from searchWidth to 0 in 500 ms; the hide animation
        // below is the exact reverse.
        animatorShow = ValueAnimator.ofFloat(searchWidth, 0);
        animatorShow.setRepeatCount(0);
        animatorShow.setDuration(500);
        animatorShow.addUpdateListener(animatorShowUpdateListener);
        animatorShow.addListener(animatorShowListener);

        animatorHide = ValueAnimator.ofFloat(0, searchWidth);
        animatorHide.setRepeatCount(0);
        animatorHide.setDuration(500);
        animatorHide.addUpdateListener(animatorHideUpdateListener);
        animatorHide.addListener(hideAnimatorListener);

        searchButton.setOnClickListener(searchButtonClickListener);

        // The bitmap is decoded only to measure it. Its size sets a tap zone at the field's
        // top-left corner, in view-local touch coordinates, that closes the search.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuned_by_search_gray, null);
        final int touchXZoneSearchET = bmp.getWidth();
        final int touchYZoneSearchET = bmp.getHeight();
        final RectF touchZone = new RectF(0, 0, touchXZoneSearchET, touchYZoneSearchET);
        bmp.recycle();
        searchField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && touchZone.contains(event.getX(), event.getY())) {
                    animatorHide.start();
                    hideListSearch(true);
                    // Consuming the down event keeps the field from also handling the tap that
                    // closes the search.
                    return true;
                }
                return false;
            }
        });

        searchField.setOnEditorActionListener(searchActionListener);
        searchField.setKeyListener(searchKeyListener);

        searchField.addTextChangedListener(searchTextWatcher);
        btnCloseSearch = (ImageView) findViewById(R.id.close_search_button);
        btnCloseSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty Editable, which hides
                // this button and the result list.
                searchField.getText().clear();
            }
        });
    }


    Handler handler = new Handler();

    /**
     * Runs after the delay set in sendSearchRequest(Editable, boolean); it checks the text again
     * because the field may have been emptied in the meantime.
     */
    Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            if (searchString != null && !searchString.isEmpty()) {
                sendSearchRequest();
            }
        }
    };

    public void showMenuButton() {
        backButton.setVisibility(View.GONE);
        buttonMenu.setVisibility(View.VISIBLE);
    }

    public void showBackButton() {
        backButton.setVisibility(View.VISIBLE);
        buttonMenu.setVisibility(View.GONE);

    }

    /**
     * Handles each search reply: the counter drops by one and the cached list for the current mode
     * is read. The list is shown only when no other request is pending and hasSearchList()
     * returns true.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            requestCounter--;
            if (tunedBySearchMode.equals(ARTIST)) {
                result = mCloudOptions.getSearchListTunedByArtist();
            } else {
                result = mCloudOptions.getSearchListTunedByUser();
            }
            if (requestCounter == 0 && hasSearchList()) {
                showListSearch(tunedBySearchMode);
            }
        }
    };
    /**
     * setText("") in onAnimationEnd fires the text watcher. Traced: searchString becomes "", so
     * sendSearchRequest posts nothing, and a later keyboard dismiss sees an empty query.
     */
    Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            btnCloseSearch.setVisibility(View.GONE);
            showMenuButton();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
            searchField.setText("");
            showActionBarControlls();
        }


        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    ValueAnimator.AnimatorUpdateListener animatorHideUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            // The field is fully hidden only on the frame whose animated value equals the end
            // value searchWidth; the keyboard, visibility and drawer are reset only then, not on
            // every frame.
            Float value = (Float) animator.getAnimatedValue();
            searchField.setTranslationX(value);
            if (value == searchWidth) {
                // The keyboard is hidden only if it is currently taking input.
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                searchButton.setVisibility(View.VISIBLE);
                searchField.setVisibility(View.GONE);
                isSearchModeEnable = false;
                // unlock the drawer
                mDrawerLayout.setDrawerLockMode(0);
            }
        }
    };

    ValueAnimator.AnimatorUpdateListener animatorShowUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            Float value = (Float) animator.getAnimatedValue();
            searchField.setTranslationX(value);
        }
    };

    Animator.AnimatorListener animatorShowListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            showBackButton();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Focus is requested again once the field has stopped moving.
            searchField.requestFocus();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Enters search mode. Both cached search lists are cleared, so the first query of each session
     * always goes to the network instead of showing a result left from an earlier session.
     */
    View.OnClickListener searchButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            searchButton.setVisibility(View.GONE);
            searchField.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.INVISIBLE);
            buttonMenu.setVisibility(View.INVISIBLE);
            searchField.requestFocus();
            animatorShow.start();
            isSearchModeEnable = true;
            // lock the drawer closed while searching
            mDrawerLayout.setDrawerLockMode(1);
            imm.showSoftInput(searchField, 0);
            mCloudOptions.setSearchListTunedByUser(null);
            mCloudOptions.setSearchListTunedByArtist(null);
        }


    };

    TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onSearchTextChanged(s);

        }
    };

    /**
     * Saves the text, cancels any pending run and posts a new one, with a 500 ms delay while
     * typing or at once from an editor action. Example: typing "a", "ab", "abc" with less than 500
     * ms between keys sends only "abc". A null Editable keeps the previous text. Empty text posts
     * nothing, and a run still pending then finds empty text and does nothing.
     */
    protected void sendSearchRequest(Editable s, boolean withDelay) {
        if (s != null) {
            searchString = s.toString();
        }
        if (!TextUtils.isEmpty(searchString)) {
            handler.removeCallbacks(searchRunnable);
            if (withDelay) {
                handler.postDelayed(searchRunnable, 500);
            } else {
                handler.post(searchRunnable);
            }
        }

    }

    /**
     * Does the actual request. The "preset_type" parameter is set before the cache check, so it
     * matches the current mode even when the cached list is shown.
     */
    private void sendSearchRequest() {
        HashMap<String, String> requestPairParams = new HashMap<String, String>();
        requestPairParams.put("preset_type", tunedBySearchMode);
        mCloudOptions.setTunedBySearchParams(requestPairParams);
        if (tunedBySearchMode.equals(ARTIST)) {
            SearchListTunedBy searchListArtist = mCloudOptions.getSearchListTunedByArtist();
            // These are the same null checks that hasSearchResult makes in the user branch.
            if (searchListArtist != null && searchListArtist.getSearchResult() != null &&
                    searchListArtist.getSearchRequest() != null &&
                    searchListArtist.getSearchRequest().equals(searchString)) {
                showListSearch(tunedBySearchMode);
            } else {
                // On a miss, the query text is stored in CloudOptions before the fetch is
                // requested, and the loading layout is shown until the receiver displays the
                // reply.
                requestCounter++;
                SearchListTunedBy searchRequest = new SearchListTunedBy();
                searchRequest.setSearchRequest(searchString);
                mCloudOptions.setSearchListTunedByArtist(searchRequest);
                mCloudManager.handleRequest(CloudManager.EVENT_GET_TUNED_BY_SEARCH);
                showLoadingLayout();
            }

        } else {
            SearchListTunedBy searchListUser = mCloudOptions.getSearchListTunedByUser();
            // hasSearchResult returns true only when the list, its result and its request are
            // all non-null, so the equals call cannot hit a null.
            if (hasSearchResult(searchListUser) &&
                    searchListUser.getSearchRequest().equals(searchString)) {
                showListSearch(tunedBySearchMode);
            } else {
                requestCounter++;
                SearchListTunedBy searchRequest = new SearchListTunedBy();
                searchRequest.setSearchRequest(searchString);
                mCloudOptions.setSearchListTunedByUser(searchRequest);
                mCloudManager.handleRequest(CloudManager.EVENT_GET_TUNED_BY_SEARCH);
                showLoadingLayout();
            }
        }
    }

    TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL covers the Enter key, so every accepted action hides the keyboard and
            // searches without the typing delay.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_NULL) {
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                sendSearchRequest(searchField.getEditableText(), false);
                return true;
            }
            return false;
        }
    };

    ParrotEditText.OnKeyboardListener searchKeyListener = new ParrotEditText.OnKeyboardListener() {

        @Override
        public void onKeyboardDismiss() {
            // Leaving the keyboard with an empty query also leaves search mode. The
            // isRunning/isStarted check keeps a second dismiss from restarting a hide that is
            // already under way.
            if (searchString == null || searchString.length() == 0) {
                if (!animatorHide.isRunning() && !animatorHide.isStarted()) {
                    showActionBarControlls();
                    animatorHide.start();
                    hideListSearch(true);
                }
            }
        }
    };

    private void onSearchTextChanged(Editable s) {
        // Empty text hides the close button and the list, but the caller still goes on to the
        // network check below.
        if (s.length() == 0) {
            btnCloseSearch.setVisibility(View.GONE);
            hideListSearch(false);
        } else {
            btnCloseSearch.setVisibility(View.VISIBLE);
        }
        // The check runs on every text change, including one that empties the field, so an offline
        // user who clears the field also sees the alert.
        if (!NetworkUtil.isNetworkConnected(TunedByParentActivity.this)) {
            AlertDialogManager.showNoInternetAlert(TunedByParentActivity.this).show();
        } else {
            sendSearchRequest(s, true);
        }
    }


    /**
     * Display hooks, called during search and while the field hides.
     */
    abstract void showListSearch(String mode);

    abstract void showLoadingLayout();

    abstract void hideListSearch(boolean isKeepSearchList);

    abstract void showActionBarControlls();

    /**
     * A reply counts as displayable only when it has a result whose artist and song lists are both
     * non-null.
     */
    private boolean hasSearchList() {
        return result != null && result.getSearchResult() != null &&
                result.getSearchResult().getArtists() != null &&
                result.getSearchResult().getSongs() != null;
    }

    /**
     * Builds the two tabs, tagged ARTIST and USER and showing tab1 and tab2. setup() must run
     * before addTab on a TabHost found by id.
     */
    protected static TabHost getTabHost(Context context, View parentLayout) {
        TabHost tabs = (TabHost) parentLayout.findViewById(android.R.id.tabhost);

        tabs.setup();
        TabHost.TabSpec spec;
        spec = tabs.newTabSpec(ARTIST);
        spec.setContent(R.id.tab1);
        String namePremium = context.getResources().getString(R.string.premium);
        // The content description joins the tab name with the "tab" string for accessibility
        // services.
        String contentDescriptionPremium = namePremium + " " + context.getString(R.string.tab);
        spec.setIndicator(createTabIndicatorMedium(context, namePremium.toUpperCase(), contentDescriptionPremium,
                R.layout.tab_indicator_tunde_by));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(USER);
        spec.setContent(R.id.tab2);
        String nameUser = context.getResources().getString(R.string.connoisseur);
        String contentDescriptionUser = nameUser + " " + context.getString(R.string.tab);
        spec.setIndicator(createTabIndicatorMedium(context, nameUser.toUpperCase(), contentDescriptionUser,
                R.layout.tab_indicator_tunde_by));
        tabs.addTab(spec);
        return tabs;
    }

    /**
     * Inflates with a null root, so the caller gets a detached view to use as the tab indicator.
     */
    protected static View createTabIndicatorMedium(Context context, String name, String contentDescription,
                                                   int resource) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View indicator = inflator.inflate(resource, null);
        indicator.setContentDescription(contentDescription);
        TextView tabName = (TextView) indicator.findViewById(R.id.tab_name);
        tabName.setText(name);
        return indicator;
    }

    /**
     * Hides the search from outside this class in the same way as a tap on the search icon: start
     * the slide-out, then hide the list while keeping it.
     */
    protected void hideSearchField() {
        animatorHide.start();
        hideListSearch(true);
    }

    @Override
    protected void onResume() {
        // Receiving is limited to the resumed state, so replies are handled only while this screen
        // is in the foreground.
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * For each mode, the inner preset list is emptied in place before the reference is dropped,
     * and only when both are non-null. A holder whose inner list is null stays set.
     */
    protected void clearPresetsLists() {
        if (mCloudOptions.getPresetListTunedByArtist() != null &&
                mCloudOptions.getPresetListTunedByArtist().getPresets() != null) {
            mCloudOptions.getPresetListTunedByArtist().getPresets().clear();
            mCloudOptions.setPresetListTunedByArtist(null);
        }
        if (mCloudOptions.getPresetListTunedByUser() != null &&
                mCloudOptions.getPresetListTunedByUser().getPresets() != null) {
            mCloudOptions.getPresetListTunedByUser().getPresets().clear();
            mCloudOptions.setPresetListTunedByUser(null);
        }
    }

    /**
     * Removes the cached presets, artists, genres and albums for both modes, each in the same
     * empty-then-null way.
     */
    protected void clearData() {
        clearPresetsLists();
        clearArtistList();
        clearGenreList();
        clearAlbumList();
    }

    private void clearAlbumList() {
        if (mCloudOptions.getAlbumListTunedByArtist() != null &&
                mCloudOptions.getAlbumListTunedByArtist().getAlbums() != null) {
            mCloudOptions.getAlbumListTunedByArtist().getAlbums().clear();
            mCloudOptions.setAlbumListTunedByArtist(null);
        }
        if (mCloudOptions.getAlbumListTunedByUser() != null &&
                mCloudOptions.getAlbumListTunedByUser().getAlbums() != null) {
            mCloudOptions.getAlbumListTunedByUser().getAlbums().clear();
            mCloudOptions.setAlbumListTunedByUser(null);
        }
    }

    private void clearGenreList() {
        if (mCloudOptions.getGenreListTunedByArtist() != null &&
                mCloudOptions.getGenreListTunedByArtist().getGenres() != null) {
            mCloudOptions.getGenreListTunedByArtist().getGenres().clear();
            mCloudOptions.setGenreListTunedByArtist(null);
        }
        if (mCloudOptions.getGenreListTunedByUser() != null &&
                mCloudOptions.getGenreListTunedByUser().getGenres() != null) {
            mCloudOptions.getGenreListTunedByUser().getGenres().clear();
            mCloudOptions.setGenreListTunedByUser(null);
        }
    }

    private void clearArtistList() {
        if (mCloudOptions.getArtistsTunedByArtist() != null &&
                mCloudOptions.getArtistsTunedByArtist().getArtists() != null) {
            mCloudOptions.getArtistsTunedByArtist().getArtists().clear();
            mCloudOptions.setArtistsTunedByArtist(null);
        }
        if (mCloudOptions.getArtistsTunedByUser() != null &&
                mCloudOptions.getArtistsTunedByUser().getArtists() != null) {
            mCloudOptions.getArtistsTunedByUser().getArtists().clear();
            mCloudOptions.setArtistsTunedByUser(null);
        }
    }

    @Override
    protected void showBottomBar() {
        super.showBottomBar();
        // The search field gets focus back whenever the bottom bar is shown.
        searchField.requestFocus();
    }

    /**
     * True only when the list, its result and its request text are all non-null.
     */
    private boolean hasSearchResult(SearchListTunedBy searchListUser) {
        return searchListUser != null &&
                searchListUser.getSearchResult() != null && searchListUser.getSearchRequest() != null;
    }
}
