/*
 * Shows a screen for browsing presets by artist, album, genre or popularity, and overlays a
 * search-results panel inside the fragment_holder frame. Each browse button and each search result
 * starts TunedByListActivity, and the LIST_MODE extra tells it which list to show. Search state
 * such as searchField, result, tunedBySearchMode, mCloudOptions and bottomToolbar is inherited
 * from TunedByParentActivity. The overridden hooks showLoadingLayout, showListSearch and
 * hideListSearch switch between the main button grid and the overlay. initTabHost must run in
 * onCreate before any of those hooks, because they use tabs.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rennobex.parrotaudiosuite.adapters.ExpandSearchAdapter;
import com.renrinix.zik2.R;

public class TunedByActivity extends TunedByParentActivity {

	public static final String TAG = "TunedByActivity";
	/**
	 * Intent extra read by initTabHost to pick the starting tab. When it is absent, tab 0 is used.
	 */
	public static final String TAB_POSITION = "tab_position";

	/**
	 * When this launch extra is true, the search button is clicked for the user 500 ms after
	 * onCreate.
	 */
	public static final String FLAG_SEARCH_VISIBLE = "FLAG_SEARCH_VISIBLE";

	public static final String ALBUM = "album";
	public static final String ARTIST = "artist";
	public static final String GENRE = "genre";
	public static final String LIST_MODE = "list_mode";
	public static final String POPULARITY = "popularity";
	public static final String PRESET_TYPE = "preset_type";
	public static final String SEARCH_RESULT = "search_result";
	public static final String SONG = "song";
	public static final String SORT_BY = "sort_by";
	public static final String USER = "user";

	/**
	 * Values for the LIST_MODE extra. This class sends 100, 104, 106, 107 and 108.
	 */
	public static final int PRESET_LIST_BY_ARTIST_CODE = 100;
	public static final int PRESET_LIST_BY_USER_CODE = 101;
	public static final int PRESET_LIST_BY_GENRE_CODE = 102;
	public static final int PRESET_LIST_BY_ALBUM_CODE = 103;
	public static final int PRESET_LIST_CODE = 104;
	public static final int SEARCH_LIST_CODE = 105;
	public static final int GENRE_LIST_CODE = 106;
	public static final int SEARCH_RESULT_CODE = 107;
	public static final int ALBUM_LIST_CODE = 108;
	public static final int PRESET_LIST_CODE_BY_POPULARITY = 109;

	private RelativeLayout btnAlbum;
	private RelativeLayout btnArtist;
	private RelativeLayout btnGenge;
	private RelativeLayout btnPopularity;

	private LinearLayout mainContainer;

	private FrameLayout holder;

	/**
	 * Progress bar inside the inflated search layout. It is visible only between showLoadingLayout
	 * and showListSearch.
	 */
	private View mSearchLoadingLayout;

	private TabHost tabs;

	private ExpandableListView searchList;

	RelativeLayout rootView;
	/**
	 * Stays null when the launch intent carries no extras, so every read of it checks for null
	 * first.
	 */
	private Bundle mExtras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNeedBottomBar = true;

		setTitle(getResources().getString(R.string.tuned_by));

		if (getIntent() != null && getIntent().getExtras() != null) {
			mExtras = getIntent().getExtras();
		}

		this.mainContainer = (LinearLayout) findViewById(R.id.main_container);
		this.btnAlbum = (RelativeLayout) findViewById(R.id.btn_albums_presets);
		this.btnArtist = (RelativeLayout) findViewById(R.id.btn_artist_presets);
		this.btnGenge = (RelativeLayout) findViewById(R.id.btn_genre_presets);
		this.btnPopularity = (RelativeLayout) findViewById(R.id.btn_popular_presets);

		setButtonsOnClick();
		setButtonsOnTouch();

		// The search layout is inflated with no parent and then added to holder. From then on,
		// holder's visibility controls the whole overlay.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View serachLayout = inflater.inflate(R.layout.fragment_search_results_tuned_by, null, false);
		mSearchLoadingLayout = serachLayout.findViewById(R.id.progressBar1);
		// A null listener still makes the view clickable, so taps on the progress bar are consumed
		// and do not reach the views beneath it.
		mSearchLoadingLayout.setOnClickListener(null);
		mSearchLoadingLayout.setVisibility(View.GONE);

		searchList = (ExpandableListView) serachLayout.findViewById(R.id.searchList);
		holder = (FrameLayout) findViewById(R.id.fragment_holder);
		holder.addView(serachLayout);

		//when order from search page
		if (mExtras != null && mExtras.getBoolean(FLAG_SEARCH_VISIBLE, false)) {
			final View searchButton = findViewById(R.id.search_btn);
			searchButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchButton.performClick();
					// Clears the flag in the activity's own intent, so later reads of the intent
					// extra see false.
					getIntent().putExtra(FLAG_SEARCH_VISIBLE, false);
				}
			}, 500);
			// Cleared at once, before the delayed click runs, so the check in onResume, which
			// follows onCreate, does not post a second click.
			mExtras.putBoolean(FLAG_SEARCH_VISIBLE, false);
		}

		rootView = (RelativeLayout) findViewById(R.id.rootView);

		initTabHost();

	}

	private void initTabHost() {

		tabs = getTabHost(this, getWindow().getDecorView().getRootView());

		// Values outside the tab range are passed to setCurrentTab unchanged.
		int position = getIntent().getIntExtra(TAB_POSITION, 0);

		tabs.setCurrentTab(position);

	}

	@Override
	protected void onResume() {
		if (mExtras != null && mExtras.getBoolean(FLAG_SEARCH_VISIBLE, false)) {
			final View searchButton = findViewById(R.id.search_btn);
			searchButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchButton.performClick();
				}
			}, 500);
		}

		// The screen is tracked on every resume. The time spent is reported on each pause from
		// mTimeTracker's duration.
		mAnalytics.trackScreen("Tuned by");
		super.onResume();
	}

	@Override
	protected void onPause() {
		mAnalytics.trackTime("Tuned by", "Presets", mTimeTracker.getDuration());
		super.onPause();
	}
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_tuned_by;
	}

	/**
	 * Every handler calls clearData before starting TunedByListActivity. Each one differs only in
	 * the extras it sends.
	 */
	private void setButtonsOnClick() {
		// Show artist list
		btnArtist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearData();
				Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
				intent.putExtra(LIST_MODE, PRESET_LIST_BY_ARTIST_CODE);
				startActivity(intent);
			}
		});

		// Show album list
		btnAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearData();
				Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
				intent.putExtra(LIST_MODE, ALBUM_LIST_CODE);
				startActivity(intent);
			}
		});

		// Show genre list
		btnGenge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearData();
				Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
				intent.putExtra(LIST_MODE, GENRE_LIST_CODE);
				startActivity(intent);
			}
		});

		// Show popularity list
		btnPopularity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearData();
				Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
				// Popularity uses the generic PRESET_LIST_CODE together with SORT_BY set to
				// POPULARITY, and does not use PRESET_LIST_CODE_BY_POPULARITY.
				intent.putExtra(SORT_BY, POPULARITY);
				intent.putExtra(LIST_MODE, PRESET_LIST_CODE);
				startActivity(intent);
			}
		});
	}

	/**
	 * Each button's inner layout is dimmed to 0.5 alpha while pressed and restored to 1 on up or
	 * cancel. Returning false lets the click listener still receive the gesture. Content
	 * descriptions join the label with the localized word for button for screen readers.
	 */
	private void setButtonsOnTouch() {
		btnPopularity.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isMotionEventUp(event)){
					findViewById(R.id.ll_popular_preset).setAlpha(1f);
				}else{
					findViewById(R.id.ll_popular_preset).setAlpha(0.5f);
				}
				return false;
			}
		});
		btnPopularity.setContentDescription(getString(R.string.most_popular)+" "+ getString(R.string.button));
		btnGenge.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isMotionEventUp(event)){
					findViewById(R.id.ll_genre_preset).setAlpha(1f);
				}else{
					findViewById(R.id.ll_genre_preset).setAlpha(0.5f);
				}
				return false;
			}
		});
		btnGenge.setContentDescription(getString(R.string.genres)+" "+ getString(R.string.button));
		btnAlbum.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isMotionEventUp(event)){
					findViewById(R.id.ll_album_preset).setAlpha(1f);
				}else{
					findViewById(R.id.ll_album_preset).setAlpha(0.5f);
				}
				return false;
			}
		});
		btnAlbum.setContentDescription(getString(R.string.albums)+" "+ getString(R.string.button));
		btnArtist.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isMotionEventUp(event)){
					findViewById(R.id.ll_artist_preset).setAlpha(1f);
				}else{
					findViewById(R.id.ll_artist_preset).setAlpha(0.5f);
				}
				return false;
			}
		});
		btnArtist.setContentDescription(getString(R.string.artists)+" "+ getString(R.string.button));
	}

	private boolean isMotionEventUp(MotionEvent event) {
		// CANCEL counts as release, so an aborted gesture does not leave a button dimmed. DOWN,
		// MOVE and any other action dim it.
		return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
	}

	@Override
	public void onBackPressed() {
		// The first back press closes the results overlay, or else the open search field. The
		// activity finishes only when neither is visible.
		if (holder.getVisibility() == View.VISIBLE) {
			hideSearchField();
		} else if (searchField.getVisibility() == View.VISIBLE) {
			hideSearchField();

		} else {
			super.onBackPressed();
		}

	}

	@Override
	void showActionBarControlls() {
	}

	@Override
	void hideListSearch(boolean isFully) {
		// With isFully true the overlay disappears. Otherwise holder stays visible as a dimmed
		// backdrop with the tabs and list hidden, and its no-op click listener stops taps from
		// reaching the buttons beneath. initBottomBar runs in both cases.
		if (isFully) {
			holder.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
		} else {
			tabs.setVisibility(View.GONE);
			holder.setBackgroundColor(ContextCompat.getColor(this, R.color.black_with_alpha));
			searchList.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			// Swallow clicks on the dimmed overlay
			holder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}

		initBottomBar();
	}

	@Override
	void showLoadingLayout() {
		// mainContainer is made INVISIBLE rather than GONE, so it keeps its place in the layout
		// while the loading overlay is shown.
		holder.setVisibility(View.VISIBLE);
		mainContainer.setVisibility(View.INVISIBLE);
		mSearchLoadingLayout.setVisibility(View.VISIBLE);
		searchList.setVisibility(View.GONE);
	}

	@Override
	void showListSearch(String tunedByMode) {

		holder.setVisibility(View.VISIBLE);
		mainContainer.setVisibility(View.INVISIBLE);
		mSearchLoadingLayout.setVisibility(View.GONE);
		searchList.setVisibility(View.VISIBLE);
		tabs.setVisibility(View.VISIBLE);

		// An ARTIST mode selects the artist results. Any other mode selects the user results. A
		// null tunedByMode throws here.
		if (tunedByMode.equals(ARTIST)) {
			result = mCloudOptions.getSearchListTunedByArtist();
		} else {
			result = mCloudOptions.getSearchListTunedByUser();
		}

		final ExpandSearchAdapter adapter = new ExpandSearchAdapter(this, result);
		searchList.setAdapter(adapter);

		// Set again on each call, replacing the previous listener. Switching tabs stores the tab
		// id as the search mode and resends the search.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				tunedBySearchMode = tabId;
				sendSearchRequest(null, false);
			}
		});

		// Assumes the adapter has at least three groups, matching the three groups handled in
		// openSearchResultsActivity.
		searchList.expandGroup(0);
		searchList.expandGroup(1);
		searchList.expandGroup(2);
		searchList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				clearData();
				openSearchResultsActivity(adapter, groupPosition, childPosition);
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});
		searchList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// State 0 narrows the group's data and state 1 widens it. Any other state changes
				// nothing. For example, tapping group 1 while it is in state 0 calls
				// constrictSearchData(result, 1).
				if (adapter.getStates().get(groupPosition) == 0) {
					adapter.constrictSearchData(result, groupPosition);
				} else if (adapter.getStates().get(groupPosition) == 1) {
					adapter.expandSearchData(result, groupPosition);
				}
				// Returning true stops ExpandableListView from collapsing the group itself, so the
				// three groups expanded above stay open.
				return true;
			}
		});

		adapter.notifyDataSetChanged();
		// The bottom toolbar stays hidden while results are shown. hideListSearch rebuilds it
		// through initBottomBar.
		bottomToolbar.setVisibility(View.GONE);
	}

	/**
	 * Open activity with list of presets for concrete search result
	 * 
	 * @param adapter
	 *            adapter holding the search results
	 * @param groupPosition
	 *            position of group(artist, album, song)
	 * @param childPosition
	 *            position of child (concrete artist, album, song)
	 */
	private void openSearchResultsActivity(final ExpandSearchAdapter adapter, int groupPosition, int childPosition) {
		// The group index chooses both the SEARCH_RESULT value and the extra key used for the
		// child's text. For example, group 1, child 3 sends SEARCH_RESULT "album" and "album" set
		// to getChildTextValue(3, 1); note that the child index is passed first. Groups above 2
		// start nothing.
		if (groupPosition == 0) {
			Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
			intent.putExtra(LIST_MODE, SEARCH_RESULT_CODE);
			intent.putExtra(PRESET_TYPE, tunedBySearchMode);
			intent.putExtra(SEARCH_RESULT, ARTIST);
			intent.putExtra(ARTIST, adapter.getChildTextValue(childPosition, groupPosition));
			startActivity(intent);
		} else if (groupPosition == 1) {
			Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
			intent.putExtra(LIST_MODE, SEARCH_RESULT_CODE);
			intent.putExtra(PRESET_TYPE, tunedBySearchMode);
			intent.putExtra(SEARCH_RESULT, ALBUM);
			intent.putExtra(ALBUM, adapter.getChildTextValue(childPosition, groupPosition));
			startActivity(intent);
		} else if (groupPosition == 2) {
			Intent intent = new Intent(TunedByActivity.this, TunedByListActivity.class);
			intent.putExtra(LIST_MODE, SEARCH_RESULT_CODE);
			intent.putExtra(PRESET_TYPE, tunedBySearchMode);
			intent.putExtra(SEARCH_RESULT, SONG);
			intent.putExtra(SONG, adapter.getChildTextValue(childPosition, groupPosition));
			startActivity(intent);
		}
	}
}
