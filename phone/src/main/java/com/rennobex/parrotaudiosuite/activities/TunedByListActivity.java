/*
 * Shows one cloud-backed list screen whose content is chosen by the "list_mode" intent extra:
 * artists, genres, albums, or presets filtered by artist, genre, album or search hit. A tab
 * selects the "artist" or "user" preset type. onCreate reads the extras, builds the list and sends
 * the first request through CloudManager after storing its parameters in CloudOptions. Replies
 * arrive as broadcasts while the screen is resumed, and each handler appends the cached list for
 * the current preset type to the adapter. Scrolling to the end requests the next page in steps of
 * 15, and clicks open a narrower instance of this screen or the preset detail screen.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rennobex.parrotaudiosuite.adapters.ExpandSearchAdapter;
import com.rennobex.parrotaudiosuite.adapters.TunedByListAdapter;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.entity.Artist;
import com.rennobex.parrotaudiosuite.entity.ArtistList;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetList;
import com.rennobex.parrotaudiosuite.entity.TunedByAlbumList;
import com.rennobex.parrotaudiosuite.entity.TunedByGenreList;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;

import java.util.HashMap;
import java.util.List;

public class TunedByListActivity extends TunedByParentActivity {

	/*
	 * constants for request
	 */
	public final static String ARTIST  = "artist";
	public final static String USER    = "user";
	/**
	 * Key of the paging offset in request parameters. Only the scroll handlers add it, so the
	 * first request for each list goes out without an offset.
	 */
	public final static String OFFSET_REQUEST  = "offset";
	/* end*/


	private CloudOptions mCloudOptions;

	/**
	 * Holds the rows for the current listMode. Click positions index directly into its getAllItem,
	 * getAllArtists, getAllGenres or getAllAlbums lists.
	 */
	private TunedByListAdapter mAdapterList;

	private TabHost tabs;
	private TabHost searchTabs;

	private ListView tunedByList;

	/**
	 * Tag of the selected tab. It is sent as "preset_type" with every request and decides which
	 * CloudOptions cache is read when a reply arrives.
	 */
	private String tunedByMode = ARTIST;
	/**
	 * Screen kind from the "list_mode" extra: 100 artists, 106 genres, 108 albums, 102 and 103
	 * presets of one genre or album, 104 presets of one artist or by popularity, 107 presets of
	 * one search hit. It is 0 when the extra is absent, which falls to the default of every
	 * switch.
	 */
	private int listMode;
	// Intents filters

	IntentFilter intentFilter = new IntentFilter();

	/**
	 * One paging counter per preset type, so switching tabs does not disturb the other tab's
	 * position. Only calculateOffset changes them, always upward.
	 */
	private int offsetLoadTunedByArtist = 0;
	private int offsetLoadTunedByUser = 0;

	/**
	 * Each scroll handler tests and sets this before sending, and each onReceive handler clears
	 * it. This keeps repeated end-of-list scroll events from sending another page request before a
	 * reply arrives.
	 */
	private boolean loading; // indicator for waiting for data

	private ZikOptions mZikOptions;

	/**
	 * Device type recorded at creation. onResume compares it with the current type and rebuilds
	 * the screen through changeZikVersion when they differ.
	 */
	int currentZikVersion;

	private View footerView;

	/**
	 * Total count reported by the server for the current list. onListScroll stops paging and drops
	 * the footer once the list reaches it.
	 */
	private int totalItemsCount;

	// status
	private boolean initLoad = true;
	/**
	 * Stays -1 until a tab change sets it to 0. At 0, the first end-of-list event only raises it
	 * to 1 and is ignored; later events page normally.
	 */
	int skipFirstScrollCounter = -1; //force skip first scrolling


	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * With these values, images keep loading during a finger drag but pause during a fling.
	 * onListScrollStateChanged resumes them when scrolling goes idle.
	 */
	boolean pauseOnScroll = false; // or true
	boolean pauseOnFling = true; // or false

	/**
	 * Last value returned by calculateOffset, used as a paging limit in onListScroll. Example with
	 * a server total of 40 and a list still short of 40 rows: requests go out at offsets 15, 30
	 * and 45, after which 45 < 40 fails and paging stops.
	 */
	private int offset = 0;

	private String selectedArtist; // artist for preset list
	private String selectedGenre; // genre for preset list
	private String selectedAlbum; // album name for preset album

	/**
	 * Search filter values for mode 107. Only the one matching searchResultListType is set, from
	 * the "artist", "album" or "song" extra.
	 */
	private String serchResultArtist;
	private String serchResultAlbum;
	private String serchResultSomg;
	private String searchResultListType;

	private View mSearchLoadingLayout;// view is to be shown when doing search request

	private TunedByListActivity context; // need to pass to constructor of exetendable list view
	private ExpandableListView searchList; //this class contain all search results

	/**
	 * Frame holding the inflated search layout. Its visibility decides whether back closes the
	 * search overlay or leaves the screen.
	 */
	private FrameLayout holder;
	/**
	 * Main list content. It is hidden while the search overlay is shown, and hideListSearch shows
	 * it again.
	 */
	private View rootView;

	// broadcast receiver
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the actions added in setIntentFilter reach here, because the receiver is
			// registered with that filter.
			onActionReceive(action);
		}
	};

	/*
	 * Set scroll listener associate to scrollListView
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			onListScrollStateChanged(scrollState);
		}

		/*
		 * when scroll to end of list start load next part
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}

	};

	/*
	 * Set click listener associate to scrollListView
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// clearData runs only after onListItemClick has read the clicked row from the adapter
			// and started the next screen.
			onListItemClick(position);
			clearData();
		}

	};

	/**
	 * Maps the clicked row to the next screen by listMode. Mode 105 opens the presets of the row's
	 * artist; 109 and unknown modes ignore clicks.
	 */
	private void onListItemClick(int position) {

		switch (listMode) {

			case 100: // artists list
				startActivityByArtist(position);
				break;
			case 102:
			case 103:
			case 104:
			case 107:
				startActivityListPresets(position);
				break;
			case 105:
				startActivitySearchList(position);
				break;
			case 106: // genres list
				startActivityGenreList(position);
				break;
			case 108: // albums list
				startActivityAlbumList(position);
				break;
			default:
				break;
		}
	}

	private void onListScrollStateChanged(int scrollState) {

		switch (scrollState) {
			// Idle always resumes the loader, which undoes a pause from either scrolling state
			// below.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				imageLoader.resume();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (pauseOnScroll) {
					imageLoader.pause();
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if (pauseOnFling) {
					imageLoader.pause();
				}
				break;
			default:
				break;
		}

	}

	private void onActionReceive(String action) {
		switch (action) {
			// These strings must match the actions added in setIntentFilter, or the broadcast is
			// never delivered here.
			case "RECEIVED_GENRE_LIST":
				onReceiveGenreList();
				break;

			case "ACTION_TUNED_BY_ARTIST_LIST":
				onReceiveArtistList();
				break;

			case "RECEIVED_PRESETS_LIST":
				onReceivePresetsList();
				break;

			case "ACTION_TUNED_BY_ALBUM_LIST":
				onReceiveAlbumList();
				break;

			case "ACTION_BOTTOM_BAR_SHOW_END":
				redrawUIShowBar();
				break;
			case "ACTION_BOTTOM_BAR_HIDE":
				redrawUIHideBar();
				break;
			case "new_device_type":
				changeZikVersion();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		isNeedBottomBar = true;
		context = this; // as this instanse for being used at adapter constructor

		setIntentFilter();

		// get data from
		Intent receivedIntent = getIntent();
		listMode = receivedIntent.getIntExtra("list_mode", 0);

		// A non-empty "preset_type" extra replaces the ARTIST default; initSearchTabHost reads the
		// same extra for the search tabs.
		String mode = getIntent().getStringExtra("preset_type");// from list
		// Fragment
		if (mode != null && !mode.isEmpty()) {
			tunedByMode = mode;
		}

		mZikOptions = ZikOptions.getInstance(this);
		currentZikVersion = mZikOptions.getDeviceType().toInt();

		// get data from mode
		selectedArtist = receivedIntent.getStringExtra("artist");
		selectedGenre = receivedIntent.getStringExtra("genre");
		selectedAlbum = receivedIntent.getStringExtra("album");

		mDrawerLayout.setDrawerLockMode(1); // locked closed
		hideDrawerIndicator();

		// init tab host
		initTabHost();

		// set list mode
		setListMode(receivedIntent);

		// Must follow setListMode, because for mode 107 the title comes from the search-result
		// fields set there.
		setTitle();

		mCloudOptions = CloudOptions.getInstance(this);
		tunedByList = (ListView) findViewById(R.id.tuned_by_list);
		// create footer view with progress bar be shown when download
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_footer_view, null);
		// Setting a click listener, even a null one, makes the view clickable. Taps on the
		// progress footer are therefore consumed by it and never reach onItemClick with a position
		// past the adapter's lists.
		footerView.setOnClickListener(null);

		// create adapter
		mAdapterList = new TunedByListAdapter(this, listMode, getButtomBarHeight());
		// add footer view
		tunedByList.addFooterView(footerView);

		// set adapter to list
		tunedByList.setAdapter(mAdapterList);
		tunedByList.setClickable(true);
		mAdapterList.notifyDataSetChanged();

		// set listeners to list
		tunedByList.setOnScrollListener(onScrollListener);
		tunedByList.setOnItemClickListener(onItemClickListener);

		// First page, sent without an offset, and only when a network is available.
		requestCloudData();
		// Set after sending, so scroll paging waits until a reply handler clears it.
		loading = true;

	    /* Search functionality */
		rootView = findViewById(R.id.content_layout);
		// The search layout sits in the fragment holder above the main content. showListSearch,
		// showLoadingLayout and hideListSearch switch between the two.
		View serachLayout = inflater.inflate(R.layout.fragment_search_results_tuned_by, null, false);
		// init search loading progress bar
		mSearchLoadingLayout = serachLayout.findViewById(R.id.progressBar1);
		// The same null-listener step makes the loading view absorb taps, so views beneath it do
		// not react.
		mSearchLoadingLayout.setOnClickListener(null);
		mSearchLoadingLayout.setVisibility(View.GONE);

		searchList = (ExpandableListView) serachLayout.findViewById(R.id.searchList); // init list
		// for recived data

		holder = (FrameLayout) findViewById(R.id.fragment_holder); // add search layout
		// to
		// fragment holder
		holder.addView(serachLayout);

		// init caterogy tabs
		initSearchTabHost(serachLayout);

	}

	/**
	 * Replaces the tag_filter placeholder in tuned_by_xxx with a label or with the selected
	 * filter. For example, mode 104 with no artist shows the popularity label, while an artist
	 * extra "X" gives a title with X. Modes 105 and 109 keep the default title.
	 */
	private void setTitle() {
		Resources res = getResources();
		String tunedBy = res.getString(R.string.tuned_by_xxx);
		String tagFilter = getString(R.string.tag_filter);
		if (listMode == 100) {
			setTitle(tunedBy.replace(tagFilter, res.getString(R.string.artist)));
		} else if (listMode == 106) {
			setTitle(tunedBy.replace(tagFilter, res.getString(R.string.genre)));
		} else if (listMode == 102) {
			setTitle(tunedBy.replace(tagFilter, selectedGenre));
		} else if (listMode == 104) {
			if (selectedArtist == null) {
				setTitle(tunedBy.replace(tagFilter, res.getString(R.string.popularity)));
			} else {
				setTitle(tunedBy.replace(tagFilter, selectedArtist));
			}
		} else if (listMode == 107) {
			setTitleBySearchResult(tagFilter, tunedBy);
		} else if (listMode == 103) {
			setTitle(tunedBy.replace(tagFilter, selectedAlbum));
		} else if (listMode == 108) {
			setTitle(tunedBy.replace(tagFilter, res.getString(R.string.album)));
		}
	}

	private void setTitleBySearchResult(String tagFilter, String tunedBy) {
		// selectedArtist holds the same "artist" extra that setListMode copies into
		// serchResultArtist, so the artist case shows the searched artist.
		switch (searchResultListType) {
			case "artist":
				setTitle(tunedBy.replace(tagFilter, selectedArtist));
				break;
			case "album":
				setTitle(tunedBy.replace(tagFilter, serchResultAlbum));
				break;
			case "song":
				setTitle(tunedBy.replace(tagFilter, serchResultSomg));
				break;
			default:
				break;
		}
	}

	/**
	 * Must list every action handled in onActionReceive. The filter is registered in onResume and
	 * released in onPause.
	 */
	private void setIntentFilter() {
		intentFilter.addAction("RECEIVED_PRESETS_LIST");
		intentFilter.addAction("RECEIVED_GENRE_LIST");
		intentFilter.addAction("ACTION_TUNED_BY_ARTIST_LIST");
		intentFilter.addAction("ACTION_TUNED_BY_ALBUM_LIST");
		intentFilter.addAction("new_device_type");
		intentFilter.addAction("ACTION_BOTTOM_BAR_SHOW_END");
		intentFilter.addAction("ACTION_BOTTOM_BAR_HIDE");
	}

	private void setListMode(Intent receivedIntent) {

		// Only search-result screens carry a "search_result" type; other modes leave the search
		// fields null.
		if (listMode == 107) {
			searchResultListType = receivedIntent.getStringExtra("search_result");

			switch (searchResultListType) {
				case "artist":
					serchResultArtist = receivedIntent.getStringExtra("artist");
					break;
				case "album":
					serchResultAlbum = receivedIntent.getStringExtra("album");
					break;
				case "song":
					serchResultSomg = receivedIntent.getStringExtra("song");
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Passes the row's artist and guid with the current preset type. It also stores the full
	 * PresetConfig in CloudOptions before starting the detail screen.
	 */
	private void startActivityListPresets(int position) {
		List<PresetConfig> allItemsFromAdapter = mAdapterList.getAllItem();
		PresetConfig selectedItem = allItemsFromAdapter.get(position);

		Intent intent = new Intent(this, TunedByPresetDetailActivity.class);
		intent.putExtra("preset_type", tunedByMode);
		intent.putExtra("artist", selectedItem.getArtist());
		intent.putExtra("guid", selectedItem.getGuid());

		// set Preset to Options for accessing

		mCloudOptions.setPresetConfigDetail(selectedItem);

		startActivity(intent);
	}

	private void startActivityAlbumList(int position) {

		clearPresetsLists();
		String album = mAdapterList.getAllAlbums().get(position);
		Intent intent = new Intent(this, TunedByListActivity.class);
		intent.putExtra("preset_type", tunedByMode);
		intent.putExtra("album", album);
		intent.putExtra("list_mode", 103);
		// Same key as above, so this value replaces the earlier one and the new screen opens on
		// the currently selected tab.
		intent.putExtra("preset_type", tabs.getCurrentTabTag());
		startActivity(intent);
	}

	private void startActivityGenreList(int position) {
		clearPresetsLists();
		String genre = mAdapterList.getAllGenres().get(position);
		Intent intent = new Intent(this, TunedByListActivity.class);
		intent.putExtra("preset_type", tunedByMode);
		intent.putExtra("genre", genre);
		intent.putExtra("list_mode", 102);
		// Replaces the earlier "preset_type", so the genre's preset screen uses the selected tab.
		intent.putExtra("preset_type", tabs.getCurrentTabTag());
		startActivity(intent);
	}

	/**
	 * Opens the mode 104 preset list for the clicked row's artist.
	 */
	private void startActivitySearchList(int position) {
		List<PresetConfig> allItemsFromAdapter = mAdapterList.getAllItem();
		PresetConfig selectedItem = allItemsFromAdapter.get(position);
		Intent intent = new Intent(this, TunedByListActivity.class);
		intent.putExtra("preset_type", tunedByMode);
		intent.putExtra("artist", selectedItem.getArtist());
		intent.putExtra("list_mode", 104); // set list mode
		// Replaces the earlier "preset_type" with the selected tab's tag.
		intent.putExtra("preset_type", tabs.getCurrentTabTag());
		startActivity(intent);
	}

	private void startActivityByArtist(int position) {
		List<Artist> artists = mAdapterList.getAllArtists();
		Artist artist = artists.get(position);
		clearPresetsLists();

		Intent intent = new Intent(this, TunedByListActivity.class);
		intent.putExtra("preset_type", tunedByMode);
		intent.putExtra("artist", artist.getName());
		intent.putExtra("list_mode", 104);
		// Replaces the earlier "preset_type" with the selected tab's tag.
		intent.putExtra("preset_type", tabs.getCurrentTabTag());
		startActivity(intent);
	}

	/**
	 * Pages the artist list of mode 100.
	 */
	private void onScrollListByArtistCode() {
		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();
			requestPairParams.put("preset_type", tunedByMode);
			requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_ARTISTS_LIST, requestPairParams);
		}
	}

	/**
	 * Next page of the presets of one album or one genre: filter is "album" or "genre".
	 */
	private void onScrollListByFilter(String filter, String value) {
		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();
			requestPairParams.put("preset_type", tunedByMode);
			requestPairParams.put(filter, value);
			requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
		}
	}

	/**
	 * For mode 104, requestPresetList adds the artist when one is selected and otherwise asks for
	 * the popularity list, in both cases with the next offset.
	 */
	private void onScrollListPresets() {
		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();
			requestPairParams.put("preset_type", tunedByMode);
			requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
			requestPresetList(requestPairParams);
		}
	}

	private void onScrollListAlbums() {
		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();
			requestPairParams.put("preset_type", tunedByMode);
			requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_ALBUM_LIST, requestPairParams);
		}
	}

	private void onScrollListGenres() {
		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();
			requestPairParams.put("preset_type", tunedByMode);
			requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_GENRE_LIST, requestPairParams);
		}
	}

	/**
	 * The parameters are stored in CloudOptions before handleRequest is called with only the event
	 * id.
	 */
	private void sendRequest(int event, HashMap<String, String> requestPairParams) {
		mCloudOptions.setTunedByRequestListParams(requestPairParams);
		mCloudManager.handleRequest(event);
	}

	/**
	 * The three branches differ only in the filter key and value. An unknown type still sets
	 * loading but sends nothing.
	 */
	private void onScrollListSearchResult() {

		if (!loading) {
			loading = true;
			HashMap<String, String> requestPairParams = new HashMap<>();

			switch (searchResultListType) {
				case "artist":
					// get preset list by artist search
					requestPairParams.put("preset_type", tunedByMode);
					requestPairParams.put("artist", serchResultArtist);
					requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
					break;
				case "album":
					// get preset list by album search
					requestPairParams.put("preset_type", tunedByMode);
					requestPairParams.put("album", serchResultAlbum);
					requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
					break;
				case "song":
					// get preset list by song search
					requestPairParams.put("preset_type", tunedByMode);
					requestPairParams.put("song", serchResultSomg);
					requestPairParams.put(OFFSET_REQUEST, Integer.toString(calculateOffset()));
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Adds a page of 15 to the current preset type's counter and returns the new value. The first
	 * scroll request uses 15 and the next 30, because the first page, offset 0, is the request
	 * sent without an offset.
	 */
	private int calculateOffset() {
		int loadRangeCount = 15;
		int offsetLoad;

		if (tunedByMode.equals(ARTIST)) {
			offsetLoadTunedByArtist += loadRangeCount;
			offsetLoad = offsetLoadTunedByArtist;
		} else {
			offsetLoadTunedByUser += loadRangeCount;
			offsetLoad = offsetLoadTunedByUser;
		}
		offset = offsetLoad;
		return offsetLoad;
	}

	/**
	 * Listener for list view. Fire when list is scrolled and listview have
	 * footer view.
	 * 
	 * @param firstVisibleItem
	 *            - first visible item in current page.
	 * @param visibleItemCount
	 *            - next visible item on a page.
	 * @param totalItemCount
	 *            - total items number
	 */
	private void onListScroll(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// check if we're at the end of a list
		if (firstVisibleItem + visibleItemCount == totalItemCount && // define reaching
				// the end of the
				// list

		totalItemCount != 0 && // check for data be loaded
				totalItemCount < totalItemsCount && // check for the last page
				offset < totalItemsCount) {

			// Without a network no page is requested: an alert is shown and the footer is removed.
			if (!NetworkUtil.isNetworkConnected(this)) {
				AlertDialogManager.showNoInternetAlert(this).show();
				tunedByList.removeFooterView(footerView);
				return;
			}
			// After a tab change the counter is 0, so the first end-of-list event only raises it
			// to 1. At its initial -1, or at 1, every event pages.
			if (skipFirstScrollCounter == 0) {
				skipFirstScrollCounter++;
				return; // skip first scrolling
			} else {
				scrollListView();
			}
		}

		// Once the list holds at least the server total, the footer goes. A total of 0, as before
		// any reply, leaves it in place.
		if (totalItemCount >= totalItemsCount && totalItemsCount > 0) {
			tunedByList.removeFooterView(footerView);

		}
	}

	/**
	 * Modes 105, 109 and unknown values have no paging.
	 */
	private void scrollListView() {
		switch (listMode) {
			case 100:
				onScrollListByArtistCode();
				break;
			case 102:
				onScrollListByFilter("genre", selectedGenre);
				break;
			case 103:
				onScrollListByFilter("album", selectedAlbum);
				break;
			case 104:
				onScrollListPresets();
				break;
			case 106:
				onScrollListGenres();
				break;
			case 107:
				onScrollListSearchResult();
				break;
			case 108:
				onScrollListAlbums();
				break;
			default:
				break;
		}
	}

	/**
	 * Send request to server and get data
	 */
	private void requestCloudData() {
		// Offline, the alert replaces the request and the footer is removed, so no spinner stays
		// up.
		if (NetworkUtil.isNetworkConnected(this)) {

			HashMap<String, String> requestPairParams = new HashMap<>();
			switch (listMode) {
				case 100:
					requestPairParams.put("preset_type", tunedByMode);
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_ARTISTS_LIST, requestPairParams);
					break;
				case 102:
					requestPairParams.put("preset_type", tunedByMode);
					requestPairParams.put("genre", selectedGenre);
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
					break;
				case 103:
					requestPairParams.put("preset_type", tunedByMode);
					requestPairParams.put("album", selectedAlbum);
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
					break;
				case 104:
					// requestPresetList sets "preset_type" itself, so nothing is added here first.
					requestPresetList(requestPairParams);
					break;
				case 106:
					requestPairParams.put("preset_type", tunedByMode);
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_GENRE_LIST, requestPairParams);
					break;
				case 107:
					sendSearchrequest();
					break;
				case 108:
					requestPairParams.put("preset_type", tunedByMode);
					sendRequest(CloudManager.EVENT_GET_TUNED_BY_ALBUM_LIST, requestPairParams);
					break;
				default:
					break;
			}

		} else {
			AlertDialogManager.showNoInternetAlert(this).show();
			tunedByList.removeFooterView(footerView);
		}
	}

	private void requestPresetList(HashMap<String, String> requestPairParams) {
		requestPairParams.put("preset_type", tunedByMode);
		// A null or empty artist, as for mode 104 opened without an artist extra, selects the
		// popularity list.
		if (!TextUtils.isEmpty(selectedArtist)) {
			requestPairParams.put("artist", selectedArtist);
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);
		} else {
			sendRequest(CloudManager.EVENT_GET_TUNED_BY_POPULARITY, requestPairParams);
		}
	}

	/**
	 * Builds mode 107's first request from the filter matching searchResultListType; an unknown
	 * type sends only the preset type.
	 */
	private void sendSearchrequest() {
		// get preset list by search result
		HashMap<String, String> requestPairParams = new HashMap<>();
		switch (searchResultListType) {
			case "artist":
				requestPairParams.put("artist", serchResultArtist);
				break;
			case "album":
				requestPairParams.put("album", serchResultAlbum);
				break;
			case "song":
				requestPairParams.put("song", serchResultSomg);
				break;
			default:
				break;
		}
		requestPairParams.put("preset_type", tunedByMode);
		sendRequest(CloudManager.EVENT_GET_TUNED_BY_PRESET_LIST, requestPairParams);

	}

	private void initTabHost() {
		// The tab is selected before the listener is attached, so onTabsChange does not run during
		// onCreate, when the adapter does not exist yet.
		tabs = getTabHost(this, getWindow().getDecorView().getRootView());

		// checkin tab is active
		tabs.setCurrentTabByTag(tunedByMode);

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabTag) {
				onTabsChange(tabTag);
			}
		});
		// Tabs are hidden on screens narrowed to one genre, album, search hit or artist. Artist,
		// genre and album lists and the popularity list keep them.
		if (listMode == 104) {
			if (selectedArtist != null) {
				tabs.setVisibility(View.GONE);
			}
		} else if (listMode == 102
				|| listMode == 103
				|| listMode == 107) {
			tabs.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches preset type: empties the adapter, scrolls to the top and mirrors the type on the
	 * search tabs (index 0 for ARTIST, 1 otherwise). It also arms one skipped scroll event, then
	 * shows cached data for the new type or requests it.
	 */
	private void onTabsChange(String tabTag) {
		tunedByMode = tabTag;
		mAdapterList.clearLists();
		mAdapterList.notifyDataSetChanged();
		// post defers the selection until after the list has processed the emptied adapter.
		tunedByList.post(new Runnable() {
			@Override
			public void run() {
				tunedByList.setSelection(0);
			}
		});

		tunedBySearchMode = tabTag;
		skipFirstScrollCounter = 0;

		if (tunedByMode.equals(ARTIST)) {
			searchTabs.setCurrentTab(0);

		} else {
			searchTabs.setCurrentTab(1);
		}
		// updateData returns false when CloudOptions holds no list for the new type yet. The
		// footer then returns and a fresh first page is requested.
		if (!updateData()) {
			tunedByList.addFooterView(footerView);
			requestCloudData();
		}
	}

	@Override
	protected void onResume() {
		// register Broadcast Receiver
		registerReceiver(receiver, intentFilter);
		// Broadcasts about the bottom bar are not received while paused, so the margin is
		// recomputed from the bar's current state.
		redrawUI();

		// The first resume follows onCreate, which already sent the request. Later resumes refill
		// the list from the CloudOptions caches.
		if (initLoad) {
			initLoad = false;
		} else {
			updateData();
		}

		// The device type may have changed while the screen was paused.
		if (mZikOptions.isConnected() && mZikOptions.getDeviceType().toInt() != currentZikVersion) {
			changeZikVersion();
		}

		mAnalytics.trackScreen("Tuned by");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// unregister
		unregisterReceiver(receiver);

		// send event with time being present
		mAnalytics.trackTime("Tuned by", "Presets", mTimeTracker.getDuration());

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// clearData runs before every branch, even when back only closes the search.
		clearData();
		if (holder.getVisibility() == View.VISIBLE) {
			// close search layout
			hideSearchField();
		} else {
			// Collapses the search field if it is open; otherwise back leaves the screen.
			if (searchField.getVisibility() == View.VISIBLE) {
				// compress search field
				hideSearchField();

			} else {
				super.onBackPressed();
			}

		}

	}

	/**
	 * Update data in list adapter from already loaded data
	 * 
	 * @return true if loaded data was added to the list, false if there is
	 *         no data yet
	 */
	private boolean updatePresetsList() {

		boolean loaded = false;
		PresetList presetsList;

		if (tunedByMode.equals(ARTIST)) {
			presetsList = mCloudOptions.getPresetListTunedByArtist();
		} else {
			presetsList = mCloudOptions.getPresetListTunedByUser();
		}

		// A cached list with a presets collection counts as loaded, even an empty one. The footer
		// is removed only when a request was pending.
		if ((presetsList != null) && (presetsList.getPresets() != null)) {

			totalItemsCount = presetsList.getCount();

			if (loading) {
				loading = false;
				tunedByList.removeFooterView(footerView);
			}
			mAdapterList.addItemsToList(presetsList.getPresets());
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Same steps as updatePresetsList, for the artist caches of mode 100.
	 */
	private boolean updatePresetsListByArtist() {
		boolean loaded = false;
		ArtistList artist;
		if (tunedByMode.equals(ARTIST)) {
			artist = mCloudOptions.getArtistsTunedByArtist();
		} else {
			artist = mCloudOptions.getArtistsTunedByUser();
		}
		if (artist != null && artist.getArtists() != null) {

			totalItemsCount = artist.getArtistsCount();
			mAdapterList.addArtistToList(artist);
			if (loading) {
				loading = false;
				tunedByList.removeFooterView(footerView);
			}
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Same steps for the genre caches of mode 106.
	 */
	private boolean updateGenreList() {
		boolean loaded = false;
		TunedByGenreList genreList;
		if (tunedByMode.equals(ARTIST)) {
			genreList = mCloudOptions.getGenreListTunedByArtist();
		} else {
			genreList = mCloudOptions.getGenreListTunedByUser();
		}

		if ((genreList != null) && (genreList.getGenres() != null)) {
			totalItemsCount = genreList.getGenresCount();
			DLog.e("updateGenreList", "totalItemsCount updateGenreList" + totalItemsCount);
			mAdapterList.addItemsToList(genreList);
			if (loading) {
				loading = false;
				tunedByList.removeFooterView(footerView);
			}
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Same steps for the album caches of mode 108.
	 */
	private boolean updateAlbumsList() {
		boolean loaded = false;
		TunedByAlbumList albumList;
		if (tunedByMode.equals(ARTIST)) {
			albumList = mCloudOptions.getAlbumListTunedByArtist();
		} else {
			albumList = mCloudOptions.getAlbumListTunedByUser();
		}
		if ((albumList != null) && (albumList.getAlbums() != null)) {
			totalItemsCount = albumList.getAlbumsCount();
			mAdapterList.addItemsToList(albumList);
			if (loading) {
				loading = false;
				tunedByList.removeFooterView(footerView);
			}
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Refills the adapter from cached CloudOptions data for listMode. Mode 105 and unknown modes
	 * return false, so onTabsChange falls back to a request.
	 */
	private boolean updateData() {
		boolean result = false;
		switch (listMode) {
			case 100:
				result = updatePresetsListByArtist();
				break;
			case 102:
			case 103:
			case 104:
			case 107:
			case 109:
				result = updatePresetsList();
				break;
			case 106:
				result = updateGenreList();
				break;
			case 108:
				result = updateAlbumsList();
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Init tabhost when user first enter to fragment List TunedBy
	 */
	private void initSearchTabHost(View searchLayout) {
		// The search tabs live in the search layout and start on the "preset_type" extra, or on
		// ARTIST when it is missing or empty.
		searchTabs = getTabHost(this, searchLayout);
		// checkin tab is active
		String mode = getIntent().getStringExtra("preset_type");
		if (mode != null && !mode.isEmpty()) {
			searchTabs.setCurrentTabByTag(mode);
		} else {
			searchTabs.setCurrentTabByTag(ARTIST);
		}
	}


	private void redrawUI() {
		if (isBottomBarVisible()) {
			redrawUIShowBar();
		} else {
			redrawUIHideBar();
		}
	}

	/**
	 * A bottom margin equal to the bar's height keeps the container from lying under the bar.
	 */
	private void redrawUIShowBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.container).getLayoutParams();

		params.bottomMargin = getButtomBarHeight();
		findViewById(R.id.container).setLayoutParams(params);
	}

	private void redrawUIHideBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.container).getLayoutParams();
		params.bottomMargin = 0;
		findViewById(R.id.container).setLayoutParams(params);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_tuned_by_list;
	}

	/**
	 * Unlike the update methods, every onReceive handler clears loading and removes the footer
	 * even when the cached list is null. A reply without data therefore ends the wait and unlocks
	 * paging.
	 */
	private void onReceiveGenreList() {

		TunedByGenreList genreList;
		if (tunedByMode.equals(ARTIST)) {
			genreList = mCloudOptions.getGenreListTunedByArtist();
		} else {
			genreList = mCloudOptions.getGenreListTunedByUser();
		}

		if ((genreList != null) && (genreList.getGenres() != null)) {
			totalItemsCount = genreList.getGenresCount();
			mAdapterList.addItemsToList(genreList);
		}
		loading = false;
		tunedByList.removeFooterView(footerView);
	}

	private void onReceiveArtistList() {

		ArtistList artist;
		if (tunedByMode.equals(ARTIST)) {
			artist = mCloudOptions.getArtistsTunedByArtist();
		} else {
			artist = mCloudOptions.getArtistsTunedByUser();
		}
		if (artist != null && artist.getArtists() != null) {
			totalItemsCount = artist.getArtistsCount();
			mAdapterList.addArtistToList(artist);
		}

		loading = false;
		tunedByList.removeFooterView(footerView);
	}

	/**
	 * totalItemsCount is refreshed on each reply, so onListScroll always compares with the latest
	 * server total.
	 */
	private void onReceivePresetsList() {

		PresetList presetList;
		if (tunedByMode.equals(ARTIST)) {
			presetList = mCloudOptions.getPresetListTunedByArtist();
		} else {
			presetList = mCloudOptions.getPresetListTunedByUser();
		}
		if ((presetList != null) && (presetList.getPresets() != null)) {
			List<PresetConfig> presetsList = presetList.getPresets();
			DLog.w("com.renrinix.tablet.zik2.activities_TunedByListActivity.java",
					"onReceive addItemsToList");
			/**
			 * Received total count for known how many item need to download next
			 * time.
			 */
			totalItemsCount = presetList.getCount();
			mAdapterList.addItemsToList(presetsList);

		}
		loading = false;
		tunedByList.removeFooterView(footerView);
	}

	private void onReceiveAlbumList() {

		TunedByAlbumList albumList;
		if (tunedByMode.equals(ARTIST)) {
			albumList = mCloudOptions.getAlbumListTunedByArtist();
		} else {
			albumList = mCloudOptions.getAlbumListTunedByUser();
		}
		if ((albumList != null) && (albumList.getAlbums() != null)) {
			totalItemsCount = albumList.getAlbumsCount();
			mAdapterList.addItemsToList(albumList);
		}
		loading = false;
		tunedByList.removeFooterView(footerView);
	}

	@Override
	void hideListSearch(boolean isFully) {
		// A full hide removes the overlay. Otherwise the holder stays visible as a translucent
		// backdrop with the tabs and results hidden.
		if (isFully) {
			holder.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);
		} else {
			searchTabs.setVisibility(View.GONE);
			holder.setBackgroundColor(ContextCompat.getColor(this, R.color.black_with_alpha));
			searchList.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reload current activity
	 */
	private void changeZikVersion() {
		// Restarts with the original intent, so extras such as list_mode and preset_type carry
		// over to the new instance.
		clearData();
		Intent intentActivity = getIntent();
		finish();
		startActivity(intentActivity);
	}

	@Override
	void showListSearch(String tunedByMode) {

		// The tunedByMode parameter shadows the field. The results shown are the cached search
		// list for that type, stored in the inherited result field.
		holder.setVisibility(View.VISIBLE);
		rootView.setVisibility(View.INVISIBLE);
		mSearchLoadingLayout.setVisibility(View.GONE); // hide loading progress bar
		searchList.setVisibility(View.VISIBLE);

		final ExpandSearchAdapter adapter; // get search data
		// get result depent of category
		if (tunedByMode.equals(ARTIST)) {
			result = mCloudOptions.getSearchListTunedByArtist();
		} else {
			result = mCloudOptions.getSearchListTunedByUser();
		}

		adapter = new ExpandSearchAdapter(context, result);
		searchList.setAdapter(adapter);
		// Attached before the tab is selected below. Each tab change records the chosen type and
		// sends a new search for it.
		searchTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabTag) {
				tunedBySearchMode = tabTag;
				DLog.e("TunedByListActivity", tunedBySearchMode + " tunedBySearchMode");
				sendSearchRequest(null, false);
			}
		});

		// command it to init tab host
		if (tunedByMode.equals(ARTIST)) {
			searchTabs.setCurrentTab(0);

		} else {
			searchTabs.setCurrentTab(1);
		}

		// show expanded list
		searchList.expandGroup(0);
		searchList.expandGroup(1);
		searchList.expandGroup(2);

		// add search listener

		searchList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
					int childPosition, long id) {

				onSearchListChildClick(adapter, groupPosition, childPosition);
				return false;
			}
		});

		searchList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition,
					long id) {

				// Group states 0 and 1 switch between the group's short and full result lists
				// through the adapter. Returning true keeps ExpandableListView from collapsing or
				// expanding the group itself.
				if (adapter.getStates().get(groupPosition).intValue() == 0) {
					adapter.constrictSearchData(result, groupPosition);
				} else if (adapter.getStates().get(groupPosition).intValue() == 1) {
					adapter.expandSearchData(result, groupPosition);
				}

				return true;
			}
		});

	}

	/**
	 * Groups 0, 1 and 2 open a mode 107 screen for an artist, album or song hit, using the search
	 * tab's type. Other groups do nothing.
	 */
	private void onSearchListChildClick(ExpandSearchAdapter adapter, int groupPosition,
			int childPosition) {
		clearData();
		if (groupPosition == 0) {
			Intent intent = new Intent(this, TunedByListActivity.class);
			intent.putExtra("list_mode", 107);
			intent.putExtra("preset_type", tunedBySearchMode);
			intent.putExtra("search_result", "artist");
			intent.putExtra("artist", adapter.getChildTextValue(childPosition,
					groupPosition));
			startActivity(intent);
		} else if (groupPosition == 1) {
			Intent intent = new Intent(this, TunedByListActivity.class);
			intent.putExtra("list_mode", 107);
			intent.putExtra("preset_type", tunedBySearchMode);
			intent.putExtra("search_result", "album");
			intent.putExtra("album", adapter.getChildTextValue(childPosition,
					groupPosition));
			startActivity(intent);
		} else if (groupPosition == 2) {
			Intent intent = new Intent(this, TunedByListActivity.class);
			intent.putExtra("list_mode", 107);
			intent.putExtra("preset_type", tunedBySearchMode);
			intent.putExtra("search_result", "song");
			intent.putExtra("song", adapter.getChildTextValue(childPosition,
					groupPosition));
			startActivity(intent);
		}

	}

	@Override
	void showLoadingLayout() {
		holder.setVisibility(View.VISIBLE);
		rootView.setVisibility(View.INVISIBLE);
		mSearchLoadingLayout.setVisibility(View.VISIBLE); // show loanding progress bar
		searchList.setVisibility(View.GONE);
	}

	@Override
	void showActionBarControlls() {
		// The back button takes the place of the menu button.
		backButton.setVisibility(View.VISIBLE);
		buttonMenu.setVisibility(View.INVISIBLE);
	}
}
