/*
 * Holds the app's cloud session state in one lazily created, process-wide instance: the user and
 * demo tokens, flags and a preset action counter mirrored into the default shared preferences, the
 * profile and product history stored there as Gson JSON, and many in-memory results and request
 * parameters that other code sets and later reads back. The constructor loads the persisted values
 * once through init, so getters read memory while setters of persisted values write preferences as
 * well. Logging out copies unsynced, edited and pending-delete presets into the offline table
 * under the current token, wipes the database, drops the token and broadcasts a refresh. Featured
 * presets are compared with the stored featured table, rewritten when they differ, and grouped for
 * display as one leading item followed by pairs.
 */
package com.rennobex.parrotaudiosuite.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rennobex.parrotaudiosuite.database.ADataBase;
import com.rennobex.parrotaudiosuite.database.TableFeaturedPresetAdapter;
import com.rennobex.parrotaudiosuite.database.TableOfflinePresetAdapter;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.ArtistList;
import com.rennobex.parrotaudiosuite.entity.CheckUserName;
import com.rennobex.parrotaudiosuite.entity.Credentials;
import com.rennobex.parrotaudiosuite.entity.LastConnected;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.LikeStatus;
import com.rennobex.parrotaudiosuite.entity.LikesRating;
import com.rennobex.parrotaudiosuite.entity.NoisePoints;
import com.rennobex.parrotaudiosuite.entity.PairPresetConfig;
import com.rennobex.parrotaudiosuite.entity.ParrotHotlineRequest;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetList;
import com.rennobex.parrotaudiosuite.entity.PresetResponse;
import com.rennobex.parrotaudiosuite.entity.PresetVersions;
import com.rennobex.parrotaudiosuite.entity.ProductHistory;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ProfilePresets;
import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy;
import com.rennobex.parrotaudiosuite.entity.SocialNewtworks;
import com.rennobex.parrotaudiosuite.entity.TTSUpdate;
import com.rennobex.parrotaudiosuite.entity.TunedByAlbumList;
import com.rennobex.parrotaudiosuite.entity.TunedByGenreList;
import com.rennobex.parrotaudiosuite.entity.UpdateProfile;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.entity.UserAvatar;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.google.gson.Gson;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* "cloud" wrapper class for hold variables foe internet connection to the cloud**/
public class CloudOptions {
    /**
     * Log tag, the simple class name of this class.
     */
    private static final String TAG = CloudOptions.class.getSimpleName();

    /**
     * Keys into the default shared preferences; the preset counter and "last_connected" are used
     * through literal strings further down instead.
     */
    public static final String SHARED_PREFF_PROFILE = "profile";
    public static final String SHARED_PREFF_HISTORY = "history";
    public static final String SHARED_PREFF_TOKEN = "token";
    public static final String SHARED_PREFF_TOKEN_DEMO = "token_demo";
    /**
     * The never-connected flag is stored under this key and read with a default of false.
     */
    public static final String SHARED_PREFF_IS_NEVER_CONNECTED = "connection";
    public static final String SHARED_PREFF_SKIP_LOGIN = "skip_login";

    private String deviceLanguage;

    /**
     * Rebuilt on every getCurrentCountryISO call; maps a country display name to its two-letter
     * ISO code.
     */
    Map<String, String> countries;

    private String country;

    private String checkName;

    String restorePasswordMail;

    /**
     * User session token, loaded in init, set by saveUserToken and set to null by clearUserToken;
     * it is also the value each offline preset row is inserted with on logout.
     */
    String token;

	/**
	 * Kept apart from the user token: clear() and clearUserToken leave it, and only setDemoToken
	 * and clearDemoToken change it.
	 */
	String demoToken;

	Credentials credentials;

    private DownloadPresetRequest downloadPresetRequest;

    private User newUser;

    /**
     * Read and written through getPresetConfig and setPresetConfig.
     */
    PresetConfig presetConfigProducer;

    private ProfileInfo profile;

    private LikesRating likesRating;

    private ProductHistory mProductHistory;

    private ParrotHotlineRequest mParrotHotlineRequest;

	private AcessToken acessToken;

	private User deletedUser = null;

	User repairMailRespounce;

	private	LastConnected lastConnected;

    private CheckUserName userNameStatus;

	private PresetVersions mPresetVersions;

    private Map<String, String> tunedByRequestListParams;

    private Map<String, String> tunedBySearchParams = null;

    /**
     * Starts as false on a fresh install because init reads it with that default until
     * setNeverConnected stores a value.
     */
    private boolean isNeverConnected;

	private boolean presetSaved;

    public boolean isPresetSaved() {
        return presetSaved;
    }

    public void setPresetSaved(boolean presetSaved) {
        this.presetSaved = presetSaved;
    }

    public LastConnected getLastConnected() {
		return lastConnected;
	}

	public void setLastConnected(LastConnected lastConnected) {
		this.lastConnected = lastConnected;
	}

	/**
	 * Drops the in-memory access token, then runs the full logout in clearUserToken; the demo
	 * token, profile and product history are left as they are.
	 */
	public void clear(){
		clearAcessToken();
		clearUserToken();
	}

	/**
	 * Loads every persisted value once, from the constructor; each missing preference falls back
	 * to its default, giving null tokens, false flags and a counter of 0.
	 */
	private void init() {
        DLog.e(TAG, "CloudOptions init");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		token = prefs.getString(SHARED_PREFF_TOKEN, null);
		demoToken = prefs.getString(SHARED_PREFF_TOKEN_DEMO, null);
        isNeverConnected = prefs.getBoolean(SHARED_PREFF_IS_NEVER_CONNECTED, false);
        skipLogin = prefs.getBoolean(SHARED_PREFF_SKIP_LOGIN, false);
        Gson gson = new Gson();
        String jsonProfile = prefs.getString(SHARED_PREFF_PROFILE, null);
        // A stored profile that fails to parse is logged and skipped, so profile stays null, its
        // value at construction.
        try {
            profile = gson.fromJson(jsonProfile, ProfileInfo.class);
        } catch (Exception e) {
        	DLog.e(TAG, TAG, e);
        }
        // Same key that setCloudPresetActionsCounter writes, so the counter survives restarts.
        cloudPresetActionsCounter = prefs.getLong("preset_cloud_counter", 0);
        ttsUpdate = new TTSUpdate();
        // pairedFeaturedList already exists here because Java runs field initializers before the
        // constructor body that calls init.
        tableFeaturedPresetAdapter = new TableFeaturedPresetAdapter(mContext);
        try {
        	// Seeds the paired list from the featured table and marks it for refresh, so the first
        	// setFeaturedList call with a non-empty list rewrites the table even if nothing
        	// changed; if the fetch throws, the flag is not set.
        	pairedFeaturedList.setFeaturedList(tableFeaturedPresetAdapter.fetchAllPaired());
        	pairedFeaturedList.setNeedRefresh(true);
        } catch (Exception e) {
        	DLog.e(TAG, TAG, e);
        }

        String jsonHistory = prefs.getString(SHARED_PREFF_HISTORY, null);
        // A missing key and a parse failure both yield a new, empty ProductHistory.
        if (jsonHistory == null) {
            mProductHistory = new ProductHistory();
        } else {
            try {
                mProductHistory = gson.fromJson(jsonHistory, ProductHistory.class);
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
                mProductHistory = new ProductHistory();
            }
        }
	}

    private volatile static CloudOptions instance;
    /**
     * The first Context passed is kept for the life of the instance; later calls return the same
     * object and ignore their argument.
     */
    public static synchronized CloudOptions getInstance(Context context) {
        if (instance == null) {
            instance = new CloudOptions(context);
        }
        return instance;
    }

    private Context mContext;

    SharedPreferences prefs;

    /**
     * Mirrors the "preset_cloud_counter" preference; change it only through
     * setCloudPresetActionsCounter so the two stay equal.
     */
    long cloudPresetActionsCounter;

    /**
     * mContext and prefs are set before init, because init and the setters read through them.
     */
    private CloudOptions(Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	DLog.v(TAG, "@@@ Created temp object of Cloud");
        init();
    }

	private User stayTuned;

    private TTSItem ttsItem;

    private TTSUpdate ttsUpdate;

    private TableFeaturedPresetAdapter tableFeaturedPresetAdapter;

    /**
     * Replaced by a new, empty instance whenever setFeaturedList receives a null or empty list.
     */
    PairedFeaturedList pairedFeaturedList = new PairedFeaturedList();

    private SearchListTunedBy searchListTunedByArtist;

	private SearchListTunedBy searchListTunedByUser;

    private ArtistList artistsTunedByArtist;

	private ArtistList artistsTunedByUser;

    private TunedByAlbumList albumListTunedByArtist;

	private TunedByAlbumList albumListTunedByUser;

    private TunedByGenreList genreListTunedByArtist;

	private TunedByGenreList genreListTunedByUser;

    private PresetList presetListTunedByArtist;

	private PresetList presetListTunedByUser;

    private NoisePoints noisePoints;

    private boolean skipLogin;

	String searchByUsername;

	private UserAvatar userAvatart;

	ProfilePresets profilePresetsByUsername;

    public TTSUpdate getTtsUpdate() {
        return ttsUpdate;
    }

    public void setSelectedTTS(TTSItem ttsItem){
        this.ttsItem = ttsItem;
    }

    public TTSItem getSelectedTTS() {
        return ttsItem;
    }


    /**
     * Maps each ISO country's display name, in the device's default locale, to its two-letter code
     * and looks up fullCountry. An exact match is required, so "France" gives "FR" under an
     * English locale but the same string may find nothing under another locale, and the result is
     * then null. If two codes share a display name, the later one wins.
     */
    public String getCurrentCountryISO(String fullCountry){

        countries = new HashMap<>();
        String[] isoCountryCodes = Locale.getISOCountries();

        for (String countryCode : isoCountryCodes) {
            Locale locale = new Locale("", countryCode);
            countries.put(locale.getDisplayCountry(), countryCode);
        }

        return countries.get(fullCountry);

    }

    public String getRestorePasswordMail() {
        return restorePasswordMail;
    }

    public void setRestorePasswordMail(String restorePasswordMail) {
        this.restorePasswordMail = restorePasswordMail;
    }

	/**
	 * Copies the presets fetchCloudUnsync reports into the offline table under the current token.
	 * Each insert has its own try, so one failing preset is logged and the rest are still copied.
	 */
	private void saveUnsyncPresets() {
		TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
		TableOfflinePresetAdapter tableOfflinePresetAdapter = new TableOfflinePresetAdapter(mContext);

		List<PresetConfig> list = tablePresetAdapter.fetchCloudUnsync();
		if(!list.isEmpty()){
			for (PresetConfig presetConfig : list) {
				try {
					tableOfflinePresetAdapter.insert(presetConfig, token);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}

			}
		}
	}

	/**
	 * Same copy, for the presets fetchAllEdited reports.
	 */
	private void saveUnsyncEditedPresets() {
		TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
		TableOfflinePresetAdapter tableOfflinePresetAdapter = new TableOfflinePresetAdapter(mContext);

		List<PresetConfig> list = tablePresetAdapter.fetchAllEdited();
		if(!list.isEmpty()){
			for (PresetConfig presetConfig : list) {
				try {
					tableOfflinePresetAdapter.insert(presetConfig, token);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}

			}
		}
	}

	/**
	 * Same copy, for the presets fetchCloudforDelete reports, so pending cloud deletions are
	 * carried over too.
	 */
	private void saveUnsyncDeletedPresets() {
		TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
		TableOfflinePresetAdapter tableOfflinePresetAdapter = new TableOfflinePresetAdapter(mContext);

		List<PresetConfig> list = tablePresetAdapter.fetchCloudforDelete();
		if(!list.isEmpty()){
			for (PresetConfig presetConfig : list) {
				try {
					tableOfflinePresetAdapter.insert(presetConfig, token);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}

			}
		}
	}

    /**
     * Logout: copies pending preset work to the offline table, resets the database, forgets the
     * stored token and last connection, zeroes the counter and asks listeners to refresh their
     * presets.
     */
    public void clearUserToken(){
    	//recover after logout
    	saveUnsyncPresets();
    	saveUnsyncEditedPresets();
    	saveUnsyncDeletedPresets();

    	//reset as after fresh install
		ADataBase aDataBase = new ADataBase(mContext);
		aDataBase.clearAll();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Removing this key is what makes isUserLogined return false afterwards.
		prefs.edit().remove(SHARED_PREFF_TOKEN).apply();
		prefs.edit().remove("last_connected").apply();
		token = null;
		
		// Goes through the setter, so the zero is persisted as well as held in memory.
		setCloudPresetActionsCounter(0);
		mContext.sendBroadcast(new Intent("action_update_my_presets"));
    }

    /**
     * Resets the database and the counter like a logout does, but keeps the token and the
     * logged-in state.
     */
    public void clearDataBase(){
        ADataBase aDataBase = new ADataBase(mContext);
        aDataBase.clearAll();

        setCloudPresetActionsCounter(0);
        mContext.sendBroadcast(new Intent("action_update_my_presets"));
    }

	/**
	 * A null token changes nothing and sends no broadcast. Otherwise the token is persisted before
	 * the field is set, the database is cleared, and two broadcasts follow: one to refresh presets
	 * and one to request user data.
	 */
	public void saveUserToken(final String token) {
	    DLog.i("com.rennobex.parrotaudiosuite.service_CloudOptions.java", "saveUserToken");
		if(token != null){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString(SHARED_PREFF_TOKEN, token).apply();
            this.token = token;
			//reset as after fresh install
			ADataBase aDataBase = new ADataBase(mContext);
			aDataBase.clearAll();

            mContext.sendBroadcast(new Intent("action_update_my_presets"));
            mContext.sendBroadcast(new Intent("action_request_user_data"));
		}
	}

    public String getUserToken() {
        return token;
    }

    public boolean isSkipLogin() {
        return skipLogin;
    }

    /**
     * Persisted so that init restores it on the next start.
     */
    public void setSkipLogin(boolean skipLogin) {
        this.skipLogin = skipLogin;
        prefs.edit().putBoolean(SHARED_PREFF_SKIP_LOGIN, skipLogin).apply();
    }

    public User getRepairMailRespounce() {
        return repairMailRespounce;
    }

    public void setRepairMailRespounce(User repairMailRespounce) {
        this.repairMailRespounce = repairMailRespounce;
    }

	public PresetConfig getPresetConfigDetail() {
		return presetConfigDetail;
	}

	public void setPresetConfigDetail(final PresetConfig presetConfig) {
		this.presetConfigDetail = presetConfig;
	}

	public SearchListTunedBy getSearchListTunedByArtist() {
		return searchListTunedByArtist;
	}

	public void setSearchListTunedByArtist(SearchListTunedBy searchListTunedBy) {
		this.searchListTunedByArtist = searchListTunedBy;
	}

	public SearchListTunedBy getSearchListTunedByUser() {
		return searchListTunedByUser;
	}

	public void setSearchListTunedByUser(SearchListTunedBy searchListTunedBy) {
		this.searchListTunedByUser = searchListTunedBy;
	}

	public User getStayTuned() {
		return stayTuned;
	}

	public void setStayTuned(User stayTuned) {
		this.stayTuned = stayTuned;
	}

    /**
     * Returns the live instance; setFeaturedList may replace it, and a reference taken earlier
     * will not see the new one.
     */
    public PairedFeaturedList getPairedFeaturedList() {
		return pairedFeaturedList;
	}

	/**
	 * A null list, null presets or an empty list reset the paired list and return without touching
	 * the featured table. Otherwise the stored table decides whether to refresh, and on refresh
	 * the pairs are rebuilt and the table is rewritten with newlist.
	 */
	public void setFeaturedList(final PresetList featuredList) {
    	if(featuredList == null || featuredList.getPresets() == null || featuredList.getPresets().isEmpty()){
			pairedFeaturedList = new PairedFeaturedList();
			return;
		}
        List<PresetConfig> newlist = featuredList.getPresets();

        try {
        	// Rows from the last accepted list; an empty or null result forces a refresh.
        	List<PresetConfig> list = tableFeaturedPresetAdapter.fetchAll();

			if (list != null && !list.isEmpty()) {
				fillFeaturedPresetList(newlist, list);
			} else {
				pairedFeaturedList.setNeedRefresh(true);
			}

			// This class only ever sets needRefresh to true, so once init or a change has set it,
			// every later non-empty call rebuilds the pairs and rewrites the table.
			if (pairedFeaturedList.isNeedRefresh()) {
				pairedFeaturedList.setFeaturedList(convertToPairedPresets(newlist));
				// Rows are written back in list order, and fillFeaturedPresetList later compares
				// by position against what fetchAll returns.
				tableFeaturedPresetAdapter.deleteAll();
				for (int i = 0; i < newlist.size(); i++) {
					tableFeaturedPresetAdapter.insert(newlist.get(i));
				}
			}
		} catch (Exception e) {
			// A failure in the fetch, the delete or an insert is logged and the remaining steps
			// are skipped, so a failure after deleteAll can leave only part of newlist in the
			// table.
			DLog.e(TAG, TAG, e);
		}

	}

	/**
	 * Compares presets by index, not by guid: position j of newlist against position j of the
	 * stored list. If the guid, cover image, featured image or artist differ, a refresh is
	 * requested and the new preset is set to flip, keeping the old display name, cover and
	 * featured URLs as its previous values. With stored [A, B] and new [B, A], both positions are
	 * flagged.
	 */
	private void fillFeaturedPresetList(List<PresetConfig> newlist, List<PresetConfig> list) {
		for (int j = 0; j < newlist.size(); j++) {
			PresetConfig presetConfig = newlist.get(j);
			PresetConfig presetConfigOld = null;
			try {
				// When newlist is longer, list.get throws and the exception is logged;
				// presetConfigOld stays null, so that position is not compared. With 3 stored and
				// 5 new, positions 3 and 4 are skipped.
				presetConfigOld = list.get(j);
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
			if (presetConfigOld != null) {
				// equals is called on the new preset's values, so a null guid, cover, featured
				// image or artist on it throws out to the catch in setFeaturedList.
				if (!presetConfig.getGuid().equals(presetConfigOld.getGuid())
						|| !presetConfig.getCoverImage().equals(presetConfigOld.getCoverImage())
						|| !presetConfig.getFeaturedImage().equals(presetConfigOld.getFeaturedImage())
						|| !presetConfig.getArtist().equals(presetConfigOld.getArtist())) {

					pairedFeaturedList.setNeedRefresh(true);
					presetConfig.setFlip(true);
					presetConfig.setPreviousDisplayName(presetConfigOld.getDisplayName());
					presetConfig.setPreviousCoverUrl(presetConfigOld.getCoverImage());
					presetConfig.setPreviousFeaturedUrl(presetConfigOld.getFeaturedImage());
				}
			}
		}
	}

	/**
	 * Never returns null: a null or empty input gives a new, empty list.
	 */
	public static List<PairPresetConfig> convertToPairedPresets(final List<PresetConfig> list) {
		List<PairPresetConfig> listOfPairs = new ArrayList<>();
		if (list == null || list.isEmpty()) {
			return listOfPairs;
		}

		listOfPairs = getPairedPreset(list);

		return listOfPairs;
	}

	// the first preset stands alone, the following ones are grouped in pairs
	private static List<PairPresetConfig> getPairedPreset(final List<PresetConfig> list) {
		List<PairPresetConfig> listOfPairs = new ArrayList<>();
		// i goes 0, 1, 3, 5, and so on, because the step becomes 2 after index 0. Six presets give
		// [0], [1,2], [3,4], [5], which is four entries with the last one holding a single preset;
		// one preset gives one entry.
		for (int i = 0; i < list.size(); i = (i == 0) ? i + 1 : i + 2) {
			if(i == 0){
				PairPresetConfig pairPresetConfig = new PairPresetConfig();
				PresetConfig presetConfig = list.get(i);
				pairPresetConfig.setPresetConfig1(presetConfig);
				listOfPairs.add(pairPresetConfig);
			} else {
				PairPresetConfig pairPresetConfig = new PairPresetConfig();
				PresetConfig presetConfig = list.get(i);
				pairPresetConfig.setPresetConfig1(presetConfig);
				// An odd preset left at the end keeps its second slot unset.
				if ((i + 1) < list.size()) {
					PresetConfig presetConfig2 = list.get(i + 1);
					pairPresetConfig.setPresetConfig2(presetConfig2);
				}
				listOfPairs.add(pairPresetConfig);
			}
		}
		return listOfPairs;
	}

	public UserAvatar getUserAvatart() {
		return userAvatart;
	}

	public void setUserAvatart(UserAvatar userAvatart) {
		this.userAvatart = userAvatart;
	}

	public void setDeletedUser(final User user) {
		deletedUser = user;
	}

	public User getDeletedUser() {
		return deletedUser;
	}

	public UpdateProfile getUpdateProfile() {
		return updateProfile;
	}

	public void setUpdateProfile(UpdateProfile updateProfile) {
		this.updateProfile = updateProfile;
	}

	private UpdateProfile updateProfile;

	public ProfileInfo getProfile() {
		return profile;
	}
	/**
	 * Stores the profile and stamps it with the url_production string resource. A null argument is
	 * stored first and then throws on setUrl.
	 */
	public void setProfile(ProfileInfo profile) {
		this.profile = profile;
		String url;
        if(!AppConfig.isDebug()){
        	url = mContext.getString(R.string.url_production);
        } else {
        	url = mContext.getString(R.string.url_production);
        }
		this.profile.setUrl(url);
	}

    /**
     * Writes the current profile as JSON under the "profile" key, which init reads back on the
     * next start; only a NullPointerException is caught.
     */
    public void saveProfile(){
        Gson gson = new Gson();
        String json;
		try {
			json = gson.toJson(this.profile);
			prefs.edit().putString(SHARED_PREFF_PROFILE, json).apply();
		} catch (NullPointerException e) {
			DLog.e(TAG, TAG, e);
		}
    }

	public ArtistList getArtistsTunedByArtist() {
		return artistsTunedByArtist;
	}

	public void setArtistsTunedByArtist(ArtistList artistsTunedByArtist) {
		this.artistsTunedByArtist = artistsTunedByArtist;
	}

	public ArtistList getArtistsTunedByUser() {
		return artistsTunedByUser;
	}

	public void setArtistsTunedByUser(ArtistList artistsTunedByUser) {
		this.artistsTunedByUser = artistsTunedByUser;
	}

	private SocialNewtworks social;

	public SocialNewtworks getSocial() {
		return social;
	}

    /**
     * Only the in-memory value is dropped; social networks are never persisted here.
     */
    public void clearSocial() {
        social = null;
    }

	public void setSocial(SocialNewtworks social) {
		this.social = social;
	}

	public TunedByAlbumList getAlbumListTunedByArtist() {
		return albumListTunedByArtist;
	}

	public void setAlbumListTunedByArtist(final TunedByAlbumList albumListTunedByArtist) {
		this.albumListTunedByArtist = albumListTunedByArtist;
	}

	public TunedByAlbumList getAlbumListTunedByUser() {
		return albumListTunedByUser;
	}

	public void setAlbumListTunedByUser(final TunedByAlbumList albumListTunedByUser) {
		this.albumListTunedByUser = albumListTunedByUser;
	}

	public TunedByGenreList getGenreListTunedByArtist() {
		return genreListTunedByArtist;
	}

	public void setGenreListTunedByArtist(final TunedByGenreList listTunedByArtist) {
		this.genreListTunedByArtist= listTunedByArtist;
	}

	public TunedByGenreList getGenreListTunedByUser() {
		return genreListTunedByUser;
	}

	public void setGenreListTunedByUser(final TunedByGenreList listTunedByUser) {
		this.genreListTunedByUser= listTunedByUser;
	}

	public PresetList getPresetListTunedByArtist() {
		return presetListTunedByArtist;
	}

	public void setPresetListTunedByArtist(PresetList presetListTunedByArtist) {
		this.presetListTunedByArtist = presetListTunedByArtist;
	}

	public PresetList getPresetListTunedByUser() {
		return presetListTunedByUser;
	}

	public void setPresetListTunedByUser(PresetList presetListTunedByUser) {
		this.presetListTunedByUser = presetListTunedByUser;
	}

	public User getNewUser() {
		return newUser;
	}

	public void setNewUser(final User newUser) {
		this.newUser = newUser;
	}

	public NoisePoints getNoisePoints() {
		return noisePoints;
	}

	public void setNoisePoints(final NoisePoints noisePoints) {
		this.noisePoints = noisePoints;
	}

	public AcessToken getAcessToken() {
		return acessToken;
	}

	public void setAcessToken(final AcessToken acessToken) {
		this.acessToken = acessToken;
	}

	public void clearAcessToken() {
		acessToken = null;
	}

	public String getDemoToken() {
		return demoToken;
	}

	/**
	 * Writes the preference before the field, so the value survives a restart through init.
	 */
	public void setDemoToken(String demoToken) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putString(SHARED_PREFF_TOKEN_DEMO, demoToken).apply();
		this.demoToken = demoToken;
	}

	/**
	 * Removes both the stored demo token and the in-memory copy; the user token is unaffected.
	 */
	public void clearDemoToken() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().remove(SHARED_PREFF_TOKEN_DEMO).apply();
		this.demoToken = null;
	}

	public LikesRating getLikesRating() {
		return likesRating;
	}

	public void setLikesRating(LikesRating likesRating) {
		this.likesRating = likesRating;
	}

	private PresetResponse presetResponse;

	PresetList presetList;

	/**
	 * Read and written through getPresetConfigDetail and setPresetConfigDetail.
	 */
	PresetConfig presetConfigDetail;

    private LikeStatus likeStatus;

    private LikeRequest likeRequest;

	public PresetResponse getPresetResponse() {
		return presetResponse;
	}

	public void setPresetResponse(PresetResponse presetResponse) {
		this.presetResponse = presetResponse;
	}

	public void setPresetList(PresetList presetList) {
		this.presetList = presetList;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public PresetConfig getPresetConfig() {
		return presetConfigProducer;
	}

	public void setPresetConfig(final PresetConfig presetConfig) {
		this.presetConfigProducer = presetConfig;
	}

	public Map<String, String> getTunedByRequestListParams() {
		return tunedByRequestListParams;
	}

	public void setTunedByRequestListParams(Map<String, String> tunedByPresetsListParams) {
		this.tunedByRequestListParams = tunedByPresetsListParams;
	}

	public Map<String, String> getTunedBySearchParams() {
		return tunedBySearchParams;
	}

	public void setTunedBySearchParams(Map<String, String> tunedBySearchParams) {
		this.tunedBySearchParams = tunedBySearchParams;
	}

	public DownloadPresetRequest getDownloadPresetRequest() {
		return downloadPresetRequest;
	}

	public void setDownloadPresetRequest(DownloadPresetRequest downloadPresetRequest) {
		this.downloadPresetRequest = downloadPresetRequest;
	}

	public long getCloudPresetActionsCounter() {
		return cloudPresetActionsCounter;
	}

	/**
	 * Writes the preference first, then the field, so the value is restored by init after a
	 * restart.
	 */
	public void setCloudPresetActionsCounter(long cloudPresetActionsCounter) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("preset_cloud_counter", cloudPresetActionsCounter);
		editor.apply();
		this.cloudPresetActionsCounter = cloudPresetActionsCounter;
	}

	public String getDeviceLanguage() {
		return deviceLanguage;
	}

	public void setDeviceLanguage(String deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Reads the stored token rather than the token field, so the result follows what saveUserToken
	 * and clearUserToken last wrote; apply updates the in-memory preferences at once, so the
	 * answer is current right after either call.
	 */
	public boolean isUserLogined(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String localToken = prefs.getString(SHARED_PREFF_TOKEN, null);
		return localToken != null;
	}

	/**
	 * After this, getProfile returns null until setProfile is called.
	 */
	public void clearProfile() {
		prefs.edit().remove(SHARED_PREFF_PROFILE).apply();
		profile = null;
	}

	public boolean isNeverConnected() {
		return isNeverConnected;
	}

	/**
	 * Persisted so that init restores it, instead of the default false.
	 */
	public void setNeverConnected(boolean isNeverConnected) {
		prefs.edit().putBoolean(SHARED_PREFF_IS_NEVER_CONNECTED, isNeverConnected).apply();
		this.isNeverConnected = isNeverConnected;
	}

	public String getCheckName() {
		return checkName;
	}

	public void setCheckName(String checkName) {
		this.checkName = checkName;
	}

	public CheckUserName getUserNameStatus() {
		return userNameStatus;
	}

	public void setUserNameStatus(CheckUserName userNameStatus) {
		this.userNameStatus = userNameStatus;
	}

	public PresetVersions getPresetVersions() {
		return mPresetVersions;
	}

	public void setPresetVersions(PresetVersions mPresetVersions) {
		this.mPresetVersions = mPresetVersions;
	}

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeStatus likeStatus) {
        this.likeStatus = likeStatus;
    }

    public LikeRequest getLikeRequest() {
        return likeRequest;
    }

    public void setLikeRequest(LikeRequest likeRequest) {
        this.likeRequest = likeRequest;
    }

    public ParrotHotlineRequest getParrotHotlineRequest() {
        return mParrotHotlineRequest;
    }

    public void setParrotHotlineRequest(ParrotHotlineRequest parrotHotlineRequest) {
        this.mParrotHotlineRequest = parrotHotlineRequest;
    }

    public ProductHistory getProductHistory() {
        return mProductHistory;
    }

    public void setProductHistory(ProductHistory mProductHistory) {
        this.mProductHistory = mProductHistory;
    }

    /**
     * Writes the history as JSON under the "history" key, which init reads back; only a
     * NullPointerException is caught.
     */
    public void saveProductHistory(){
        Gson gson = new Gson();
        String json;
        try {
            json = gson.toJson(this.mProductHistory);
            prefs.edit().putString(SHARED_PREFF_HISTORY, json).apply();
        } catch (NullPointerException e) {
            DLog.e(TAG, TAG, e);
        }
    }

	/**
	 * Resets to a new, empty history rather than null, so callers of getProductHistory still get
	 * an object after clearing.
	 */
	public void clearProductHistory() {
		prefs.edit().remove(SHARED_PREFF_HISTORY).apply();
		mProductHistory = new ProductHistory();
	}

	public String getSearchByUsername() {
		return searchByUsername;
	}

	public void setSearchByUsername(String searchByUsername) {
		this.searchByUsername = searchByUsername;
	}

	public ProfilePresets getProfilePresetsByUsername() {
		return profilePresetsByUsername;
	}

	public void setProfilePresetsByUsername(ProfilePresets presetsByUsername) {
		this.profilePresetsByUsername = presetsByUsername;
	}
}
