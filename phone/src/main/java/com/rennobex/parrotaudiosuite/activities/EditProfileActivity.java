/*
 * Edits the signed-in user's profile: full name, password, description and avatar. Each name edit
 * is checked locally and, when online, sent to CloudManager for an availability check; replies
 * come back as broadcasts to onReceiveAction, and the counter and flags they set decide whether
 * Save may proceed. Save either posts the profile and avatar through CloudManager, passing request
 * and reply objects through the shared CloudOptions, or, when offline, writes them to local
 * tables. The avatar goes from picker or camera to the crop screen, and selectedImage holds the
 * cropped file until it is saved. The receiver is registered only between onResume and onPause.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.database.TableAvatarAdapter;
import com.rennobex.parrotaudiosuite.database.TableDeletedProfile;
import com.rennobex.parrotaudiosuite.database.TableProfileAdapter;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.CustomAlertDialog;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.CheckUserName;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.UpdateProfile;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.entity.UserAvatar;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.FileHelper;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ServerErrorHandler;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Edit Profile activity.
 */
public class EditProfileActivity extends BaseActivity {

	/** The filed used for logging */
	private static final String TAG = "EditProfileActivity";

	/** Max length for full name text */
	private static final int MAX_USERNAME_LENGTH = 32;

	/** Max length for description text */
	private static final int MAX_DESCRIPTION_LENGTH = 255;

	/** Min length for password tex */
	private static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * Request code for the gallery pick; onActivityResult sends it to the same handler as the
	 * camera code.
	 */
	private static final int REQIEST_CODE_GALERY = 1;

	/**
	 * Request code for the camera capture; onActivityResultGallery uses it to take the image from
	 * outputFileUri instead of the result intent.
	 */
	private static final int REQIEST_CODE_CAMERA = 2;

	/**
	 * Bundle key that keeps outputFileUri across activity recreation while the camera app is in
	 * front.
	 */
	private static final String CAMERA_IMAGE_URI = "cameraImageUri";

	/**
	 * Bundle key that keeps the pending cropped image across recreation.
	 */
	private static final String SELECTED_IMAGE = "selectedImage";

	/**
	 * Request code for the runtime storage permission request, matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSIONS_STORAGE = 112;

	/**
	 * FileProvider URI handed to the camera app as its output target; after a successful capture
	 * it becomes selectedImage.
	 */
	Uri outputFileUri;

	/**
	 * After a crop this points to the crop output file (a file URI from createDestinationUri);
	 * null means no new avatar is waiting to be saved.
	 */
	private Uri selectedImage;

	/** CloudOptions instance */
	private CloudOptions mCloudOptions;

	/**
	 * Shared image loader used by displayStoredAvatar for avatars already stored in the profile.
	 */
	private ImageLoader imageLoader;

	/**
	 * Caches in memory and on disk and decodes as RGB_565, two bytes per pixel instead of four.
	 */
	private DisplayImageOptions options;

	/** Edit text for displaying user name */
	private EditText fullnameView;

	/** Edit text for inputing password */
	private EditText passView;

	/** Edit text for inputing password confirmation */
	private EditText confirmPass;

	/** Edit text for inputing profile description */
	private EditText bioView;

	/** The hint for profile description */
	private TextView bioViewCounter;

	/** Button for sending updated information to the server */
	private Button saveButton;

	/** Profile avatar */
	private ImageView avatar;

	/** ParrotProgressDialog instance */
	private ParrotProgressDialog progressDialog;

	/** Instance of UpdateProfile */
	UpdateProfile profileUpdate;

	/** Profile info parsed from profile response */
	private ProfileInfo profile;

	/**
	 * Success dialog; while non-null showSuccsessDialog adds no second one, and saveInfo resets it
	 * so each save can show one.
	 */
	private CustomAlertDialog dialog;

	/** Indicates whether username is available */
	private boolean isUsernameAvail = false;

	/** The IntentFilter instance */
	IntentFilter intentFilter = new IntentFilter();

	/**
	 * Text beside the name field that shows the availability or format result.
	 */
	private TextView serverHint;

	/**
	 * Icon beside the name field: connected icon for an available name, not-connected icon for a
	 * taken or invalid one.
	 */
	private ImageView serverHintImg;

	/**
	 * Number of username checks still waiting for a reply. Typing "ab" then "abc" sends two checks
	 * (counter 2); the first reply brings it to 1 and is ignored, and only the reply that brings
	 * it to 0 updates the hint.
	 */
	int requestNameCounter = 0;

	/**
	 * Set false by a failed local format check or a REQUEST_FAILED broadcast; while false, saving
	 * is refused and late check replies are ignored.
	 */
	boolean validName = true;

	/**
	 * Shared Save listener; saveInfo detaches it during an online save and
	 * onReceiveActionPostProfile reattaches it when the post fails, so a second tap cannot send a
	 * duplicate request.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveInfo();
		}

	};

	/**
	 * Save information to server.
	 */
	private void saveInfo() {
		// Cleared so the success dialog for this save can be shown even if an earlier one was.
		dialog = null;

		String fullname = fullnameView.getText().toString().trim();
		String password = passView.getText().toString().trim();
		String bio = bioView.getText().toString().trim();
		// The confirmation is not trimmed, so fillUpdateProfilePassword compares it as typed
		// against the trimmed password.
		String cPass = confirmPass.getText().toString();
		// Connectivity is read once so that the avatar and the profile fields both take the same
		// online or offline path.
		boolean isInternetOn = NetworkUtil.isNetworkConnected(this);
		// If internet is off - trying to save profile without connection
		if (!isInternetOn
				&& trySaveInfoWithoutConntection(bio, password, cPass,
						fullname)) {
			return;
		}

		// If username is already exist - do not make update request
		if (isUsernameNotAvailable()) {
			ToastManager.show(this, R.string.username_not_avalible);
			return;
		}

		// The password helper has already shown its toast when it returns false.
		if (!fillUpdateProfileFields(bio, password, cPass, fullname)) {
			return;
		}
		// The avatar is handled first: online it gets its own request, offline it is written to
		// the avatar table before the profile is stored.
		setAvatar(isInternetOn);
		profileUpdate.setPassword(password);
		// CloudManager reads this object as the request body, and the reply is read back through
		// getUpdateProfile.
		mCloudOptions.setUpdateProfile(profileUpdate);
		if (isInternetOn) {
			// Send information to the server.
			saveButton.setOnClickListener(null);
			selectedImage = null;
			// The progress dialog is closed by onReceiveActionPostProfile or by onPause.
			displayProgress("", getString(R.string.loading));
			mCloudManager.handleRequest(CloudManager.EVENT_POST_PROFILE_INFO);
		} else {
			// If internet is off - saves information to database
			profile.setDescription(bio);
			mCloudOptions.saveProfile();
			TableProfileAdapter tableProfileAdapter = new TableProfileAdapter(
					this);
			tableProfileAdapter.replaceOrInsert(profile,
					mCloudOptions.getUserToken());
			showSuccsessDialog();
		}
	}

	/**
	 * Tries to save information without connection
	 *
	 * @return "true" when saving has to stop, "false" when only offline
	 *         changes were made and saving may go on
	 */
	private boolean trySaveInfoWithoutConntection(String bio, String password,
			String cPass, String fullname) {
		// Offline cases: with no description and no new image only the alert is shown and true
		// stops the save. With password fields empty and the name empty or unchanged it returns
		// false. Otherwise it alerts, clears the password fields and restores the stored name.
		if (bio.isEmpty() && selectedImage == null) {
			// Inform user about internet connection absence
			AlertDialogManager.showNoInternetAlert(this).show();
		} else {
			if ((password.length() == 0 && cPass.length() == 0)
					&& (fullname.length() == 0 || fullname.equals(profile
							.getFullname()))) {
				return false;
			} else {
				AlertDialogManager.showNoInternetAlert(this).show();
				passView.getText().clear();
				confirmPass.getText().clear();
				// Setting the text runs fullnameTextWatcher again, which checks the restored
				// name's format.
				setFullnameAndSelection();
			}

		}
		return true;
	}

	/**
	 * Checks availability for username.
	 */
	private boolean isUsernameNotAvailable() {
		// True while a check is pending or negative, or when the last format check failed.
		return !isUsernameAvail || !validName;
	}

	/**
	 * Fills the fullname, description and password fields in updating profile
	 * request
	 */
	private boolean fillUpdateProfileFields(String bio, String password,
			String cPass, String fullname) {
		// A new request object for each save, so values from an earlier attempt are not sent
		// again.
		profileUpdate = new UpdateProfile();
		if (fullname.length() != 0 || fullname.length() < MAX_USERNAME_LENGTH) {
			profileUpdate.setFullname(fullname);
		}
		// An empty description is sent as "" so that it can be cleared; text longer than 255
		// characters is left unset, though bioTextWatcher already cuts input to that length.
		if (bio.isEmpty()) {
			profileUpdate.setDescription("");
		} else if (bio.length() <= MAX_DESCRIPTION_LENGTH) {
			profileUpdate.setDescription(bio);
		}
		return fillUpdateProfilePassword(password, cPass);
	}

	/**
	 * Fills the field password
	 *
	 * @param password
	 * @param cPass
	 * @return when verification fails return "false" in another case return
	 *         "true"
	 */
	private boolean fillUpdateProfilePassword(String password, String cPass) {
		// Both fields empty means the password is not being changed. Example: "abc"/"abc" match
		// but 3 < 6, so the length toast shows; "abcdef"/"abcdeg" gives the mismatch toast;
		// "abcdef"/"abcdef" passes.
		if (password.length() != 0 || cPass.length() != 0) {
			if (password.equals(cPass)) {
				if (password.length() >= MIN_PASSWORD_LENGTH) {
					return true;
				} else {
					ToastManager.show(this,
							R.string.invalid_password_length);
					return false;
				}
			} else {
				ToastManager.show(this, getResources().getString(
						R.string.password_dont_match));
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Shows the selected avatar and uploads it, or stores it locally when
	 * offline
	 *
	 * @param isInternetOn
	 */
	private void setAvatar(boolean isInternetOn) {
		// Only a completed crop sets selectedImage, so an image that was picked but not cropped is
		// never uploaded.
		if (selectedImage != null) {
			// selectedImage is a file URI, so getPath gives a file system path that Picasso can
			// load directly.
			Picasso.with(EditProfileActivity.this)
					.load(new File(selectedImage.getPath())).into(avatar);

			setLeftMenuOwnerAvatar(selectedImage);

			UserAvatar userAvatar = new UserAvatar();
			userAvatar.setAvatarImg(selectedImage.getPath());
			userAvatar.setUserGuid(profile.getGuid());
			// The upload request reads the avatar from CloudOptions; its reply comes back as
			// ACTION_POST_USER_AVATAR.
			mCloudOptions.setUserAvatart(userAvatar);
			if (isInternetOn) {
				mCloudManager.handleRequest(CloudManager.EVENT_POST_USER_AVATAR);
			} else {
				// Offline the raw path is stored; displayStoredAvatar later adds the file scheme
				// for such paths.
				profile.setAvatar(selectedImage.getPath());
				TableAvatarAdapter tableAvatarAdapter = new TableAvatarAdapter(
						this);
				tableAvatarAdapter.replaceOrInsert(profile,
						mCloudOptions.getUserToken());
				mCloudOptions.saveProfile();
			}
		}
	}

	/**
	 * Receiver of actions from the CloudManager
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DLog.e("com.rennobex.parrotaudiosuite.activities_EditProfileActivity.java",
					intent.getAction() + "============");
			onReceiveAction(action);
		}

	};

	private void onReceiveAction(String action) {
		switch (action) {

		// A failed request marks the name invalid, which blocks saving until the name is edited
		// again.
		case "REQUEST_FAILED":
			AlertDialogManager.showNoInternetAlert(this).show();
			validName = false;
			break;
		case "ACTION_POST_PROFILE":
			onReceiveActionPostProfile();
			break;
		case "ACTION_DELETE_USER":
			onReceiveActionDeleteUser();
			break;
		case "ACTION_CHECK_USERNAME":
			onReceiveActionCheckUsername();
			break;

		case "ACTION_POST_USER_AVATAR":
			onReceiveActionPostUserAvatar();
			break;

		default:
			break;

		}
	}

	private void onReceiveActionPostUserAvatar() {
		UserAvatar userAvatar = mCloudOptions.getUserAvatart();
		// A null or unsuccessful avatar reply shows nothing.
		if (userAvatar != null && userAvatar.isResult()) {
			showSuccsessDialog();
		}
	}

	private void onReceiveActionCheckUsername() {
		// Decremented first, so the counter holds only the checks still in flight when the next
		// test runs.
		--requestNameCounter;
		CheckUserName respounceStatus = mCloudOptions.getUserNameStatus();
		if (respounceStatus != null) {
			// Both branches need validName, so a reply that arrives after the user has typed an
			// invalid name leaves the error hint in place.
			if (requestNameCounter == 0 && respounceStatus.isResult()
					&& validName) {
				// Only this branch makes the name saveable after an edit.
				isUsernameAvail = true;
				serverHint.setText("");
				fullnameView.setBackgroundResource(AppConfig
						.getImageResourceId(this,
								R.attr.edittext_with_stroke));

				serverHintImg
						.setImageResource(R.drawable.ic_device_connected);
				serverHintImg.setVisibility(View.VISIBLE);
			} else if (requestNameCounter == 0 && validName) {
				// The name is taken: saving stays blocked and the hint says so.
				isUsernameAvail = false;
				fullnameView.setBackgroundResource(AppConfig
						.getImageResourceId(this,
								R.attr.edittext_with_stroke));
				serverHint.setText(getString(R.string.username_not_avalible));

				serverHintImg
						.setImageResource(R.drawable.ic_device_not_connected);
				serverHintImg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onReceiveActionDeleteUser() {
		// Closes the progress shown by the online delete in showAlert.
		dismissProgress();
		User deletedUser = mCloudOptions.getDeletedUser();
		// Only a successful delete reply signs out and closes; on failure the user stays on this
		// screen.
		if (deletedUser != null && deletedUser.isResult()) {
			onDeleteAccount();
		}
	}

	private void onReceiveActionPostProfile() {
		dismissProgress();
		UpdateProfile answer = mCloudOptions.getUpdateProfile();
		// On success the values echoed by the server, not the typed ones, are copied into the
		// stored profile.
		if (null != answer && answer.isResult()) {
			profile.setFullname(answer.getFullname());
			profile.setDescription(answer.getDescription());
			if (selectedImage != null) {
				// Stored as the full URI string, unlike the offline path, which stores the bare
				// file path.
				profile.setAvatar(selectedImage.toString());
			}
			mCloudOptions.saveProfile();
			showSuccsessDialog();
		} else {
			// Makes Save tappable again so the user can retry after a failed post.
			saveButton.setOnClickListener(mClickListener);
			// Only the first server error is shown to the user.
			if (answer != null && answer.getErrors() != null
					&& answer.getErrors().size() > 0) {
				ToastManager.show(getApplicationContext(),
						ServerErrorHandler.getServerErrorMessage(
								answer.getErrors().get(0), this));
			}
		}
	}

	/**
	 * Used to hide a progress dialog box.
	 */
	public void dismissProgress() {
		// Null until the first call to displayProgress.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void displayProgress(String title, String mes) {
		// Replaces the reference, so only the newest progress dialog can be closed through
		// dismissProgress.
		progressDialog = ParrotProgressDialog.show(this, title, mes, true);
	}

	/**
	 * Shows the warning message about account deletion.
	 */
	public void showAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.parrot_alert_dialog, null);
		// Not cancelable: the dialog closes only through the yes or no button.
		alertDialogBuilder.setCancelable(false);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(dialoglayout);
		// Transparent window background so that only the inflated layout's own shape is drawn.
		alertDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		// Shows the yes/no button row of the shared alert layout.
		dialoglayout.findViewById(R.id.btnYesNoContainer).setVisibility(
				View.VISIBLE);

		ParrotTextView message = (ParrotTextView) dialoglayout
				.findViewById(R.id.message);
		message.setText(getResources().getString(R.string.delete_account_warning));

		ParrotButton btnYes = (ParrotButton) dialoglayout
				.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, the user token is queued in the deleted-profile table and the local
				// sign-out happens at once; online, the sign-out waits for the ACTION_DELETE_USER
				// reply.
				if (!NetworkUtil.isNetworkConnected(EditProfileActivity.this)) {
					TableDeletedProfile tableDeletedProfile = new TableDeletedProfile(
							EditProfileActivity.this);
					tableDeletedProfile.insert(mCloudOptions.getUserToken());
					onDeleteAccount();
				} else {
					displayProgress("", getString(R.string.loading));
					mCloudManager.handleRequest(CloudManager.EVENT_DELETE_USER);

				}
				// Runs in both branches, so the warning closes whichever path is taken.
				alertDialog.dismiss();
			}
		});

		ParrotButton btnNo = (ParrotButton) dialoglayout
				.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Actions the receiver accepts; the filter is used only when the receiver is registered in
		// onResume.
		intentFilter.addAction("ACTION_POST_PROFILE");
		intentFilter.addAction("ACTION_DELETE_USER");
		intentFilter.addAction("ACTION_CHECK_USERNAME");
		intentFilter.addAction("ACTION_CHECK_USERNAME_UNAVAIL");
		intentFilter.addAction("ACTION_POST_USER_AVATAR");

		// Shared store that holds the profile, the user token and the request and reply objects
		// passed to CloudManager.
		mCloudOptions = CloudOptions.getInstance(this);
		initActionBar(R.layout.actionbar_profile);

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		TextView editButton = (TextView) findViewById(R.id.edit_button);
		TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.edit_profile));

		editButton.setText(getResources().getString(R.string.delete));
		editButton.setContentDescription(editButton.getText() + " " + button);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlert();
			}
		});
		avatar = (ImageView) findViewById(R.id.avatar);
		// With no stored profile an empty one is created and registered, so later code can call
		// its getters without null checks.
		profile = mCloudOptions.getProfile();
		if (null == profile) {
			profile = new ProfileInfo();
			mCloudOptions.setProfile(profile);
		}
		// Skipped when the activity is recreated from saved state.
		if (!TextUtils.isEmpty(profile.getAvatar())
				&& savedInstanceState == null) {
			DLog.e(TAG, "onCreate" + profile.getAvatar());
			displayStoredAvatar();
		}

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When permissions are missing, the picker is opened later from
				// onRequestPermissionsResult instead of here.
				if (requestStoragePermission()) {
					choisePicture();
				}
			}
		});

		fullnameView = (EditText) findViewById(R.id.edtUserName);
		// At the opening of activity username should be enabled
		isUsernameAvail = true;
		setFullnameAndSelection();
		// Added after the stored name is set, so loading it does not start a check or clear
		// isUsernameAvail.
		fullnameView.addTextChangedListener(fullnameTextWatcher);

		passView = (EditText) findViewById(R.id.edtPass);
		passView.addTextChangedListener(passTextWatcher);

		confirmPass = (EditText) findViewById(R.id.edtPassConf);
		// One watcher serves both password fields; it tells them apart by comparing the Editable
		// it receives.
		confirmPass.addTextChangedListener(passTextWatcher);
		bioView = (EditText) findViewById(R.id.edit_bio);
		bioViewCounter = (TextView) findViewById(R.id.tvDescriptionHint);
		// Added before the stored description is set, so the remaining-character counter reflects
		// it at once.
		bioView.addTextChangedListener(bioTextWatcher);
		if (!TextUtils.isEmpty(profile.getDescription())) {
			bioView.setText(profile.getDescription());
			bioView.setSelection(bioView.getText().length());
		}

		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(mClickListener);

		serverHint = (TextView) findViewById(R.id.username_server_hint);
		serverHintImg = (ImageView) findViewById(R.id.ic_username_server);
		// Hidden until a check result or a local format error is shown.
		serverHintImg.setVisibility(View.INVISIBLE);

		TextView email = (TextView) findViewById(R.id.userEmail);
		email.setText(profile.getEmail());
	}

	/**
	 * Forwards each completed edit of the name field to afterFullnameTextChanged.
	 */
	private TextWatcher fullnameTextWatcher = new TextWatcher() {
		String beforeText;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforeText = s.toString().trim();
		}

		public void afterTextChanged(Editable s) {
			afterFullnameTextChanged(s);
		}
	};

	private void afterFullnameTextChanged(Editable s) {
		// All spaces are stripped, and the length comparison below then rejects any name that had
		// one. Example: "bob smith" becomes "bobsmith", 8 characters against 9, so the error hint
		// shows; a trailing tab is removed by trim and also changes the length.
		String str = s.toString().trim().replaceAll(" ", "");
		// The previous result is cleared before the new text is judged.
		serverHintImg.setVisibility(View.INVISIBLE);
		serverHint.setText("");
		if (!str.contains(" ") && str.length() == s.toString().length()) {
			// 1 to 32 characters is valid; isUsernameAvail stays false until a reply arrives, and
			// an empty field takes the error branch.
			if (str.length() > 0 && str.length() <= MAX_USERNAME_LENGTH) {
				isUsernameAvail = false;
				validName = true;
				// Offline no request is sent, so isUsernameAvail stays false for this edit.
				if (NetworkUtil.isNetworkConnected(this)) {
					++requestNameCounter;
					// Request name avaliability
					mCloudOptions.setCheckName(str);
					mCloudManager.handleRequest(CloudManager.EVENT_CHECK_USERNAME);
				}

			} else {
				validName = false;
				fullnameView.setBackgroundResource(AppConfig
						.getImageResourceId(this,
								R.attr.edittext_with_stroke_error));
				serverHintImg.setVisibility(View.VISIBLE);
				serverHintImg
						.setImageResource(R.drawable.ic_device_not_connected);
				serverHint.setText(getString(R.string.username_not_avalible));
			}
		} else {
			validName = false;

			fullnameView.setBackgroundResource(AppConfig.getImageResourceId(
					this, R.attr.edittext_with_stroke_error));

			serverHintImg.setVisibility(View.VISIBLE);
			serverHintImg.setImageResource(R.drawable.ic_device_not_connected);

			serverHint.setText(getString(R.string.username_not_avalible));
		}
	}

	private boolean requestStoragePermission() {
		// READ_EXTERNAL_STORAGE exists from API 16, so the permission list is built only from
		// there on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			final String readPerm = Manifest.permission.READ_EXTERNAL_STORAGE;
			final String writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			int hasReadPermission = ActivityCompat.checkSelfPermission(this,
					readPerm);
			int hasWritePermission = ActivityCompat.checkSelfPermission(this,
					writePerm);

			List<String> permissions = new ArrayList<>();
			if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(readPerm);
			}
			if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(writePerm);
			}

			// Asks only for the permissions not yet granted; returning false tells the caller not
			// to open the picker now.
			if (!permissions.isEmpty()) {
				String[] params = permissions.toArray(new String[permissions
						.size()]);
				ActivityCompat.requestPermissions(this, params,
						REQUEST_PERMISSIONS_STORAGE);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS_STORAGE) {
			if (grantResults.length > 0) {
				// Only the first result in the array is checked before the picker opens.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					choisePicture();
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void onDeleteAccount() {
		// Clears the token and the profile, reports RESULT_OK to the caller and finishes; the
		// toast uses the application context because this activity is finishing.
		mCloudOptions.clearUserToken();
		mCloudOptions.clearProfile();
		setResult(RESULT_OK);
		finish();
		ToastManager.show(getApplicationContext(),
				getResources().getString(R.string.delete_account_success));
	}

	private void setFullnameAndSelection() {
		// An empty stored name leaves the field as it is.
		if (!TextUtils.isEmpty(profile.getFullname())) {
			fullnameView.setText(profile.getFullname());
			fullnameView.setSelection(fullnameView.getText().length());
		}
	}

	private TextWatcher passTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// The shared watcher picks the field whose Editable changed. An empty field uses 16sp
			// so the hint fits, and typed text uses 18sp.
			EditText target = (confirmPass != null && s == confirmPass.getText())
					? confirmPass : passView;
			if (s.length() == 0) {
				target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else {
				target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		}
	};

	private TextWatcher bioTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the characters left. Example: 200 characters shows "55"; a paste that reaches
			// 300 shows "-45" until afterTextChanged cuts it back, which runs this again and shows
			// "0".
			CharSequence stringToDisaply = String
					.valueOf(MAX_DESCRIPTION_LENGTH - s.length());
			stringToDisaply = "" + stringToDisaply;
			bioViewCounter.setText(stringToDisaply);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			if (s.length() > MAX_DESCRIPTION_LENGTH) {
				// Deleting from index 255 to the end runs the watcher again, but at 255 characters
				// no further cut happens.
				s.delete(MAX_DESCRIPTION_LENGTH, s.length());
			}
		}

	};

	private void showSuccsessDialog() {
		// At most one success dialog per save, even when both the profile and the avatar replies
		// succeed.
		if (dialog == null) {
			try {
				dialog = new CustomAlertDialog();
				Bundle b = new Bundle();
				b.putString("contentText",
						getString(R.string.account_has_been_updated));
				b.putString("positive_button_text",
						getString(R.string.ok).toUpperCase(Locale.getDefault()));
				b.putInt("image",
						R.drawable.ic_device_connected);
				dialog.setArguments(b);
				dialog.setCancelable(false);
				dialog.setListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirming the success dialog closes the editor.
						finish();
					}
				});
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(dialog, "AlertDialogFragment");
				// Allows a commit after onSaveInstanceState; any IllegalStateException from the
				// transaction is caught and logged below.
				ft.commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				DLog.e(TAG, TAG, e);
			}
		}
	}

	@Override
	protected void onResume() {
		// Registration starts here and ends in onPause.
		registerReceiver(receiver, intentFilter);
		super.onResume();
		mAnalytics.trackScreen("Edit Profile");
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog before the activity leaves the foreground.
		dismissProgress();
		unregisterReceiver(receiver);
		mAnalytics.trackTime("Edit Profile", "Profile",
				mTimeTracker.getDuration());
		super.onPause();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_edit_profile;
	}

	public void choisePicture() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_image_source));
		CharSequence[] pictureSource = new CharSequence[] {
				getResources().getString(R.string.choose_photo),
				getResources().getString(R.string.take_a_picture) };

		builder.setItems(pictureSource,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the gallery and item 1 is the camera, in the order of
						// pictureSource.
						switch (which) {
						case 0:
							openGallery();
							break;
						case 1:
							takePhoto();
							break;
						}
					}
				});
		builder.show();
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// A failure to create the file is only logged; the URI below is built in any case.
		File f = FileHelper.createNewFile(this, "CROP_");
		try {
			f.createNewFile();
		} catch (Exception ex) {
			DLog.e("io", ex.getMessage(), ex);
		}
		// The authority must match the FileProvider declared for this app, or getUriForFile throws
		// an exception.
		outputFileUri = FileProvider.getUriForFile(this,
				"com.renrinix.zik2.provider", f);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, REQIEST_CODE_CAMERA);
	}

	private void openGallery() {
		new Intent().setType("image/*");

		// Picks from the device's external images; the chosen item comes back as the result
		// intent's data URI.
		final Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(pickIntent, REQIEST_CODE_GALERY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so a camera result can still be found if the activity is recreated while the camera
		// is open.
		if (outputFileUri != null) {
			outState.putString(CAMERA_IMAGE_URI, outputFileUri.toString());
		}
		if (selectedImage != null) {
			outState.putString(SELECTED_IMAGE, selectedImage.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(CAMERA_IMAGE_URI)) {
			outputFileUri = Uri
					.parse(savedInstanceState.getString(CAMERA_IMAGE_URI));
		}
		if (savedInstanceState.containsKey(SELECTED_IMAGE)) {
			selectedImage = Uri.parse(savedInstanceState
					.getString(SELECTED_IMAGE));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.w(TAG, " resultCode " + resultCode);
		// Reloads the profile if it is not set when a result arrives.
		if (profile == null) {
			profile = mCloudOptions.getProfile();
		}
		// Any non-OK result redisplays the stored avatar; only results other than a cancel also
		// show the no-data toast. The switch below still runs and each handler checks resultCode
		// again.
		if (resultCode != RESULT_OK) {
			if (resultCode != RESULT_CANCELED) {
				ToastManager.show(this, R.string.no_data);
			}

			if (null != profile && !TextUtils.isEmpty(profile.getAvatar())) {
				displayStoredAvatar();
			}
		}
		switch (requestCode) {

		case REQIEST_CODE_CAMERA:
		case REQIEST_CODE_GALERY:
			onActivityResultGallery(requestCode, resultCode, data);
			break;
		// Request code used by the crop library when the crop screen returns.
		case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
			onActivityResultPicCrop(resultCode);
			break;
		}
	}

	/**
	 * Shows the stored avatar. A path stored offline gets the file scheme the loader needs.
	 */
	private void displayStoredAvatar() {
		String stored = profile.getAvatar();
		imageLoader.displayImage(stored.startsWith("/") ? "file://" + stored : stored, avatar, options);
	}

	private void onActivityResultPicCrop(int resultCode) {
		// On success selectedImage already holds the crop destination set in performCrop.
		if (resultCode == RESULT_OK) {
			// With no destination, the stored avatar stays on screen.
			if (selectedImage == null) {
				ToastManager.show(this, R.string.no_data);
				if (null != profile
						&& !TextUtils.isEmpty(profile.getAvatar())) {
					displayStoredAvatar();
				}
			} else {
				DLog.v(TAG, "selectedImage: " + selectedImage.toString());
				Picasso.with(EditProfileActivity.this)
						.load(new File(selectedImage.getPath())).into(avatar);
			}
		} else {
			// The crop output file stays empty when the crop is not completed.
			selectedImage = null;
		}
	}

	private void onActivityResultGallery(int requestCode, int resultCode,
			Intent data) {
		// The camera wrote into outputFileUri; the gallery returns its image as the intent's data.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQIEST_CODE_CAMERA) {
				selectedImage = outputFileUri;
			} else {
				selectedImage = data.getData();
			}
			if (selectedImage != null) {
				// performCrop replaces selectedImage with the crop destination, so the picked
				// image itself is never saved.
				performCrop(selectedImage);
			}
		}
	}

	/**
	 * Crop the image in interactive mode
	 *
	 * @param uri
	 */
	private void performCrop(Uri uri) {
		try {
			// Example: a path "/pics/photo.jpg" gives "/pics/photo_croped.jpg"; that name is only
			// logged, and the real destination comes from FileHelper.
			File imageFileName = new File(uri.getPath());
			String selectedImagePath = FilenameUtils.removeExtension(imageFileName.getPath());
			selectedImagePath = selectedImagePath + "_croped."
					+ FilenameUtils.getExtension(imageFileName.getPath());
			selectedImage = createDestinationUri(selectedImagePath);
			// Square crop with the guidelines shown and 512x512 requested; the result returns to
			// onActivityResult under the crop library's request code.
			CropImage.activity(uri).setOutputUri(selectedImage)
					.setAspectRatio(1, 1).setRequestedSize(512, 512)
					.setGuidelines(CropImageView.Guidelines.ON)
					.setFixAspectRatio(true).start(this);
		} catch (IOException e) {
			DLog.e(TAG, "performCrop: " + e, e);
		} catch (Exception e) {
			DLog.e(TAG, e.getMessage());
		}

	}

	/**
	 * Create destination Uri for croped file
	 *
	 * @return new destination Uri
	 * @throws IOException
	 */
	private Uri createDestinationUri(String path) throws IOException {

		DLog.d(TAG, "createDestinationUri, filename: "+ path);
		// Creates an empty file; an IOException here reaches performCrop, which logs it and does
		// not start the crop.
		File imageFile = FileHelper.createNewFile(this, "CROPPP_");
		imageFile.createNewFile();
		// A file URI, so getPath gives the path that Picasso and UserAvatar use.
		return Uri.fromFile(imageFile);
	}

}
