/*
 * Runs the app's calls to its web backend through a Retrofit interface and shares every request
 * and result through the CloudOptions singleton. Each public method reads its input from
 * CloudOptions and builds a full URL with CloudApi.createCloudUrl from mUrl, a path, an optional
 * id and an API version. It adds a Bearer header from the user token, the demo token or a token
 * stored with an offline row. It stores the response, or the error body parsed from a
 * RetrofitError, back into CloudOptions, and usually sends an action-only broadcast that tells
 * listeners to read it. Results come back as return values rather than callbacks, so each method
 * blocks its thread. Offline tables are replayed to the server, and a server sync counter decides
 * when the local preset table is rebuilt.
 */
package com.rennobex.parrotaudiosuite.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TableAvatarAdapter;
import com.rennobex.parrotaudiosuite.database.TableDeletedProfile;
import com.rennobex.parrotaudiosuite.database.TableLikesAdapter;
import com.rennobex.parrotaudiosuite.database.TableNoisePoints;
import com.rennobex.parrotaudiosuite.database.TableOfflinePresetAdapter;
import com.rennobex.parrotaudiosuite.database.TablePINumber;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.database.TableProfileAdapter;
import com.rennobex.parrotaudiosuite.entity.AmazonS3FormFields;
import com.rennobex.parrotaudiosuite.entity.AmazonS3Request;
import com.rennobex.parrotaudiosuite.entity.ArtistList;
import com.rennobex.parrotaudiosuite.entity.CheckUserName;
import com.rennobex.parrotaudiosuite.entity.Credentials;
import com.rennobex.parrotaudiosuite.entity.LastConnected;
import com.rennobex.parrotaudiosuite.entity.Like;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.LikeStatus;
import com.rennobex.parrotaudiosuite.entity.LikesRating;
import com.rennobex.parrotaudiosuite.entity.NoisePoints;
import com.rennobex.parrotaudiosuite.entity.NoisePointsResponse;
import com.rennobex.parrotaudiosuite.entity.OfflinePresetConfig;
import com.rennobex.parrotaudiosuite.entity.ParrotHotlineRequest;
import com.rennobex.parrotaudiosuite.entity.PiNumber;
import com.rennobex.parrotaudiosuite.entity.PresetCloudCounter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetList;
import com.rennobex.parrotaudiosuite.entity.PresetResponse;
import com.rennobex.parrotaudiosuite.entity.PresetVersions;
import com.rennobex.parrotaudiosuite.entity.ProductHistory;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ProfileOffline;
import com.rennobex.parrotaudiosuite.entity.ProfilePresets;
import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy;
import com.rennobex.parrotaudiosuite.entity.SocialNewtworks;
import com.rennobex.parrotaudiosuite.entity.TTSUpdate;
import com.rennobex.parrotaudiosuite.entity.TunedByAlbumList;
import com.rennobex.parrotaudiosuite.entity.TunedByGenreList;
import com.rennobex.parrotaudiosuite.entity.TunedByPresetList;
import com.rennobex.parrotaudiosuite.entity.UpdateProfile;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.entity.UserAvatar;
import com.rennobex.parrotaudiosuite.entity.ZikFwUpdate;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.ZipUtil;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.rennobex.parrotaudiosuite.xmlparser.ZikXmlParser;
import com.google.gson.Gson;
import com.renrinix.zik2.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/** Call web server. */
public class CubaService {

	private final static String TAG = CubaService.class.getSimpleName();

	/**
	 * Prefix of every authorization header built here, including its trailing space. A null token
	 * is concatenated as text, not rejected.
	 */
	private final static String AUTH_HEADER = "Bearer ";
	/**
	 * When mApiVersion equals this value, both token requests use the "oauth/token" path; any
	 * other version uses "api/auth".
	 */
	private final static String API_VERSION_V1 = "v1";
	/**
	 * Pinned version for the genre, album, artist, contact and device-history calls, whatever
	 * mApiVersion holds.
	 */
	private final static String API_VERSION_V1_2 = "v1.2";
	/**
	 * MIME type given to every image part uploaded here: preset covers and avatars.
	 */
	private final static String IMAGE_JPG = "image/jpg";
	private Context mContext;
	/**
	 * Retrofit proxy obtained from mCubaConnection; every backend request except estimateLengthTTS
	 * goes through it.
	 */
	private CubaInterface service;
	/**
	 * The connection's own Gson, used to turn a PresetConfig into the JSON text part of multipart
	 * preset uploads.
	 */
	private Gson gson;

	/**
	 * Base URL passed into every createCloudUrl call, so changeServerConfig takes effect on the
	 * next request.
	 */
	private String mUrl;
	private String mClientId;
	private String mClientSecret;
	/**
	 * Read once in the constructor; it picks the auth path and is the default version segment for
	 * most URLs.
	 */
	private String mApiVersion;
	/**
	 * Shared store that holds each request before a call and its response after it; UI code reads
	 * it when the matching broadcast arrives.
	 */
	private CloudOptions mCloudOptions;
	/**
	 * Turned into the Basic authorization header used only by postPiNumber.
	 */
	private String mPiPass;
	/**
	 * Device state read and written here: device type, connection flag, firmware update offer and
	 * preset counter.
	 */
	ZikOptions zikOptions;

	/**
	 * Supplies the Retrofit service, the Gson instance and the raw OkHttpClient, so all three
	 * share one configuration.
	 */
	private CubaConnection mCubaConnection;
	/**
	 * Receives the rebuilt preset list and images after a cloud resync.
	 */
	WearConnection wearConnection;

	/**
	 * Fetches the three singletons first, then loads server settings from app resources, and last
	 * builds the connection that all calls depend on.
	 */
	protected CubaService(Context context) {
		mContext = context;
		mCloudOptions = CloudOptions.getInstance(mContext);
		zikOptions = ZikOptions.getInstance(mContext);
		wearConnection = WearConnection.getInstance(mContext);

		// Application-context resources keep the lookup independent of the passed context's
		// lifetime.
		Resources res = context.getApplicationContext().getResources();
		if (!AppConfig.isDebug()) {
			mUrl = res.getString(R.string.url_production);
			mClientId = res.getString(R.string.client_id);
			mClientSecret = res.getString(R.string.client_secret);

		} else {

			mUrl = res.getString(R.string.url_production);
			mClientId = res.getString(R.string.client_id);
			mClientSecret = res.getString(R.string.client_secret);

		}

		// Not re-read by changeServerConfig, so the API version stays fixed for this instance.
		mApiVersion = res.getString(R.string.api_version);
		mPiPass = res.getString(R.string.pi_pass);

		mCubaConnection = new CubaConnection(mContext);
		service = mCubaConnection.getService();
		gson = mCubaConnection.getGson();
	}

	/**
	 * Fetches a demo token on first use by calling postDemoAuth synchronously. That call only logs
	 * its failures, so the header is then built from whatever getDemoToken returns.
	 */
	private String getDemoAuthHeader() {
		if (mCloudOptions.getDemoToken() == null) {
			postDemoAuth();
		}
		return AUTH_HEADER + mCloudOptions.getDemoToken();
	}

	/**
	 * Uses the signed-in user's stored token as is; there is no refresh or null check here.
	 */
	private String getAuthHeader() {
		return AUTH_HEADER + mCloudOptions.getUserToken();
	}

	/**
	 * Builds a header from a token saved with an offline table row, so queued actions run as the
	 * account that made them.
	 */
	private static String getAuthHeader(String token) {
		return AUTH_HEADER + token;
	}

	/**
	 * Prefers the user token and falls back to the demo token. Unlike getDemoAuthHeader, it never
	 * requests a missing demo token.
	 */
	private String getUserOrDemoHeader() {
		return  AUTH_HEADER
				+ (mCloudOptions.getUserToken() != null ? mCloudOptions
						.getUserToken() : mCloudOptions.getDemoToken());
	}

	/**
	 * Re-reads base URL, client id and client secret from resources. The Retrofit service is not
	 * rebuilt, because each call passes mUrl anew.
	 */
	public void changeServerConfig() {
		Resources res = mContext.getApplicationContext().getResources();
		if (!AppConfig.isDebug()) {
			mUrl = res.getString(R.string.url_production);
			mClientId = res.getString(R.string.client_id);
			mClientSecret = res.getString(R.string.client_secret);
		} else {

			mUrl = res.getString(R.string.url_production);
			mClientId = res.getString(R.string.client_id);
			mClientSecret = res.getString(R.string.client_secret);

		}

	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * The broadcast carries no extras; receivers find the outcome in CloudOptions.
	 */
	private void sendBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Reports only network-kind failures whose cause is UnknownHostException, as "REQUEST_FAILED".
	 * HTTP errors, timeouts and refused connections produce no broadcast here, and any exception
	 * while inspecting the error is logged.
	 */
	public void notifyError(RetrofitError retrofitError) {
		try {
			if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
				Throwable throwable = retrofitError.getCause();
				if (throwable instanceof UnknownHostException) {
					sendBroadcast("REQUEST_FAILED");
				}
			}
		} catch (Exception e) {
			DLog.e(TAG, e.getMessage(), e);
		}
	}

	// USER

	public void postAuthAttepmpt(Credentials credentials) {
		// Password grant that sends client id, client secret, username and password. The token is
		// stored as an object and as the saved user token, but only if the thread was not
		// interrupted. A RetrofitError is thrown on to postAuth.
		AcessToken acessToken = service.postAuth(
				CloudApi.createCloudUrl(mUrl, ((mApiVersion
						.equals(API_VERSION_V1)) ? "oauth/token"
						: "api/auth"), null, mApiVersion),
				"password", mClientId, mClientSecret,
				credentials.getUsername(), credentials.getPassword());
		if ((acessToken != null) && (!Thread.currentThread().isInterrupted())) {
			mCloudOptions.setAcessToken(acessToken);
			mCloudOptions.saveUserToken(acessToken.getAccessToken());
		}
	}

	/**
	 * When authentication fails, the error body is parsed as an AcessToken. If its first error
	 * code is 80000, both tokens are cleared, a new demo token is fetched and the login is tried
	 * once more. For any other error, the parsed object is stored so the UI can read its errors.
	 * "ACTION_ZIK2_USER_AUTH" is sent in every case.
	 */
	public void postAuth() {
		Credentials credentials = mCloudOptions.getCredentials();
		try {
			postAuthAttepmpt(credentials);
		} catch (RetrofitError retrofitError) {
			try {
				AcessToken acessToken = (AcessToken) retrofitError
						.getBodyAs(AcessToken.class);
				// An empty error list throws inside this inner try and is only logged, like a
				// failure of the retry.
				if (acessToken.getErrors() != null
						&& acessToken.getErrors().get(0).getCubaErrorCode() == 80000) {
					mCloudOptions.clearDemoToken();
					mCloudOptions.clearUserToken();
					postDemoAuth();
					postAuthAttepmpt(credentials);
				} else {
					mCloudOptions.setAcessToken(acessToken);
					notifyError(retrofitError);
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		} finally {
			sendBroadcast("ACTION_ZIK2_USER_AUTH");
		}
	}

	/**
	 * Client-credentials grant: only the access token string is kept, as the demo token. Failures
	 * are logged without any broadcast, and the stored demo token stays as it was.
	 */
	public void postDemoAuth() {
		try {
			AcessToken acessToken = service.postDemoAuth(
					CloudApi.createCloudUrl(mUrl, ((mApiVersion
							.equals(API_VERSION_V1)) ? "oauth/token"
							: "api/auth"), null, mApiVersion),
					"client_credentials", mClientId, mClientSecret);
			if (acessToken != null) {
				mCloudOptions.setDemoToken(acessToken.getAccessToken());
			}

		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
		}
	}

	/**
	 * Stores the whole response even when its result is false, so listeners can show server
	 * errors. The user token is saved only on success.
	 */
	public void handlePost(User response) {
		if (response != null) {
			mCloudOptions.setNewUser(response);
			if (response.isResult()) {
				mCloudOptions
						.saveUserToken(response.getToken().getAccessToken());
			}
		}
	}

	/**
	 * The pending user request must already be in CloudOptions. It is modified before the try, so
	 * a missing one throws to the caller with no broadcast. Error handling follows postAuth: code
	 * 80000 clears both tokens, fetches a new demo token and retries once. The retried result is
	 * stored only if the thread was not interrupted.
	 */
	public void postNewUser() {
		User credentials = mCloudOptions.getNewUser();
		credentials.setZikConnected(ZikOptions.getInstance(mContext).isConnected());
		User user;
		try {
			user = service.postNewUser(
					CloudApi.createCloudUrl(mUrl, "api/user", null,
							mApiVersion), getDemoAuthHeader(), credentials);
			handlePost(user);
		} catch (RetrofitError retrofitError) {
			try {
				User respounce = (User) retrofitError.getBodyAs(User.class);
				if (respounce.getErrors() != null
						&& respounce.getErrors().get(0).getCubaErrorCode() == 80000) {
					mCloudOptions.clearDemoToken();
					mCloudOptions.clearUserToken();
					postDemoAuth();
					user = service.postNewUser(CloudApi.createCloudUrl(mUrl,
							"api/user", null, mApiVersion),
							getDemoAuthHeader(), credentials);
					if (!Thread.currentThread().isInterrupted()) {
						handlePost(user);
					}
				} else {
					mCloudOptions.setNewUser(respounce);
					notifyError(retrofitError);
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
				notifyError(retrofitError);
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
		// Reached after every handled outcome, so "ACTION_NEW_USER" fires for success and failure
		// alike.
		sendBroadcast("ACTION_NEW_USER");
	}

	/**
	 * Same retry-on-80000 flow as postNewUser, for the social e-mail request. A success response
	 * without a token throws inside the try and is logged by the outer catch, after setSocial has
	 * already run.
	 */
	public void postSocialEMail() {
		SocialNewtworks social = mCloudOptions.getSocial();
		social.setZikConnected(zikOptions.isConnected());
		SocialNewtworks respounce;
		try {
			respounce = service.postSocialEMail(
					CloudApi.createCloudUrl(mUrl, "social", null,
							mApiVersion), getDemoAuthHeader(), social);
			if (respounce != null && !Thread.currentThread().isInterrupted()) {
				mCloudOptions.setSocial(respounce);
				mCloudOptions.saveUserToken(respounce.getToken()
						.getAccessToken());
			}
		} catch (RetrofitError retrofitError) {
			try {
				respounce = (SocialNewtworks) retrofitError
						.getBodyAs(SocialNewtworks.class);
				if (respounce.getErrors() != null
						&& respounce.getErrors().get(0).getCubaErrorCode() == 80000) {
					mCloudOptions.clearDemoToken();
					mCloudOptions.clearUserToken();
					postDemoAuth();
					respounce = service.postSocialEMail(CloudApi
							.createCloudUrl(mUrl, "social", null,
									mApiVersion), getDemoAuthHeader(), social);
					if (respounce != null
							&& !Thread.currentThread().isInterrupted()) {
						mCloudOptions.setSocial(respounce);
						mCloudOptions.saveUserToken(respounce.getToken()
								.getAccessToken());
					}

				} else {
					mCloudOptions.setSocial(respounce);
					notifyError(retrofitError);
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
		sendBroadcast("ACTION_POST_SOCIAL_EMAIL");

	}

	/**
	 * The preset id comes from the stored download request; the device language is sent along with
	 * it. Success and error paths each end in a "download_preset" broadcast.
	 */
	public void getPresetDownload() {
		DownloadPresetRequest downloadPresetRequest = mCloudOptions
				.getDownloadPresetRequest();
		DownloadPresetRequest respounce;
		try {
			respounce = service.getPresetDownload(CloudApi.createCloudUrl(mUrl,
					"download", downloadPresetRequest.getGuid(),
					mApiVersion), getAuthHeader(), mCloudOptions.getDeviceLanguage());
			onPresetDownloadRequestSuccess(respounce);
		} catch (RetrofitError retrofitError) {
			onPresetDownloadRequestError(retrofitError);
		}
	}

	/**
	 * Only a response that carries a preset bumps the local preset action counter, which
	 * syncPresets later compares with the server's. A null response is still stored, which
	 * replaces the previous request object.
	 */
	private void onPresetDownloadRequestSuccess(
			DownloadPresetRequest respounce) {
		if (respounce != null && respounce.getPreset() != null) {
			mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
					.getCloudPresetActionsCounter() + 1);
		}
		mCloudOptions.setDownloadPresetRequest(respounce);
		sendBroadcast("download_preset");
	}

	/**
	 * A body is parsed only when an HTTP response exists. The broadcast is sent before
	 * notifyError, so listeners may receive both "download_preset" and "REQUEST_FAILED".
	 */
	private void onPresetDownloadRequestError(RetrofitError retrofitError) {
		if (retrofitError.getResponse() != null) {
			try {
				DownloadPresetRequest respounce = (DownloadPresetRequest) retrofitError
						.getBodyAs(DownloadPresetRequest.class);
				mCloudOptions.setDownloadPresetRequest(respounce);
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		}
		sendBroadcast("download_preset");
		notifyError(retrofitError);
	}

	/**
	 * Stores the server's answer, or the parsed error body, as the deleted user. The finally block
	 * sends "ACTION_DELETE_USER" even when something other than a RetrofitError is thrown.
	 */
	public void deleteUser() {
		try {
			User user = service.deleteUser(CloudApi.createCloudUrl(mUrl,
					"delete_account", null, mApiVersion),
					getAuthHeader());
			mCloudOptions.setDeletedUser(user);
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					User respounce = (User) retrofitError.getBodyAs(User.class);
					mCloudOptions.setDeletedUser(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			notifyError(retrofitError);
		} finally {
			sendBroadcast("ACTION_DELETE_USER");
		}

	}

	/**
	 * Sends the stored profile update with the user token and replaces it with the response or the
	 * parsed error body.
	 */
	public void postProfileInfo() {
		UpdateProfile updateProfile = mCloudOptions.getUpdateProfile();
		try {
			UpdateProfile response = service.postProfileInfo(
					CloudApi.createCloudUrl(mUrl, "api/user", null,
							mApiVersion), getAuthHeader(), updateProfile);
			mCloudOptions.setUpdateProfile(response);
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					UpdateProfile respounce = (UpdateProfile) retrofitError
							.getBodyAs(UpdateProfile.class);
					mCloudOptions.setUpdateProfile(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			notifyError(retrofitError);
		} finally {
			sendBroadcast("ACTION_POST_PROFILE");
		}

	}

	/**
	 * Posts every stored number from TablePINumber to a URL chosen by the debug flag, with a Basic
	 * header. The loop sits inside a single try, so the first failure skips the remaining rows.
	 * Rows are not removed here, and no broadcast is sent.
	 */
	public void postPiNumber() {
		String urlPi;
		if (AppConfig.isDebug()) {
			urlPi = mContext.getResources().getString(R.string.url_pi_debug);
		} else {
			urlPi = mContext.getResources()
					.getString(R.string.url_pi_production);

		}
		TablePINumber piTableDB = new TablePINumber(mContext);
		List<PiNumber> list = piTableDB.fetchAll();

		// NO_WRAP keeps the Base64 text on one line, since a header value cannot contain line
		// breaks. getBytes uses the platform default charset.
		String header = "Basic " + Base64.encodeToString(mPiPass.getBytes(), Base64.NO_WRAP);
		try {
			for (int i = 0; i < list.size(); i++) {
				PiNumber piNumber = list.get(i);
				
				DLog.e("com.rennobex.parrotaudiosuite.service_CubaService.java",
                        "urlPi!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + urlPi);
				service.postPiNumber(urlPi, header, piNumber.getPi());
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
	}

	/**
	 * Newsletter signup sent with the demo token, so it works without a signed-in user.
	 */
	public void postStayTuned() {
		User social = mCloudOptions.getStayTuned();
		try {
			User respounce = service.postStayTuned(CloudApi.createCloudUrl(
					mUrl, "api/newsletter", null, mApiVersion),
					getDemoAuthHeader(), social);
			mCloudOptions.setStayTuned(respounce);
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					User respounce = (User) retrofitError.getBodyAs(User.class);
					mCloudOptions.setStayTuned(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			notifyError(retrofitError);
		} finally {
			sendBroadcast("ACTION_POST_USER_STAY_TUNED");
		}
	}

	// PRESETS

	public void postNewPreset() {
		// savePreset(true) always sends. Only a successful response with a guid is written to the
		// local table and stored. A null response stores an empty PresetResponse, while a failed
		// non-null response is not stored. The finally block increments the action counter
		// whatever the outcome, and no broadcast is sent.
		try {
			PresetResponse respounce = savePreset(true);
			if (respounce != null) {
				if (respounce.getGuid() != null  && respounce.isResult()) {
					TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
					tablePresetAdapter.syncGuid(respounce.getGuid());
					mCloudOptions.setPresetResponse(respounce);
				}
			} else {
				mCloudOptions.setPresetResponse(new PresetResponse());
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		} finally {
			mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
					.getCloudPresetActionsCounter() + 1);
		}
	}

	/**
	 * "preset_type" must be present in the search params, because mode.equals is called on it. It
	 * selects both where the search text is read from and where the result is stored.
	 */
	public void getSearchListTunedBy() {
		Map<String, String> options = mCloudOptions.getTunedBySearchParams();
		String mode = options.get("preset_type");
		String searchRequest;
		String encodedSearchRequest = null;
		if (mode.equals("artist")) {
			searchRequest = mCloudOptions.getSearchListTunedByArtist()
					.getSearchRequest();

		} else {
			searchRequest = mCloudOptions.getSearchListTunedByUser()
					.getSearchRequest();

		}
		// URLEncoder encodes spaces as "+", which is only valid in query strings, so they become
		// %20 for the path. Example: "daft punk" becomes "daft+punk", then "daft%20punk". If
		// encoding fails, the id segment stays null.
		try {
			encodedSearchRequest = URLEncoder.encode(searchRequest, "utf-8")
					.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, TAG, e);
		}
		try {
			SearchListTunedBy respounce = service.getSearchListTunedBy(
					CloudApi.createCloudUrl(mUrl, "api/search",
							encodedSearchRequest, mApiVersion),
					getDemoAuthHeader(), options);
			if (respounce != null) {
				// The raw, unencoded text is attached so the stored result can be matched to what
				// the user typed.
				respounce.setSearchRequest(searchRequest);
				if (mode.equals("artist")) {
					mCloudOptions.setSearchListTunedByArtist(respounce);
				} else {
					mCloudOptions.setSearchListTunedByUser(respounce);
				}
			}
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					SearchListTunedBy respounce = (SearchListTunedBy) retrofitError
							.getBodyAs(SearchListTunedBy.class);
					respounce.setSearchRequest(searchRequest);
					if (mode.equals("artist")) {
						mCloudOptions.setSearchListTunedByArtist(respounce);
					} else {
						mCloudOptions.setSearchListTunedByUser(respounce);
					}
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			notifyError(retrofitError);
		} finally {
			// Receivers must register this exact action string, including its trailing space.
			sendBroadcast("ACTION_GET_TUNED_BY_SEARCH ");
		}

	}

	/**
	 * A confirmed delete removes the local row by the returned guid. Any other answer flags the
	 * row by id with updateforDelete, and syncPresetsForDelete picks up rows from
	 * fetchCloudforDelete. A null response, or any exception, broadcasts "REQUEST_FAILED". In the
	 * exception case the row is not flagged.
	 */
	public void deletePreset() {
		try {
			PresetConfig config = mCloudOptions.getPresetConfig();
			PresetResponse respounce = service.deletePreset(
					CloudApi.createCloudUrl(mUrl, "api/presets",
							config.getGuid(), mApiVersion), getAuthHeader());
			if (respounce != null) {
				TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
				if (respounce.getGuid() != null  && respounce.isResult()) {
					tablePresetAdapter.deleteByGuid(String.valueOf(respounce.getGuid()));
				} else {
					tablePresetAdapter.updateforDelete(String.valueOf(config.getId()));
				}
				mCloudOptions.setPresetResponse(respounce);
			} else {
				TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
				mCloudOptions.setPresetResponse(new PresetResponse());
				tablePresetAdapter.updateforDelete(String.valueOf(config.getId()));
				sendBroadcast("REQUEST_FAILED");
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
			sendBroadcast("REQUEST_FAILED");
		} finally {
			mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
					.getCloudPresetActionsCounter() + 1);
		}
	}

	/**
	 * Clears the copied flag on the shared stored config before sending. It sends only for a new
	 * preset or one that already has a guid; otherwise it returns null with no request. Create and
	 * update go to the same endpoint as a JSON text part plus an optional JPEG part.
	 */
	private PresetResponse savePreset(boolean newPreset) {

		PresetConfig config = mCloudOptions.getPresetConfig();

		config.setCopied(false);
		PresetResponse respounce = null;
		if (newPreset || !TextUtils.isEmpty(config.getGuid())) {
			String filePath = config.getImageSystemPath();
			TypedFile file = null;
			if (!TextUtils.isEmpty(filePath)) {
				Uri imageUri = Uri.parse(filePath);
				File filePicture = new File(imageUri.getPath());
				file = new TypedFile(IMAGE_JPG, filePicture);
			}
			TypedString type = new TypedString(gson.toJson(config));
			 respounce = service.putUpdatePreset(
					CloudApi.createCloudUrl(mUrl, "api/presets",
							null, mApiVersion), getAuthHeader(),
					file, type);
		}
		return respounce;
	}

	/**
	 * A confirmed update clears the row's edit flag through updateforEdit(guid, false). A failed
	 * answer sets it (true) so a later sync resends the preset. A null response, which includes
	 * the no-guid case of savePreset, flags the row by the stored config's guid.
	 */
	public void putUpdatePreset() {
		try {
			PresetResponse respounce = savePreset(false);
			TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
			if (respounce !=null) {
				if (respounce.getGuid() != null   && respounce.isResult()) {
					tablePresetAdapter.updateforEdit(respounce.getGuid(), false);
				} else {
					tablePresetAdapter.updateforEdit(respounce.getGuid(), true);
				}
				mCloudOptions.setPresetResponse(respounce);
			} else {
				mCloudOptions.setPresetResponse(new PresetResponse());
				tablePresetAdapter.updateforEdit(mCloudOptions.getPresetConfig().getGuid(), true);
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		} finally {
			mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
					.getCloudPresetActionsCounter() + 1);
		}

	}

	/**
	 * Replays the offline profile, preset and like queues, each in its own try so one failure does
	 * not stop the others. Preset sync runs only for a signed-in user. syncPresets is not wrapped,
	 * so an exception there propagates and skips the "ACTION_SYNC_DATA_CLOUD" broadcast.
	 */
	public void syncDataCloud() {
		try {
			postOfflineProfile();

		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}

		try {
			postOfflinePresets();

		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}

		try {
			postOfflineLikes();
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}

		if (mCloudOptions.isUserLogined()) {
			syncPresets();
		}
		sendBroadcast("ACTION_SYNC_DATA_CLOUD");
	}

	/**
	 * Skips guids that are null, empty or contain the text "null". Each confirmed delete bumps the
	 * action counter. Local rows are left alone, because the full table replace in
	 * resyncPresetWithZik follows. An exception ends the loop and propagates to syncPresets.
	 */
	private void syncPresetsForDelete(TablePresetAdapter tablePresetAdapter) {
		// The cast requires fetchCloudforDelete to return an ArrayList at runtime.
		ArrayList<PresetConfig> listD = (ArrayList<PresetConfig>) tablePresetAdapter
				.fetchCloudforDelete();
		DLog.d(TAG, "sync DEELTE Presets list" + listD.size());
		for (int j = 0; j < listD.size(); j++) {
			PresetConfig dc = listD.get(j);
			if (dc.getGuid() != null && dc.getGuid().length() != 0
					&& !dc.getGuid().contains("null")) {
				PresetResponse respounce = service
						.deletePreset(CloudApi.createCloudUrl(mUrl,
								"api/presets", dc.getGuid(), mApiVersion),
								getAuthHeader());
				if (respounce != null && respounce.getGuid() != null  && respounce.isResult()) {
					mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
							.getCloudPresetActionsCounter() + 1);
				}
			}
		}
	}

	/**
	 * Uploads each row returned by fetchCloudUnsync with its optional cover image; each confirmed
	 * upload adds one to the action counter.
	 */
	private void syncPresetsUnsync(TablePresetAdapter tablePresetAdapter) {
		ArrayList<PresetConfig> list = (ArrayList<PresetConfig>) tablePresetAdapter
				.fetchCloudUnsync();
		DLog.e(TAG, "sync NEW Presets list" + list.size());
		for (int i = 0; i < list.size(); i++) {
			String coverImage = list.get(i).getCoverImage();
			TypedFile file = null;
			if (!TextUtils.isEmpty(coverImage)) {
				Uri imageUri = Uri.parse(coverImage);
				File filePicture = new File(imageUri.getPath());
				file = new TypedFile(IMAGE_JPG, filePicture);
			}
			TypedString type = new TypedString(gson.toJson(list.get(i)));
			PresetResponse respounce = service.putUpdatePreset(
					CloudApi.createCloudUrl(mUrl, "api/presets", null,
							mApiVersion), getAuthHeader(), file, type);
			if (respounce != null  && respounce.getGuid() != null
					&& respounce.isResult()) {
				mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
						.getCloudPresetActionsCounter() + 1);
			}
		}
	}

	/**
	 * Re-uploads each row returned by fetchAllEdited the same way; local flags are not cleared
	 * here, because the following table replace discards them.
	 */
	private void syncPresetsEdited(TablePresetAdapter tablePresetAdapter) {
		ArrayList<PresetConfig> dbList = (ArrayList<PresetConfig>) tablePresetAdapter
				.fetchAllEdited();
		DLog.d(TAG, "sync EDITED Presets list" + dbList.size());
		if (!dbList.isEmpty()) {
			for (int i = 0; i < dbList.size(); i++) {
				PresetConfig config = dbList.get(i);
				String coverImage = config.getCoverImage();
				TypedFile file = null;
				if (!TextUtils.isEmpty(coverImage)) {
					Uri imageUri = Uri.parse(coverImage);
					File filePicture = new File(imageUri.getPath());
					file = new TypedFile(IMAGE_JPG, filePicture);
				}
				TypedString type = new TypedString(gson.toJson(config));
				PresetResponse respounce = service.putUpdatePreset(
						CloudApi.createCloudUrl(mUrl, "api/presets",
								null, mApiVersion), getAuthHeader(), file, type);
				if (respounce != null  && respounce.getGuid() != null  && respounce.isResult()) {
					mCloudOptions.setCloudPresetActionsCounter(mCloudOptions
							.getCloudPresetActionsCounter() + 1);
				}
			}
		}
	}

	/**
	 * A null list, from a failed or skipped fetch, leaves the local table and the device
	 * untouched. Otherwise the table is wiped and refilled from the cloud list, and a failing
	 * insert skips only that preset. A connected device gets any running preset sync restarted and
	 * a clear-all command. A disconnected device gets its preset counter incremented instead. The
	 * wearable is updated in both cases.
	 */
	private void resyncPresetWithZik(TablePresetAdapter tablePresetAdapter, PresetList list) {
		if (list != null) {

			List<PresetConfig> copyFromCloud = list.getPresets();

			Connector mConnector = Connector.getInstance(mContext);
			zikOptions = ZikOptions.getInstance(mContext);
			tablePresetAdapter.deleteAll();
			for (PresetConfig z : copyFromCloud) {

				try {
					DLog.d(TAG, "syncDataCloud z" + z.getGuid());
					tablePresetAdapter.insert(z);

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}

			}

			if (mConnector.isConnected()) {
				if (mConnector.isZikSyncInProgress()) {
					mConnector.restartSyncPreset();
				}
				mConnector.sendData("/api/audio/preset/clear_all");
			} else {
				zikOptions.setPresetCounter(zikOptions.getPresetCounter() + 1);
			}
			wearConnection.sendPresetsToWear(mContext);
			wearConnection.sendPresetsImagesToWear(mContext);
		}
	}

	/**
	 * The server counter is compared with the local one, and equal values mean nothing changed, so
	 * no request beyond the counter read is made. On a mismatch the server value is adopted first,
	 * then local deletes, new presets and edits are pushed, each success adding one. Example:
	 * local 12 and server 15 set the counter to 15, and two successful uploads leave it at 17.
	 * Finally the full "mylist" replaces the local table.
	 */
	private void syncPresets() {
		PresetCloudCounter counter = service.getPresetCounter(
				CloudApi.createCloudUrl(mUrl, "getsynccounter", null,
						mApiVersion), getAuthHeader());

		DLog.d("app counter", " app counter= "
				+ mCloudOptions.getCloudPresetActionsCounter());
		DLog.d("cloud counter", " cloud counter= "
				+ (counter != null ? counter.getSyncCounter() : "null"));
		DLog.d("CUBA Service", "presetCloudCounter==null" + (counter == null)
				);
		if (counter != null
				&& counter.getSyncCounter() != mCloudOptions
						.getCloudPresetActionsCounter()) {
			mCloudOptions.setCloudPresetActionsCounter(counter.getSyncCounter());
			
			TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);

			syncPresetsForDelete(tablePresetAdapter);

			syncPresetsUnsync(tablePresetAdapter);

			syncPresetsEdited(tablePresetAdapter);

			PresetList list = null;
			try {
				list = service.getPresetList(CloudApi.createCloudUrl(mUrl,
						"mylist", null, mApiVersion),
						getAuthHeader());
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}

			resyncPresetWithZik(tablePresetAdapter, list);
		}
	}

	/**
	 * Each queued account deletion uses the token stored with its row. The row is removed from the
	 * table only when the server confirms; failures are logged and the row stays for the next
	 * sync.
	 */
	private void postOfflineProfileDeleted(
			TableDeletedProfile tableDeletedProfile, List<ProfileOffline> list) {
		for (int j = 0; j < list.size(); j++) {
			ProfileOffline profileOffline = list.get(j);
			String token = profileOffline.getToken();
			try {
				User user = service.deleteUser(CloudApi.createCloudUrl(mUrl,
						"delete_account", null, mApiVersion),
						getAuthHeader(token));
				if (user != null && user.isResult()) {
					tableDeletedProfile.delete(String.valueOf(profileOffline
							.getId()));
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	/**
	 * Only the description is resent from each queued profile edit; a confirmed result removes the
	 * row.
	 */
	private void postOfflineProfileUpdate(
			TableProfileAdapter tableProfileAdapter, List<ProfileOffline> list) {
		for (int j = 0; j < list.size(); j++) {

			ProfileOffline profileOffline = list.get(j);
			String token = profileOffline.getToken();
			try {
				UpdateProfile result = new UpdateProfile();
				result.setDescription(profileOffline.getDescription());
				UpdateProfile response = service.postProfileInfo(
						CloudApi.createCloudUrl(mUrl, "api/user", null,
								mApiVersion), getAuthHeader(token), result);
				if (response != null && response.isResult()) {
					tableProfileAdapter.delete(String.valueOf(profileOffline
							.getId()));
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}

		}
	}

	/**
	 * The avatar is used as a plain file path, not parsed as a Uri as preset covers are. The row
	 * is deleted only after a confirmed upload.
	 */
	private void postOfflineProfileAvatar(
			TableAvatarAdapter tableAvatarAdapter,
			ProfileOffline profileOffline, String token) {
		try {
			if (!TextUtils.isEmpty(profileOffline.getAvatar())) {
				String filePath = profileOffline.getAvatar();
				TypedFile file = null;
				if (!TextUtils.isEmpty(filePath)) {
					File filePicture = new File(filePath);
					file = new TypedFile(IMAGE_JPG, filePicture);
				}
				UserAvatar response = service
						.postUserAvatar(CloudApi.createCloudUrl(mUrl,
								"user_avatar",
								profileOffline.getGuid(), mApiVersion),
								getAuthHeader(token), file);
				if (response != null && response.isResult()) {
					tableAvatarAdapter.delete(String.valueOf(profileOffline
							.getId()));
				}
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
	}

	/**
	 * Drains three local queues in order: account deletions, profile edits, then avatars. Each
	 * queue is read only if its table is non-empty. It ends with getProfileInfo so the stored
	 * profile reflects what the server now holds; that call does nothing when no user is signed
	 * in.
	 */
	public void postOfflineProfile() {

		TableDeletedProfile tableDeletedProfile = new TableDeletedProfile(mContext);
		if (!tableDeletedProfile.isTableEmpty()) {
			List<ProfileOffline> list = tableDeletedProfile.fetchAll();
			DLog.d(TAG, "TableDeletedProfile list size" + list.size());
			postOfflineProfileDeleted(tableDeletedProfile, list);

		}

		TableProfileAdapter tableProfileAdapter = new TableProfileAdapter(mContext);
		if (!tableProfileAdapter.isTableEmpty()) {
			List<ProfileOffline> list = tableProfileAdapter.fetchAll();
			DLog.d(TAG, "TableProfileAdapter list size" + list.size());
			postOfflineProfileUpdate(tableProfileAdapter, list);
		}

		TableAvatarAdapter tableAvatarAdapter = new TableAvatarAdapter(mContext);
		if (!tableAvatarAdapter.isTableEmpty()) {
			List<ProfileOffline> list = tableAvatarAdapter.fetchAll();
			DLog.d(TAG, "TableAvatarAdapter list size" + list.size());
			for (int j = 0; j < list.size(); j++) {
				ProfileOffline profileOffline = list.get(j);
				String token = profileOffline.getToken();
				postOfflineProfileAvatar(tableAvatarAdapter, profileOffline,
						token);
			}
		}

		getProfileInfo();
	}

	/**
	 * Each queued like is sent with its own saved token inside its own try, so one failure does
	 * not stop the rest. Rows with an empty or "null" guid are skipped and stay in the table.
	 */
	public void postOfflineLikes() {

		TableLikesAdapter tableLikesAdapter = new TableLikesAdapter(mContext);
		if (!tableLikesAdapter.isTableEmpty()) {
			List<Like> list = tableLikesAdapter.fetchAll();
			DLog.d(TAG, "postLIKES list" + list.size());

			for (int j = 0; j < list.size(); j++) {
				Like like = list.get(j);
				String token = list.get(j).getToken();

				try {
					if (like.getGuid() != null && like.getGuid().length() != 0
							&& !like.getGuid().contains("null")) {
						sendOfflineLikesRequest(tableLikesAdapter, like, token);
					}
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}
	}

	/**
	 * The liked flag picks the "like" or "unlike" path on the same service method. Only a
	 * confirmed result removes the row.
	 */
	private void sendOfflineLikesRequest(TableLikesAdapter tableLikesAdapter,
			Like like, String token) {
		LikeRequest respounce;
		if (like.isLiked()) {
			respounce = service.postLike(CloudApi.createCloudUrl(mUrl,
					"like", like.getGuid(), mApiVersion),
					getAuthHeader(token));
		} else {
			respounce = service.postLike(CloudApi.createCloudUrl(mUrl,
					"unlike", like.getGuid(), mApiVersion),
					getAuthHeader(token));
		}

		if (respounce != null && respounce.isResult()) {
			tableLikesAdapter.delete(String.valueOf(like
					.getId()));
		}
	}

	/**
	 * Sent with the demo token. A confirmed result clears the whole TableNoisePoints table, not
	 * just the points sent. Returns whether the server confirmed. "ACTION_NOISE_POINTS" is sent
	 * even when an exception other than RetrofitError propagates.
	 */
	public boolean postNoisePoint() {
		boolean success = false;
		NoisePoints noisePoints = mCloudOptions.getNoisePoints();
		try {
			NoisePointsResponse respounce = service.postNoisePoint(CloudApi
					.createCloudUrl(mUrl, "api/noisepoint", null, mApiVersion),
					getDemoAuthHeader(), noisePoints);
			if (respounce != null) {
				success = respounce.isResult();
				if (success) {
					TableNoisePoints dataBaseAdapter = new TableNoisePoints(
							mContext);
					dataBaseAdapter.deleteAll();
				}
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
		} finally {
			sendBroadcast("ACTION_NOISE_POINTS");
		}
		return success;

	}

	/**
	 * The stored e-mail address is the id segment of the URL. The response or the parsed error
	 * body is kept as the repair response for the UI.
	 */
	public void restorePassword() {
		String mail = mCloudOptions.getRestorePasswordMail();
		try {
			User response = service.restorePassword(
					CloudApi.createCloudUrl(mUrl,
							"reset_password", mail, mApiVersion),
					getDemoAuthHeader());
			mCloudOptions.setRepairMailRespounce(response);
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					User respounce = (User) retrofitError.getBodyAs(User.class);
					mCloudOptions.setRepairMailRespounce(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			notifyError(retrofitError);
		} finally {
			sendBroadcast("RESTORE_PASSWORD");
		}
	}

	/**
	 * An empty avatar path sends the request with no file part. The finally block sends
	 * "ACTION_POST_USER_AVATAR" after success, HTTP error or any other exception.
	 */
	public void postUserAvatar() {
		try {
			UserAvatar avatar = mCloudOptions.getUserAvatart();
			String filePath = avatar.getAvatarImg();
			TypedFile file = null;
			if (!TextUtils.isEmpty(filePath)) {
				File filePicture = new File(filePath);
				file = new TypedFile(IMAGE_JPG, filePicture);
			}
			postSendAvatarRequest(avatar, file);
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		} finally {
			sendBroadcast("ACTION_POST_USER_AVATAR");
		}
	}

	/**
	 * On success the response is stored, and its image URL is copied into the cached profile so
	 * screens show the new avatar without reloading the profile.
	 */
	private void postSendAvatarRequest(UserAvatar avatar, TypedFile file) {
		try {
			UserAvatar respounce = service.postUserAvatar(CloudApi
					.createCloudUrl(mUrl, "user_avatar",
							avatar.getUserGuid(), mApiVersion), getAuthHeader(),
					file);
			mCloudOptions.setUserAvatart(respounce);
			mCloudOptions.getProfile().setAvatar(respounce.getAvatarImg());
		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				onSendAvatarError(retrofitError);
			}
			notifyError(retrofitError);
		}
	}

	/**
	 * Stores the server's error body so the UI can show why the upload was rejected.
	 */
	private void onSendAvatarError(RetrofitError retrofitError) {
		try {
			UserAvatar respounce = (UserAvatar) retrofitError
					.getBodyAs(UserAvatar.class);
			mCloudOptions.setUserAvatart(respounce);
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
	}

	// TUNED BY
	public void getGenreList() {
		// Sent with the demo token and pinned version v1.2. The "preset_type" param picks the
		// artist slot for "artist" and the user slot for anything else. The result replaces the
		// slot; it is not appended.
		Map<String, String> map = mCloudOptions.getTunedByRequestListParams();
		String mode = map.get("preset_type");
		try {
			TunedByGenreList respounce = service.getGenreList(CloudApi
					.createCloudUrl(mUrl, "api/genres", null,
							API_VERSION_V1_2), getDemoAuthHeader(), map);
			if (respounce != null) {
				if (mode.equals("artist")) {
					mCloudOptions.setGenreListTunedByArtist(respounce);
				} else {
					mCloudOptions.setGenreListTunedByUser(respounce);
				}

			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					TunedByGenreList respounce = (TunedByGenreList) retrofitError
							.getBodyAs(TunedByGenreList.class);
					if (mode.equals("artist")) {
						mCloudOptions.setGenreListTunedByArtist(respounce);
					} else {
						mCloudOptions.setGenreListTunedByUser(respounce);
					}
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		} finally {
			sendBroadcast("RECEIVED_GENRE_LIST");
		}

	}

	/**
	 * Same pattern as getGenreList, for album lists.
	 */
	public void getAlbumList() {
		Map<String, String> map = mCloudOptions.getTunedByRequestListParams();
		String mode = map.get("preset_type");
		try {
			TunedByAlbumList respounce = service.getAlbumList(
					CloudApi.createCloudUrl(mUrl, "api/albums", null,
							API_VERSION_V1_2), getDemoAuthHeader(), map);
			if (respounce != null) {
				if (mode.equals("artist")) {
					mCloudOptions.setAlbumListTunedByArtist(respounce);
				} else {
					mCloudOptions.setAlbumListTunedByUser(respounce);
				}
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					TunedByAlbumList respounce = (TunedByAlbumList) retrofitError
							.getBodyAs(TunedByAlbumList.class);
					if (mode.equals("artist")) {
						mCloudOptions.setAlbumListTunedByArtist(respounce);
					} else {
						mCloudOptions.setAlbumListTunedByUser(respounce);
					}
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		} finally {
			sendBroadcast("ACTION_TUNED_BY_ALBUM_LIST");
		}

	}

	/**
	 * Results are appended through savePresetList, so repeated calls page through the list. The
	 * broadcast follows the try rather than a finally, so an exception other than RetrofitError
	 * skips it.
	 */
	public void getTunedByPresetList() {
		Map<String, String> map = mCloudOptions.getTunedByRequestListParams();
		String mode = map.get("preset_type");
		try {
			PresetList respounce = service.getTunedByList(CloudApi
					.createCloudUrl(mUrl, "api/presets", null,
							mApiVersion), getDemoAuthHeader(), map);
			if (respounce != null) {
				savePresetList(respounce, mode);
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					PresetList respounce = (PresetList) retrofitError
							.getBodyAs(TunedByPresetList.class);
					savePresetList(respounce, mode);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}
		sendBroadcast("RECEIVED_PRESETS_LIST");
	}

	
	
	/**
	 * Same as getTunedByPresetList but with "by_popularity" as the id segment, so it shares the
	 * same stored lists.
	 */
	public void getTunedByPopularity() {
		Map<String, String> map = mCloudOptions.getTunedByRequestListParams();
		String mode = map.get("preset_type");
		try {
			PresetList respounce = service.getTunedByList(
					CloudApi.createCloudUrl(mUrl, "api/presets",
							"by_popularity", mApiVersion),
					getDemoAuthHeader(), map);
			if (respounce != null) {
				savePresetList(respounce, mode);
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					PresetList respounce = (PresetList) retrofitError
							.getBodyAs(TunedByPresetList.class);
					savePresetList(respounce, mode);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}
		sendBroadcast("RECEIVED_PRESETS_LIST");

	}

	/**
	 * Appends to the stored list when one with presets exists, so pages accumulate. Example: 20
	 * stored presets plus a 20-preset page gives 40. To start a new listing, the stored list must
	 * be null or have null presets; the response object then becomes the stored list.
	 */
	private void savePresetList(PresetList respounce, String mode) {
		if (mode.equals("artist")) {
			PresetList artistPresets = mCloudOptions
					.getPresetListTunedByArtist();
			if ((artistPresets != null) && (artistPresets.getPresets() != null)) {
				artistPresets.getPresets().addAll(respounce.getPresets());
			} else {
				mCloudOptions.setPresetListTunedByArtist(respounce);
			}
		} else {
			PresetList artistPresets = mCloudOptions.getPresetListTunedByUser();
			if ((artistPresets != null) && (artistPresets.getPresets() != null)) {
				artistPresets.getPresets().addAll(respounce.getPresets());
			} else {
				mCloudOptions.setPresetListTunedByUser(respounce);
			}
		}
	}

	/**
	 * Artist pages are accumulated through saveArtistList, by the same rules as preset pages.
	 */
	public void getTunedByArtistList() {
		Map<String, String> map = mCloudOptions.getTunedByRequestListParams();
		String mode = map.get("preset_type");
		try {
			ArtistList respounce = service.getTunedByArtistList(CloudApi
					.createCloudUrl(mUrl, "api/artists", null,
							API_VERSION_V1_2), getDemoAuthHeader(), map);
			if (respounce != null) {
				saveArtistList(respounce, mode);
			}

		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					ArtistList respounce = (ArtistList) retrofitError
							.getBodyAs(ArtistList.class);
					saveArtistList(respounce, mode);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}
		sendBroadcast("ACTION_TUNED_BY_ARTIST_LIST");
	}

	/**
	 * Appends to the stored artist list when one with artists exists; otherwise the response
	 * object becomes the stored list.
	 */
	private void saveArtistList(ArtistList respounce, String mode) {
		if (mode.equals("artist")) {
			ArtistList artist = mCloudOptions.getArtistsTunedByArtist();
			if ((artist != null) && (artist.getArtists() != null)) {
				artist.getArtists().addAll(respounce.getArtists());
			} else {
				mCloudOptions.setArtistsTunedByArtist(respounce);
			}
		} else {
			ArtistList artist = mCloudOptions.getArtistsTunedByUser();
			if ((artist != null) && (artist.getArtists() != null)) {
				artist.getArtists().addAll(respounce.getArtists());
			} else {
				mCloudOptions.setArtistsTunedByUser(respounce);
			}
		}
	}

	/**
	 * The featured list is replaced, not appended, and "ACTION_FEATURED_PRESETS" is always sent.
	 */
	public void getFeaturedList() {
		try {
			PresetList respounce = service.getFeaturedList(CloudApi
					.createCloudUrl(mUrl, "featured", null,
							mApiVersion), getDemoAuthHeader());
			if (respounce != null) {
				mCloudOptions.setFeaturedList(respounce);
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
			if (retrofitError.getResponse() != null) {
				try {
					PresetList respounce = (PresetList) retrofitError
							.getBodyAs(PresetList.class);
					mCloudOptions.setFeaturedList(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		} finally {
			sendBroadcast("ACTION_FEATURED_PRESETS");
		}
	}

	/**
	 * Does nothing, not even broadcast, when no user is signed in. A profile is stored and
	 * persisted only when it has a full name. If the server e-mail is non-empty and differs from
	 * the product history e-mail, the history takes the new address and is marked unsent so it is
	 * sent again. An error body is stored but not persisted.
	 */
	public void getProfileInfo() {
		if(mCloudOptions.isUserLogined()){
			try {
				ProfileInfo response = service.getProfileInfo(CloudApi.createCloudUrl(
						mUrl, "api/user", null, mApiVersion), getAuthHeader());
				if ((response != null) && (response.getFullname() != null)) {
					mCloudOptions.setProfile(response);
					mCloudOptions.saveProfile();
					ProductHistory ph = mCloudOptions.getProductHistory();
					String newMail = response.getEmail();
					if ((!TextUtils.isEmpty(newMail))
							&& (!newMail.equals(ph.getEmail()))) {
						ph.setEmail(newMail);
						ph.setSent(false);
						mCloudOptions.saveProductHistory();
					}
				}
			} catch (RetrofitError retrofitError) {
				DLog.e(TAG, TAG, retrofitError);
				if (retrofitError.getResponse() != null) {
					try {
						ProfileInfo respounce = (ProfileInfo) retrofitError
								.getBodyAs(ProfileInfo.class);
						mCloudOptions.setProfile(respounce);
					} catch (Exception e) {
						DLog.e(TAG, TAG, e);
					}
				}
			} finally {
				sendBroadcast("ACTION_GET_PROFILE");
			}			
		}	

	}

	/**
	 * Unlike the search calls, "+" is kept for spaces here. The broadcast is sent on success and
	 * on RetrofitError; on the error path it comes before notifyError.
	 */
	public void getUsernameAvail() {
		String username = mCloudOptions.getCheckName();
		String encodedUsername = null;
		try {
			encodedUsername = URLEncoder.encode(username, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			CheckUserName respounce = service
					.getUsernameAvail(CloudApi.createCloudUrl(mUrl,
							"validate_username", encodedUsername,
							mApiVersion), getAuthHeader());
			if (respounce != null) {
				mCloudOptions.setUserNameStatus(respounce);
			}
			sendBroadcast("ACTION_CHECK_USERNAME");

		} catch (RetrofitError retrofitError) {
			if (retrofitError.getResponse() != null) {
				try {
					CheckUserName respounce = (CheckUserName) retrofitError
							.getBodyAs(CheckUserName.class);
					mCloudOptions.setUserNameStatus(respounce);
				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
			sendBroadcast("ACTION_CHECK_USERNAME");
			notifyError(retrofitError);
		}

	}

	/**
	 * Downloads the TTS catalogue as a raw response and parses it into the stored TTSUpdate's item
	 * list. Nothing is stored if the thread was interrupted. A RetrofitError propagates so the
	 * caller can retry.
	 */
	private void attemptTTSAvailableVersion(String url) {
		Response answ = service.getFile(url);
		if ((answ != null) && (!Thread.currentThread().isInterrupted())) {
			try {
				InputStream inpStr = answ.getBody().in();

				ZikXmlParser parser = new ZikXmlParser();
				List<TTSItem> ttsItems = parser.loadAvailableTTS(inpStr);

				TTSUpdate update = mCloudOptions.getTtsUpdate();
				update.setListTtsItems(ttsItems);

				inpStr.close();

			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}

		}
	}

	/**
	 * The catalogue URL depends on the debug flag and on whether the device type prints as "3". A
	 * timeout or refused connection gets exactly one retry. Other failures, and a failed retry,
	 * are reported only when an HTTP response exists.
	 */
	public void ttsAvailableVersion() {
		String urlStr = null;
		if (AppConfig.isDebug()) {
			if (zikOptions.getDeviceType().toString()
					.equals("3")) {
				urlStr = (String) mContext.getResources().getText(
						R.string.url_check_available_tts_zik3_dbg);
			} else {
				urlStr = (String) mContext.getResources().getText(
						R.string.url_check_available_tts_zik2_dbg);
			}
		} else {
			if (zikOptions.getDeviceType().toString()
					.equals("3")) {
				urlStr = (String) mContext.getResources().getText(
						R.string.url_check_available_tts_zik3);
			} else {
				urlStr = (String) mContext.getResources().getText(
						R.string.url_check_available_tts_zik2);
			}
		}

		try {

			attemptTTSAvailableVersion(urlStr);
		} catch (RetrofitError retrofitError) {

			try {
				// retry once when the connection timed out or was refused
				if (retrofitError.getCause() instanceof SocketTimeoutException
						|| retrofitError.getCause() instanceof ConnectException) {
					attemptTTSAvailableVersion(urlStr);
				} else {
					if (retrofitError.getResponse() != null) {
						notifyError(retrofitError);
					}
				}

			} catch (RetrofitError retrofitError2) {
				if (retrofitError2.getResponse() != null) {
					notifyError(retrofitError2);
				}
			}

		}

	}

	/**
	 * Clears any previous update offer before the request, so a failed check leaves no stale
	 * offer. The parser returns a version and a download URL. An offer is published and broadcast
	 * only when both are present, the size is positive and the version is numerically greater than
	 * the installed one.
	 */
	private void attemptAvailableVersion(String url) {
		ZikFwUpdate fwUpload = zikOptions.getZikFwUpdate();
		fwUpload.setAvailableUpdate(null);
		fwUpload.setUrlAvailableUpdate(null);
		fwUpload.setSizeAvailableUpdate(0);
		fwUpload.setRequireNewFirmware(false);
		fwUpload.setNeedSuggestUpdate(false);
		fwUpload.setShouldCheckAvailFirmware(false);

		Response answ = service.getFile(url);
		if ((answ != null) && (!Thread.currentThread().isInterrupted())) {
			try {
				InputStream inpStr = answ.getBody().in();

				ZikXmlParser parser = new ZikXmlParser();
				String[] versionAndUrl = parser.loadAvailableVersion(inpStr);

				String updateVersion = versionAndUrl[0];
				String updateUrl = versionAndUrl[1];
				// This is the length reported for the XML response body; an unknown length (-1) or
				// 0 skips the offer.
				long updateSize = answ.getBody().length();
				closeInputStream(inpStr);
                            
				if ((updateVersion != null) && (updateUrl != null)
						&& (updateSize > 0)) {
					ZikOptions mZikOptions = ZikOptions.getInstance(mContext);
					// A version that fails to parse becomes 0 and so never counts as newer than a
					// positive installed version. Example: "3.07" parses to 3.07f and is compared
					// as a float.
					float firmwareValue = getFloatValueFromString(updateVersion);
					if (firmwareValue > mZikOptions.getSoftwareVersion()
							.getSoftwareVersionPars()) {
                        
						fwUpload.setAvailableUpdate(updateVersion);
						fwUpload.setUrlAvailableUpdate(updateUrl);
						fwUpload.setSizeAvailableUpdate(updateSize);
						fwUpload.setRequireNewFirmware(true);
						fwUpload.setNeedSuggestUpdate(true);
                            
						sendBroadcast("PARROT_ACTION_AVAILABLE_UPDATE");
                            
					}
				}
				inpStr.close();
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}

		}
	}

	/**
	 * Closes the stream and only logs a failure, so parsing results are kept.
	 */
	private void closeInputStream(InputStream inpStr) {
		try {
			inpStr.close();
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
	}

	/**
	 * Returns 0 for null or non-numeric text. Example: "2.05" gives 2.05, while "2.0.5" throws
	 * inside and yields 0.
	 */
	private float getFloatValueFromString(String str) {
		float value = 0;
		try {
			value = Float.valueOf(str);
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}

		return value;
	}

	/**
	 * With AppConfig's firmware-server switch on, the URL is chosen by the debug flag and by
	 * device type 5 against any other type. With it off, one fixed resource is used. A timeout or
	 * refused connection gets one retry, and any failure of that retry is only logged.
	 */
	public void zikAvailableVersion() {
		String urlStr = null;
		if (AppConfig.isParrotFwUpdateServer()) {
			DLog.e(TAG, "zikAvailableVersion zikOptions.getDeviceType() "
					+ zikOptions.getDeviceType().toString());
			if (zikOptions.getDeviceType().toInt() == 5) {

				if (AppConfig.isDebug()) {
					urlStr = (String) mContext.getResources().getText(
							R.string.url_check_available_update_zik3_dbg);
				} else {
					urlStr = (String) mContext.getResources().getText(
							R.string.url_check_available_update_zik3);
				}
			} else {
				if (AppConfig.isDebug()) {
					urlStr = (String) mContext.getResources().getText(
							R.string.url_check_available_update_zik2_dbg);
				} else {
					urlStr = (String) mContext.getResources().getText(
							R.string.url_check_available_update_zik2);
				}
			}
		} else  {
			urlStr = (String) mContext.getResources().getText(
					R.string.url_check_available_update_dbg_zik2_rennobex);
		}

		try {
			attemptAvailableVersion(urlStr);
		} catch (RetrofitError retrofitError) {
			try {
				// retry once when the connection timed out or was refused
				if (retrofitError.getCause() instanceof SocketTimeoutException
						|| retrofitError.getCause() instanceof ConnectException) {
					attemptAvailableVersion(urlStr);
				} else {
					if (retrofitError.getResponse() != null) {
						notifyError(retrofitError);
					}
				}

			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}

		}

	}

	/**
	 * Uses the raw OkHttpClient to read the selected item's Content-Length header as its size;
	 * OkHttp reports -1 when the header is absent. The body is closed without being read. Only
	 * IOException is caught.
	 */
	public void estimateLengthTTS() {
		TTSItem tts = mCloudOptions.getSelectedTTS();

		OkHttpClient con = mCubaConnection.getOkHttpClient();
      
		Request request = new Request.Builder().url("/" + tts.getUrl()).build();
		try {
			com.squareup.okhttp.Response resp = con.newCall(request).execute();
			tts.setSize(resp.body().contentLength());
			resp.body().close();
		} catch (IOException e) {
			DLog.e(TAG, TAG, e);
		}
	}

	/**
	 * The preset guid comes from the stored detail config. Nothing is stored if the call fails or
	 * the thread was interrupted, and "ACTION_GET_AVAIL_PRESET_V" is sent in every handled case.
	 */
	public void getAvailablePresetVersion() {
		String guid = mCloudOptions.getPresetConfigDetail().getGuid();
		try {
			PresetVersions avPr = service
					.getAvailZikVer(
							CloudApi.createCloudUrl(mUrl,
									"get_available", guid,
									mApiVersion), getAuthHeader());

			if ((avPr != null) && (!Thread.currentThread().isInterrupted())) {
				DLog.e(TAG, "postAvailablePresetVersion availZikVer ");
				mCloudOptions.setPresetVersions(avPr);
			}
		} catch (RetrofitError retrofitError) {
			try {
				notifyError(retrofitError);
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		}
		sendBroadcast("ACTION_GET_AVAIL_PRESET_V");
	}

	
	
	/**
	 * Replays queued preset actions in a fixed order: deletes, new uploads, then edits. Each row
	 * uses the token saved with it, and only confirmed rows are removed from the table.
	 */
	public void postOfflinePresets() {

		TableOfflinePresetAdapter tableOfflinePresetAdapter = new TableOfflinePresetAdapter(
				mContext);
		if (!tableOfflinePresetAdapter.isTableEmpty()) {
			postOfflinePresetsForDelete(tableOfflinePresetAdapter);
			postOfflinePresetsUnsync(tableOfflinePresetAdapter);
			postOfflinePresetsEdited(tableOfflinePresetAdapter);
		}

	}

	/**
	 * Each edit is sent in its own try; a failure leaves the row queued for the next sync.
	 */
	private void postOfflinePresetsEdited(
			TableOfflinePresetAdapter tableOfflinePresetAdapter) {
		List<OfflinePresetConfig> dbList = tableOfflinePresetAdapter
				.fetchAllEdited();
		DLog.d(TAG, "sync EDITED Presets list" + dbList.size());

		for (int i = 0; i < dbList.size(); i++) {
			try {
				PresetConfig config = dbList.get(i).getPresetConfig();
				String coverImage = config.getCoverImage();
				TypedFile file = null;
				if (!TextUtils.isEmpty(coverImage)) {
					Uri imageUri = Uri.parse(coverImage);
					File filePicture = new File(imageUri.getPath());
					file = new TypedFile(IMAGE_JPG, filePicture);
				}
				TypedString type = new TypedString(gson.toJson(config));
				PresetResponse respounce = service.putUpdatePreset(
						CloudApi.createCloudUrl(mUrl, "api/presets",
								null, mApiVersion), getAuthHeader(dbList.get(i).getToken()),
						file, type);
				if (respounce!=null && respounce.isResult()) {
					tableOfflinePresetAdapter.delete(String.valueOf(config
							.getId()));
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	/**
	 * Each new preset is uploaded with its optional cover under its own saved token; confirmed
	 * rows are deleted.
	 */
	private void postOfflinePresetsUnsync(
			TableOfflinePresetAdapter tableOfflinePresetAdapter) {
		List<OfflinePresetConfig> list = tableOfflinePresetAdapter
				.fetchCloudUnsync();
		DLog.d(TAG, "sync NEW Presets list" + list.size());
		for (int i = 0; i < list.size(); i++) {
			try {
				PresetConfig config = list.get(i).getPresetConfig();
				String coverImage = config.getCoverImage();
				TypedFile file = null;
				if (!TextUtils.isEmpty(coverImage)) {
					Uri imageUri = Uri.parse(coverImage);
					File filePicture = new File(imageUri.getPath());
					file = new TypedFile(IMAGE_JPG, filePicture);
				}
				TypedString type = new TypedString(gson.toJson(config));
				PresetResponse respounce = service.putUpdatePreset(
						CloudApi.createCloudUrl(mUrl, "api/presets", null,
								mApiVersion), getAuthHeader(list.get(i).getToken()), file, type);
				if (respounce!=null && respounce.isResult()) {
					tableOfflinePresetAdapter.delete(String.valueOf(config
							.getId()));
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	/**
	 * Rows with an empty or "null" guid are skipped and remain in the table.
	 */
	private void postOfflinePresetsForDelete(
			TableOfflinePresetAdapter tableOfflinePresetAdapter) {
		List<OfflinePresetConfig> listD = tableOfflinePresetAdapter
				.fetchCloudforDelete();
		DLog.d(TAG, "sync DELETE Presets list" + listD.size());
		for (int j = 0; j < listD.size(); j++) {
			try {
				PresetConfig dc = listD.get(j).getPresetConfig();
				String token = listD.get(j).getToken();

				if (dc.getGuid() != null && dc.getGuid().length() != 0
						&& !dc.getGuid().contains("null")) {
					PresetResponse respounce = service
							.deletePreset(
									CloudApi.createCloudUrl(mUrl,
											"api/presets", dc.getGuid(),
											mApiVersion), getAuthHeader(token));
					if (respounce!=null && respounce.isResult()) {
						tableOfflinePresetAdapter.delete(String.valueOf(dc
								.getId()));
					}
				}
			} catch (Exception e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	/**
	 * Reports the current device type as a string; the returned flag is the server's result, and
	 * false means no response or an error. No broadcast is sent.
	 */
	public boolean postLastConnected() {
		AcessToken acessToken;
		boolean success = false;
		try {
			acessToken = service.postLastConnected(
					CloudApi.createCloudUrl(mUrl, "last_connected",
							null, mApiVersion), getAuthHeader(), zikOptions.getDeviceType().toString());
			if (acessToken != null) {
				success = acessToken.isResult();
				DLog.e(TAG, "postLastConnected isResult" + success);
			}
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);
		} 
		return success;
	}

	/**
	 * Only the exact strings of DEVICE_TYPE.CUBA or EVO change the stored device type; any other
	 * value leaves it as it was. On RetrofitError an empty LastConnected replaces the old value,
	 * and no broadcast is sent.
	 */
	public void getLastConnected() {
		try {
			LastConnected respounce = service.getLastConnected(
					CloudApi.createCloudUrl(mUrl,
							"last_connected", null, mApiVersion),
					getAuthHeader());
			if ((respounce != null) && (!Thread.currentThread().isInterrupted())) {
				mCloudOptions.setLastConnected(respounce);
				DLog.e(TAG, "getLastConnected "+respounce.getLastConnectedDevice());

				if(respounce.getLastConnectedDevice().equals(ZikOptions.DEVICE_TYPE.CUBA.toString())){
					zikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.CUBA);
				} else if (respounce.getLastConnectedDevice().equals(ZikOptions.DEVICE_TYPE.EVO.toString())){
					zikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.EVO);
				}
			}
		} catch (RetrofitError retrofitError) {
			mCloudOptions.setLastConnected(new LastConnected());
			if (retrofitError.getResponse() != null) {
				try {
					notifyError(retrofitError);

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}

	}

    /**
     * On RetrofitError an empty LikeStatus is stored, so readers do not see the previous preset's
     * status.
     */
    public void getLikeStatus() {
		LikeStatus respounce;

		try {
			LikeStatus likeStatus = mCloudOptions.getLikeStatus();
			respounce = service.getLikeStatus(CloudApi.createCloudUrl(mUrl,
					"get_like_status",
					likeStatus.getPresetGuid(), mApiVersion), getAuthHeader());
			if ((respounce != null) && (!Thread.currentThread().isInterrupted())) {
				mCloudOptions.setLikeStatus(respounce);
			}
		} catch (RetrofitError retrofitError) {
			mCloudOptions.setLikeStatus(new LikeStatus());
			if (retrofitError.getResponse() != null) {
				try {
					notifyError(retrofitError);

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		} finally {
			sendBroadcast("ACTION_GET_LIKE_STATUS");
		}

	}

	/**
	 * The request's like flag picks the "like" or "unlike" path. On error an empty LikeRequest is
	 * stored. No broadcast is sent.
	 */
	public void postLike() {
		LikeRequest respounce;

		try {
			LikeRequest likeRequest = mCloudOptions.getLikeRequest();
			if (likeRequest.isLike()) {
				respounce = service.postLike(CloudApi.createCloudUrl(mUrl,
						"like", likeRequest.getPresetGuid(), mApiVersion), getAuthHeader());
			} else {
				respounce = service.postLike(CloudApi.createCloudUrl(mUrl,
						"unlike", likeRequest.getPresetGuid(), mApiVersion), getAuthHeader());
			}

			if ((respounce != null) && (!Thread.currentThread().isInterrupted())) {
				mCloudOptions.setLikeRequest(respounce);
			}
		} catch (RetrofitError retrofitError) {
			mCloudOptions.setLikeRequest(new LikeRequest());
			if (retrofitError.getResponse() != null) {
				try {
					notifyError(retrofitError);

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		}
	}

	/**
	 * On RetrofitError the stored rating is set to null, so readers must handle null.
	 */
	public void getLikesRating() {
		LikesRating respounce;

		try {
			LikesRating likeRequest = mCloudOptions.getLikesRating();
			respounce = service.getLikeRating(CloudApi.createCloudUrl(mUrl,
					"likes_rating",
					likeRequest.getPresetGuid(), mApiVersion), getAuthHeader());
			if ((respounce != null) && (!Thread.currentThread().isInterrupted())) {
				mCloudOptions.setLikesRating(respounce);
			}
		} catch (RetrofitError retrofitError) {
			mCloudOptions.setLikesRating(null);
			if (retrofitError.getResponse() != null) {
				try {
					notifyError(retrofitError);

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}
		} finally {
			sendBroadcast("ACTION_GET_PRESET_RATING");
		}

	}

	/**
	 * Zips the app log, posts the contact form with the user or demo token, and gets back upload
	 * form fields. It then posts those fields and the zip to the returned URL, and deletes the
	 * zip. A 204 status means the upload was accepted: the log is deleted and logcat starts
	 * writing a fresh one. The status code is kept on the request for the UI, and
	 * "ACTION_HOTLINE_CONTACT" is always sent.
	 */
	public void postContactParrot() {
		try {
			String filename = mContext.getExternalFilesDir(null).getPath()
					+ File.separator + "my_app.log";

			String filenameZipped = mContext.getExternalFilesDir(null).getPath()
					+ File.separator + "my_app.zip";
			String[] files = new String[1];
			files[0] = filename;
			ZipUtil zp = new ZipUtil(files, filenameZipped);
			zp.zip();

			ParrotHotlineRequest pr = mCloudOptions.getParrotHotlineRequest();
			AmazonS3Request amRespounce = service.postContactParrot(
					CloudApi.createCloudUrl(mUrl, "api/contact_parrot",
							null, API_VERSION_V1_2), pr.getEmail(),
					pr.getFirstName(), pr.getName(), pr.getCountry(),
					pr.getProductId(), pr.getPbDescription(),
					pr.getRequestSubject(), pr.getPhoneName(),
					pr.getPhoneOs(), pr.getProductVersion(),
					pr.getAppName(), pr.getAppVersion(),
					pr.getProductSerial(), getUserOrDemoHeader());

			TypedFile file = null;
			File filePicture = null;
			if (!TextUtils.isEmpty(filenameZipped) ) {
				Uri imageUri = Uri.parse(filenameZipped);
				filePicture = new File(imageUri.getPath());
				file = new TypedFile("application/zip", filePicture);
			}

			AmazonS3FormFields ff = amRespounce.getFormParams().getFields();
			Response respounce = service.postAmazonWSReport(amRespounce.getFormParams().getPostUrl(),
					new TypedString(ff.getKey()),
					new TypedString(ff.getAwsAccessKeyId()),
					new TypedString(ff.getAcl()),
					new TypedString(ff.getPolicy()),
					new TypedString(ff.getSignature()), file);
			
			deleteLogFile(filePicture);

			if (respounce != null) {
				pr.setAmazonStatusCode(respounce.getStatus());
				if (respounce.getStatus() == 204) {
					boolean result = new File(filename).delete();
					DLog.e("CUBA SERVICE", "result file delete " + result);
					createLogFile(filename);
				}
			}

		} catch (RetrofitError retrofitError) {
			// A rejected contact request carries errors in an AcessToken-shaped body; they are
			// copied onto the stored request.
			if (retrofitError.getResponse() != null) {
				try {
					AcessToken acessToken = (AcessToken) retrofitError
							.getBodyAs(AcessToken.class);
					ParrotHotlineRequest pr = mCloudOptions
							.getParrotHotlineRequest();
					pr.setErrors(acessToken.getErrors());

				} catch (Exception e) {
					DLog.e(TAG, TAG, e);
				}
			}

			DLog.e(TAG, TAG, retrofitError);
		} finally {
			sendBroadcast("ACTION_HOTLINE_CONTACT");
		}
	}

	/**
	 * A null file is reported as a failed delete rather than throwing.
	 */
	private void deleteLogFile(File filePicture) {
		try {
			boolean result = false;
			if (filePicture != null) {
				result = filePicture.delete();
			}
			DLog.e("CUBA SERVICE", "result fileZip delete " + result);
		} catch (Exception e) {
			DLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Starts a logcat process that writes all tags at verbose level with timestamps into the file.
	 * The process is not waited on.
	 */
	private void createLogFile(String filename) {
		try {
			String str = "logcat -f " + filename + " -v time " + "*:V";

			Runtime.getRuntime().exec(str);

		} catch (IOException e) {
			DLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends product type, firmware and serial from the stored ProductHistory. It returns the
	 * server's result and does not set the sent flag.
	 */
	public boolean postProductHistory() {
		AcessToken acessToken;
		boolean success = false;
		try {
			ProductHistory ph = mCloudOptions.getProductHistory();
			acessToken = service
					.postProductHistory(CloudApi.createCloudUrl(mUrl,
							"api/device_history", null, API_VERSION_V1_2),
							ph.getProductType(), ph.getFirmware(),
							ph.getSerial(), getAuthHeader());
			success = acessToken.isResult();
		} catch (RetrofitError retrofitError) {
			DLog.e(TAG, TAG, retrofitError);

		}
		return success;
	}

	/**
	 * Spaces in the name become %20 for the path segment. With the user-or-demo header the lookup
	 * also works when signed out, if a demo token exists. A response is stored only if the thread
	 * was not interrupted.
	 */
	public void getProfilePresetsByUsername() {
		String username = mCloudOptions.getSearchByUsername();
		String encodedUsername = null;
		try {
			encodedUsername = URLEncoder.encode(username, "utf-8").replace("+",
					"%20");
		} catch (UnsupportedEncodingException e1) {
			DLog.e(TAG, TAG, e1);
		}

		try {
			ProfilePresets respounce = service.getProfilePresetsByUsername(
					CloudApi.createCloudUrl(mUrl,
							"get_profile", encodedUsername, mApiVersion),
					getUserOrDemoHeader());
			if (!Thread.currentThread().isInterrupted()) {
				if (respounce != null) {
					mCloudOptions.setProfilePresetsByUsername(respounce);
				}
			}
		} catch (RetrofitError retrofitError) {
			notifyError(retrofitError);

		} finally {
			sendBroadcast("ACTION_GET_PROFILE_PRESETS_BY_USERNAME");
		}

	}
}
