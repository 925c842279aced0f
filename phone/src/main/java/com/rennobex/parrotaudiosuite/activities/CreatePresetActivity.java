/*
 * Builds or edits a user preset from the preset config held by CloudOptions and the track metadata
 * held by ZikOptions, then stores it in the local preset table and sends it through the Connector.
 * onCreate either clears the config or prefills the form from it. Each onResume re-reads the
 * metadata through updateMetadata, which decides which tag toggles (artist, album, track, genre)
 * are checked and enabled. The save button runs sendInfoToCloud, which may detour through
 * LoginActivity or EditProfileActivity before savePreset. Completion arrives as broadcasts handled
 * by PresetReceiver, or as the preset-saved flag checked in onResume. Either one ends this screen,
 * and the broadcasts also open MyPresetsActivity.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotEditText;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.FileHelper;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity of creation presets.
 */

public class CreatePresetActivity extends BaseActivity {

    /**
     * Log tag; savePreset also uses it as the message of its error log.
     */
    public static final String TAG = CreatePresetActivity.class.getSimpleName();

    /**
     * Preset type values, compared case-insensitively; USER_TYPE is also written onto every preset
     * inserted as new by savePreset.
     */
    private static final String ARTIST_TYPE = "artist";
    private static final String USER_TYPE = "user";
    /**
     * Request codes: gallery and login results are handled in onActivityResult, and the storage
     * code only matches the permission request made in requestStoragePermission.
     */
    private static final int REQIEST_CODE_GALERY = 1;
    private static final int REQIEST_CODE_LOGIN = 3;
    private static final int REQIEST_CODE_EDIT_PROFILE = 6;
    private static final int  REQUEST_PERMISSIONS_STORAGE = 121;

    /**
     * Filled with two actions in onCreate, registered in onResume and unregistered in onPause, so
     * the receiver only sees broadcasts while the screen is resumed.
     */
    IntentFilter mFilter = new IntentFilter();
    private final BroadcastReceiver mReceiver = new PresetReceiver();
    private ZikOptions mZikOptions;
    private CloudOptions mCloudOptions;
    /**
     * Latest metadata snapshot, read in updateMetadata; it stays null until the first onResume,
     * which is why the checked-change listeners fall back to "" when it is null.
     */
    private Metadata mMetadata;
    private ToggleButton mToggleArtistButton, mToggleAlbumButton, mToggleTrackButton, mToggleGenreButton,
            mToggleMakePublicButton;
    private Button mBottomToolbarSaveButton;
    private ParrotEditText mEdtNamePreset;
    private Connector mConnector;
    /**
     * Config object from CloudOptions; the form, the toggle listeners and the save steps all write
     * into this one instance.
     */
    private PresetConfig mPresetConfig;
    private EditText etDescription;
    private TextView mTextView;
    /**
     * Full name of the logged-in profile, refreshed in onCreate, onResume and sendInfoToCloud;
     * when empty, no preset counts as owned and saving asks the user to set a name first.
     */
    private String currentUserName;
    /**
     * File URI that the cropper writes to; set when the gallery returns, then read when the crop
     * result returns.
     */
    private Uri mCropImagedUri;
    private ImageView imgSrc;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private ParrotTextView nameArtist;
    private ParrotTextView nameTrack;
    private ParrotTextView nameAlbum;
    private ParrotTextView nameGenre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation drawer indicator is hidden and the drawer is locked closed, so this
        // screen offers no drawer.
        initActionBar(R.layout.actionbar_main);
        setTitle(getResources().getString(R.string.new_preset));
        hideDrawerIndicator();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // These must match the actions compared in PresetReceiver; the first equals the path that
        // savePreset sends through the Connector.
        mFilter.addAction("/api/audio/preset/save");
        mFilter.addAction("ACTION_CREATE_PRESET");

        mCloudOptions = CloudOptions.getInstance(this);
        mZikOptions = ZikOptions.getInstance(this);
        mConnector = Connector.getInstance(this);

        mEdtNamePreset = (ParrotEditText) findViewById(R.id.edtNamePreset);
        mToggleArtistButton = (ToggleButton) findViewById(R.id.toggleArtist);
        mToggleAlbumButton = (ToggleButton) findViewById(R.id.toggleAlbum);
        mToggleTrackButton = (ToggleButton) findViewById(R.id.toggleTrack);
        mToggleGenreButton = (ToggleButton) findViewById(R.id.toggleGenre);
        mToggleMakePublicButton = (ToggleButton) findViewById(R.id.toggleMakePublic);

        mBottomToolbarSaveButton = (Button) findViewById(R.id.bottom_toolbar_button_next);
        mBottomToolbarSaveButton.setOnClickListener(bottomToolbarSaveListener);

        nameAlbum = (ParrotTextView) findViewById(R.id.nameAlbum);
        nameTrack = (ParrotTextView) findViewById(R.id.nameTrack);
        nameArtist = (ParrotTextView) findViewById(R.id.nameArtist);
        nameGenre = (ParrotTextView) findViewById(R.id.nameGenre);
        imgSrc = (ImageView) findViewById(R.id.imgSrc);
        mTextView =  (TextView) findViewById(R.id.tvDescriptionHint);
        etDescription = (EditText) findViewById(R.id.etDescription);
        
        imageLoader = ImageLoader.getInstance();
        
        // Images are cached in memory and on disk, and show as transparent while loading or on
        // failure, so a missing cover leaves imgSrc blank.
        options = new DisplayImageOptions.Builder()
	  .cacheInMemory(true)
	  .showImageOnFail(android.R.color.transparent)
	  .showImageOnLoading(android.R.color.transparent)
	  .cacheOnDisk(true)
	  .build();
        
        imgSrc.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        nameGenre.setSelected(true);
        nameAlbum.setSelected(true);
        nameTrack.setSelected(true);
        nameArtist.setSelected(true);
        
        // Keeps the remaining-characters hint in mTextView updated as the description changes.
        etDescription.addTextChangedListener(mTextEditorWatcher);

        mPresetConfig = mCloudOptions.getPresetConfig();
        
        if (mCloudOptions.getProfile() != null) {
        	currentUserName = mCloudOptions.getProfile().getFullname();
        }
        
        // With no config there is nothing to edit, so the flow returns to MainActivity and this
        // activity finishes without attaching listeners.
        if (mPresetConfig == null){
        	//No preset to save, go back to the main screen
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();

        } else {
        	// Trace: type "artist" clears; type "user" whose fullname differs from currentUserName
        	// clears; an empty currentUserName always clears. Type "user" owned by the current
        	// user and copied prefills name, description, cover and public flag. An empty type
        	// with a known user changes nothing.
        	String presetType = mPresetConfig.getPresetType();
        	//User create not own preset with not empty fields, for creating new preset need to clear all fields
        	if ((!TextUtils.isEmpty(presetType) && presetCreatedByArtistOrCurrentUser(presetType)) || TextUtils.isEmpty(currentUserName)) {
				clearPresetConfig();
				//User open on edit own preset
			} else if (!TextUtils.isEmpty(mPresetConfig.getPresetType()) && isPresetCreatedByCurrentUser(presetType)
					&& mPresetConfig.isCopied()) {
				//Edit selected own preset
				mEdtNamePreset.setText(mPresetConfig.getName());
				etDescription.setText(mPresetConfig.getDescription());

				imageLoader.displayImage(mPresetConfig.getCoverImage(), imgSrc, options);

				mToggleMakePublicButton.setChecked(mPresetConfig.isShared());
            }
            // Listeners are attached only after any prefill, so the setChecked above does not run
            // the checked-change listener.
            addToggleListeners();
        }
    }
    
    /**
     * True for an artist preset, or for any type not owned by the current user; for example "USER"
     * with a different fullname gives true.
     */
    private boolean presetCreatedByArtistOrCurrentUser(String presetType) {
    	return presetType.equalsIgnoreCase(ARTIST_TYPE) || !isPresetCreatedByCurrentUser(presetType);
    }
    
    /**
     * True only when the type is "user" in any case, a current name exists, and it equals the
     * config's fullname exactly, with case counted.
     */
    private boolean isPresetCreatedByCurrentUser(String presetType) {
    	return presetType.equalsIgnoreCase(USER_TYPE) && !TextUtils.isEmpty(currentUserName) &&
                currentUserName.equals(mPresetConfig.getFullname());
    }

    /**
     * Click listeners keep the artist, album and track dependency and mark the tags as changed.
     * Checked-change listeners copy the metadata value into the config, and they also run when the
     * code calls setChecked.
     */
    public void addToggleListeners() {
        mToggleArtistButton.setOnClickListener(toggleArtistClickListener);
        mToggleArtistButton.setOnCheckedChangeListener(toggleArtistCheckedChangeListener);
        mToggleTrackButton.setOnClickListener(toggleTrackClickListener);
        mToggleTrackButton.setOnCheckedChangeListener(toggleTrackCheckedChangeListener);
        mToggleAlbumButton.setOnClickListener(toggleAlbumClickListener);
        mToggleAlbumButton.setOnCheckedChangeListener(toggleAlbumCheckedChangeListener);
        mToggleGenreButton.setOnClickListener(toggleGenreClickListener);
        mToggleGenreButton.setOnCheckedChangeListener(toggleGenreCheckedChangeListener);
        mToggleMakePublicButton.setOnClickListener(toggleMakePublicClickListener);
        mToggleMakePublicButton.setOnCheckedChangeListener(toggleMakePublicCheckedChangeListener);
        findViewById(R.id.imgChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is still missing, the gallery is opened later from
                // onRequestPermissionsResult once access is granted.
                if (requestStoragePermission()){
                    startGallery();
                }
            }
        });
    }

    /**
     * Resets identity, images, tags, text, artist owner and ads URL to empty strings. Preset type,
     * fullname, zikId, eq bands and the copied flag are left as they were.
     */
    public void clearPresetConfig() {
        mPresetConfig.setGuid("");
        mPresetConfig.setCoverImage("");
        mPresetConfig.setFeaturedImage("");
        mPresetConfig.setArtist("");
        mPresetConfig.setAlbum("");
        mPresetConfig.setSong("");
        mPresetConfig.setGenre("");
        mPresetConfig.setDescription("");
        mPresetConfig.setName("");
        mPresetConfig.setArtistOwner("");
        mPresetConfig.setFeaturedImage("");
        mPresetConfig.setAdsUrl("");
    }

    /**
     * Does nothing when the metadata is null. Otherwise it fills the four tag texts, picks the
     * checked state, applies the enable rules, then the public rule. That order matters, because
     * the later steps can uncheck what the earlier ones checked.
     */
    public void updateMetadata() {
        mMetadata = mZikOptions.getMetadata();
        if (mMetadata != null) {
            nameAlbum.setText(mMetadata.getAlbum());
            nameTrack.setText(mMetadata.getTitle());
            nameArtist.setText(mMetadata.getArtist());
            nameGenre.setText(mMetadata.getGenre());

            DLog.d("CreatePresetActivity",mPresetConfig.isCopied()+"  isCopied");
            // isMetadataChanged is not reached in this branch, so the stored previous metadata is
            // not updated while the preset is a copy.
            if (mPresetConfig.isCopied()) {
                // Restore the tags of the copied preset
                String  artist = mPresetConfig.getArtist(),
                        album = mPresetConfig.getAlbum(),
                        song = mPresetConfig.getSong(),
                        genre = mPresetConfig.getGenre();
                setInitialTogglesState(artist, album, song, genre);
            } else if (isMetadataChanged()) {
                refreshPresetTags();
            } else if (!mPresetConfig.isTagsChanged()) {
                //All following songs has all tags enabled/checked by default
                refreshPresetTags();
            }

            // The enable rules run after the checked state is chosen so that missing or unknown
            // values always end unchecked.
            setToggleButtonsState();
            setTogglePublicState();
        }
    }

    /**
     * Compares the current snapshot with the stored previous one using Metadata.isChanged, then
     * stores the current one as previous for the next call.
     */
    private boolean isMetadataChanged() {
        Metadata previousMetadata = mZikOptions.getPreviousMetadata();
        boolean result = mMetadata.isChanged(previousMetadata);
        mZikOptions.setPreviousMetadata(mMetadata);
        return result;
    }
    
    /**
     * Each tag toggle is checked when its metadata value is non-empty, and public is turned on;
     * the getters must not return null here, since isEmpty is called on them.
     */
    private void refreshPresetTags() {
    	mToggleArtistButton.setChecked(!mMetadata.getArtist().isEmpty());
        mToggleAlbumButton.setChecked(!mMetadata.getAlbum().isEmpty());
        mToggleTrackButton.setChecked(!mMetadata.getTitle().isEmpty());
        mToggleGenreButton.setChecked(!mMetadata.getGenre().isEmpty());
        mToggleMakePublicButton.setChecked(true);
    }

    /**
     * Only touches a toggle when the saved value equals the current metadata. Saved artist "X"
     * with current artist "X" checks it, saved "" with current "" unchecks it, and a mismatch
     * leaves the toggle unchanged.
     */
    private void setInitialTogglesState(String artist, String album, String song, String genre) {
        if (artist != null && artist.equals(mMetadata.getArtist())) {
            mToggleArtistButton.setChecked(!mPresetConfig.getArtist().isEmpty());
        }

        if (album != null && album.equals(mMetadata.getAlbum())) {
            mToggleAlbumButton.setChecked(!mPresetConfig.getAlbum().isEmpty());
        }

        if (song != null && song.equals(mMetadata.getTitle())) {
            mToggleTrackButton.setChecked(!mPresetConfig.getSong().isEmpty());
        }

        if (genre != null && genre.equals(mMetadata.getGenre())) {
            mToggleGenreButton.setChecked(!mPresetConfig.getGenre().isEmpty());
        }
    }

    /**
     * Empty or unknown values disable and uncheck their toggle. The artist block runs after the
     * track and album blocks and overrides them: with title "Song", album "Album" and an empty
     * artist, track and album end disabled and unchecked, and so does public.
     */
    private void setToggleButtonsState() {
        if (mMetadata.getTitle().isEmpty() || isUnknownMetadata(mMetadata.getTitle())) {
            mToggleTrackButton.setEnabled(false);
            mToggleTrackButton.setChecked(false);
        } else {
            mToggleTrackButton.setEnabled(true);
        }

        if (mMetadata.getAlbum().isEmpty() || isUnknownMetadata(mMetadata.getAlbum())) {
            mToggleAlbumButton.setEnabled(false);
            mToggleAlbumButton.setChecked(false);
        } else {
            mToggleAlbumButton.setEnabled(true);
        }

        if (mMetadata.getArtist().isEmpty() || isUnknownMetadata(mMetadata.getArtist())) {
            mToggleArtistButton.setChecked(false);
            mToggleAlbumButton.setChecked(false);
            mToggleTrackButton.setChecked(false);
            mToggleMakePublicButton.setChecked(false);
            mToggleAlbumButton.setEnabled(false);
            mToggleTrackButton.setEnabled(false);
            mToggleArtistButton.setEnabled(false);
        } else {
            mToggleArtistButton.setEnabled(true);
        }

        if (mMetadata.getGenre().isEmpty() || isUnknownMetadata(mMetadata.getGenre())) {
            mToggleGenreButton.setEnabled(false);
            mToggleGenreButton.setChecked(false);
        } else {
            mToggleGenreButton.setEnabled(true);
        }
    }
    

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked, even when both read and write were requested.
        if(requestCode == REQUEST_PERMISSIONS_STORAGE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startGallery();
        }
        // The superclass still receives every permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true below JELLY_BEAN or when both storage permissions are already granted.
     * Otherwise it requests only the missing ones and returns false, and the callback opens the
     * gallery.
     */
    private boolean requestStoragePermission(){
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
            String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int readPermission = ActivityCompat.checkSelfPermission(this, readStorage);
            int writePermission = ActivityCompat.checkSelfPermission(this, writeStorage);

            List<String> listPermissionsNeeded = new ArrayList<>();
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(readStorage);
            }
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(writeStorage);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                String[] permissionsNeeded = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
                ActivityCompat.requestPermissions(this, permissionsNeeded, REQUEST_PERMISSIONS_STORAGE);
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Making the preset public requires the artist or genre tag; with neither checked, public is
     * unchecked and disabled, which also clears the shared flag through its listener.
     */
    private void setTogglePublicState() {
        if (mToggleArtistButton.isChecked() ||
                mToggleGenreButton.isChecked()) {
            mToggleMakePublicButton.setEnabled(true);
        } else {
            mToggleMakePublicButton.setChecked(false);
            mToggleMakePublicButton.setEnabled(false);
        }
    }

    /**
     * Only the metadata is lowercased, so the unknown string resource matches only if it contains
     * no uppercase letters.
     */
    private boolean isUnknownMetadata(String metadata) {
        return metadata.toLowerCase().contains(getResources().getString(R.string.unknown));
    }

    @Override
    public void onBackPressed() {
        // The superclass back handling is not called, so this activity is not finished here;
        // ProducerModeActivity is brought to the front instead.
        Intent intent = new Intent(this, ProducerModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // The receiver is registered before anything else, so save broadcasts sent while resumed
        // are caught.
        registerReceiver(mReceiver, mFilter);
        if (mCloudOptions.getProfile() != null) {
        	currentUserName = mCloudOptions.getProfile().getFullname();
        }
        // A save that completed while this screen was away ends it at once with RESULT_CODE_EXIT;
        // updateMetadata below still runs before the finish takes effect.
        if (mCloudOptions.isPresetSaved()) {
            dismissProgress();
            setResult(RESULT_CODE_EXIT);
            finish();
        }
        updateMetadata();
        
        mAnalytics.trackScreen("Save Preset");
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; the time spent on the screen is reported on
        // leaving.
        unregisterReceiver(mReceiver);
        mAnalytics.trackTime(
        		"Save Preset", 
        		"Producer Mode", 
				mTimeTracker.getDuration());
        super.onPause();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_new_preset;
    }

    /**
     * Replaces missing cover image, image path and eq bands with defaults,
     * resets the zikId of a preset that is not copied to -1
     * and takes the checked tags from the metadata views.
     */

    private void setPresetConfigInitInfo() {
        if (mPresetConfig.getCoverImage() == null) {
            mPresetConfig.setCoverImage("");
        }

        if (mPresetConfig.getImageSystemPath() == null) {
            mPresetConfig.setImageSystemPath("");
        }

        if (mPresetConfig.getEqBands() == null) {
            // Fifteen zeroed values serve as the default band set.
            float[] eqBands = new float[15];
            mPresetConfig.setEqBands(eqBands);
        }

        if (!mPresetConfig.isCopied()) {
            mPresetConfig.setZikId(-1);
        }

        // Tag values come from the displayed text views that updateMetadata filled, and each
        // unchecked tag is stored as an empty string.
        if (mToggleArtistButton.isChecked()) {
            mPresetConfig.setArtist(nameArtist.getText().toString());
        } else {
            mPresetConfig.setArtist("");
        }

        if (mToggleAlbumButton.isChecked()) {
            mPresetConfig.setAlbum(nameAlbum.getText().toString());
        } else {
            mPresetConfig.setAlbum("");
        }

        if (mToggleTrackButton.isChecked()) {
            mPresetConfig.setSong(nameTrack.getText().toString());
        } else {
            mPresetConfig.setSong("");
        }

        if (mToggleGenreButton.isChecked()) {
           mPresetConfig.setGenre(nameGenre.getText().toString());
        } else {
            mPresetConfig.setGenre("");
        }
    }

    /**
     * canEdit holds only for the current user's own "user" preset whose Zik version equals the
     * connected device type. A copied, editable preset updates its row; any other save is inserted
     * as a new user preset with zikId -1, a null guid and the current name and device version.
     */
    private void savePreset() {
        TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(this);
        try {
        	// Presets with a null PresetType field can't be editable
        	//User can edit own presets on the same Zik version
        	boolean canEdit = false;
        	// getZikVersion is non-empty here because sendInfoToCloud fills it in first when it is
        	// empty.
        	if (mPresetConfig.getPresetType() != null && isPresetCreatedByCurrentUser(mPresetConfig.getPresetType()) 
        	        && mPresetConfig.getZikVersion().equals(mZikOptions.getDeviceType().toString())) {
        		canEdit = true;
        	}
        	mPresetConfig.setCanEdit(canEdit);
            // The profile is non-null on this path because sendInfoToCloud already read its full
            // name.
            mPresetConfig.setUserGuid(mCloudOptions.getProfile().getGuid());
            if (mPresetConfig.isCopied() && mPresetConfig.isCanEdit()) {
                tablePresetAdapter.update(mPresetConfig);
            } else {
                mPresetConfig.setZikId(-1);
                mPresetConfig.setGuid(null);
                mPresetConfig.setPresetType(USER_TYPE);
                mPresetConfig.setFullname(currentUserName);
                mPresetConfig.setZikVersion(mZikOptions.getDeviceType().toString());
                tablePresetAdapter.insert(mPresetConfig);
            }
            // displayProgress dismisses any earlier dialog first, so this replaces the one shown
            // by sendInfoToCloud.
            displayProgress("", getString(R.string.loading));
            // The saved flag is reset before sending, so onResume only sees it set by a result
            // that arrives after this save.
            mCloudOptions.setPresetSaved(false);
            mConnector.sendData("/api/audio/preset/save", mPresetConfig.toZikStringSave());
            mWearConnection.sendPresetsToWear(this);
            mWearConnection.sendPresetsImagesToWear(this);
        } catch (Exception e) {
            mBottomToolbarSaveButton.setOnClickListener(bottomToolbarSaveListener);
            dismissProgress();
            DLog.e(TAG, TAG, e);
            ToastManager.show(getApplicationContext(), e.getMessage());
        }
    }

    /**
     * Checks run in order: logged in, else LoginActivity, with a RESULT_OK from it retrying this
     * method; a connection, else a toast; a profile name, else a dialog leading to profile
     * editing; a non-empty trimmed preset name, else a toast.
     */
    private void sendInfoToCloud() {
    	DLog.e("CreatePresetActivity",mCloudOptions.isUserLogined()+"  isUserLogined");
    	if (mCloudOptions.isUserLogined()) {
    		if (mZikOptions.isConnected()) {
        		 currentUserName = mCloudOptions.getProfile().getFullname();
        		 if (TextUtils.isEmpty(currentUserName)) {
        			DLog.e("com.rennobex.parrotaudiosuite.activities_CreatePresetActivity.java","currentUserName"+currentUserName);
        	        //ask the user to set a name before saving
        			createAlertDialogSetName();
        		 } else {
                 
                     String namePreset = mEdtNamePreset.getText().toString().trim();
                     if (namePreset.isEmpty()) {
                         ToastManager.show(this, R.string.preset_name_required);
                     } else {
                         // Removing the listener stops repeated taps from starting a second save;
                         // savePreset puts it back only on failure.
                         mBottomToolbarSaveButton.setOnClickListener(null);
                         setPresetConfigInitInfo();
                         mPresetConfig.setShared(mToggleMakePublicButton.isChecked());
                         mPresetConfig.setName(namePreset);
                         mPresetConfig.setDescription(etDescription.getText().toString().trim());

                         displayProgress("", getString(R.string.loading));
                         mCloudOptions.setPresetSaved(false);
                         // Without the concert hall effect, room size is cleared and the angle set
                         // to 0 before saving.
                         if (!mPresetConfig.isConcertHallEnabled()) {
                             mPresetConfig.setRoomSize("");
                             mPresetConfig.setRoomAngle(0);
                         }
                         if (TextUtils.isEmpty(mPresetConfig.getZikVersion())) {
                             mPresetConfig.setZikVersion(mZikOptions.getDeviceType().toString());
                         }
                         savePreset();
                     }
                 }
             } else {
                 ToastManager.show(this, R.string.no_zik_connection);
             }
        } else {
            DLog.d(TAG, "user is unlogined");

            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQIEST_CODE_LOGIN);
        }
    }

    /**
     * Only one progress dialog is kept, because displayProgress dismisses the previous one before
     * showing a new one; the dialog can be cancelled by back or by touching outside it.
     */
    ParrotProgressDialog progressDialog;
    public void displayProgress(String title, String msg) {
        dismissProgress();
        progressDialog = ParrotProgressDialog.show(this, title, msg);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * The OK button opens EditProfileActivity so a name can be set; closing the dialog any other
     * way just leaves the form open.
     */
    private void createAlertDialogSetName() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.set_username_to_save_preset));
        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	 Intent intent = new Intent(CreatePresetActivity.this, EditProfileActivity.class);
                         startActivityForResult(intent, REQIEST_CODE_EDIT_PROFILE);
                         }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    	
    }
    
    /**
     * Gallery OK starts a crop into a new "CROP_" file, locked to 16:9 and sized 910x512 (910/512
     * is about 1.777, close to 16/9). A finished crop is shown in imgSrc, and its URI and path
     * become the cover, featured image and system path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == REQIEST_CODE_GALERY) {
        	if (resultCode == RESULT_OK) {
                Uri selectedImage = imageReturnedIntent.getData();
                File f = FileHelper.createNewFile(this, "CROP_");
                mCropImagedUri = Uri.fromFile(f);
                CropImage.activity(selectedImage).setOutputUri(mCropImagedUri)
                .setAspectRatio(16, 9).setRequestedSize(910, 512)
                .setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).start(this);
                
        	}
        }
        
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_CANCELED) {
				// Crop was cancelled, nothing to store.
			} else if (mCropImagedUri == null) {
				ToastManager.show(CreatePresetActivity.this, R.string.no_data);
			} else {
                Picasso.with(CreatePresetActivity.this).load(new File(mCropImagedUri.getPath())).into(imgSrc);
                // The crop result is written to the config fetched again from CloudOptions rather
                // than to mPresetConfig.
                PresetConfig pc = mCloudOptions.getPresetConfig();
				pc.setCoverImage(mCropImagedUri.toString());
                pc.setFeaturedImage(mCropImagedUri.toString());
				pc.setImageSystemPath(mCropImagedUri.getPath());
			}
		
        }
        
        // A successful login resumes the save the user started.
        if (requestCode == REQIEST_CODE_LOGIN && resultCode == RESULT_OK) {
            sendInfoToCloud();
        }
        // The superclass still receives every result, including the crop result.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }
   
    /**
     * Opens the system picker on external images; the chosen image returns under
     * REQIEST_CODE_GALERY.
     */
    private void startGallery() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQIEST_CODE_GALERY);
    }
    
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Shows how many of 140 characters remain; 25 typed characters show "115", and text
            // longer than 140 shows a negative number.
            mTextView.setText(String.valueOf(140 - s.length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Left package-visible so savePreset can reattach it after a failed save.
     */
    View.OnClickListener bottomToolbarSaveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            sendInfoToCloud();
        }
    };

    /**
     * Runs only on user taps. Unchecking artist also unchecks track and album, since those depend
     * on it, and setting tags changed makes updateMetadata keep these choices while the metadata
     * stays the same.
     */
    private View.OnClickListener toggleArtistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton toggleArtistButton = (ToggleButton) v;
            if (!toggleArtistButton.isChecked()) {
                mToggleTrackButton.setChecked(false);
                mToggleAlbumButton.setChecked(false);
            }
            mPresetConfig.setTagsChanged(true);
            setTogglePublicState();
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleArtistCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The artist is taken from the metadata, with "" when none has been read yet.
                mPresetConfig.setArtist(mMetadata != null ? mMetadata.getArtist() : "");
            } else {
                mPresetConfig.setArtist("");
            }
        }
    };

    private View.OnClickListener toggleTrackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton toggleTrackButton = (ToggleButton) v;
            // Checking track, or tapping it while album is checked, forces artist on. Turning
            // track off with album still checked keeps artist checked.
            if (toggleTrackButton.isChecked() || mToggleAlbumButton.isChecked()) {
                mToggleArtistButton.setChecked(true);
            }
            mPresetConfig.setTagsChanged(true);
            setTogglePublicState();
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleTrackCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mPresetConfig.setSong(mMetadata != null ? mMetadata.getTitle() : "");
            } else {
                mPresetConfig.setSong("");
            }
        }
    };

    private View.OnClickListener toggleAlbumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton toggleAlbumButton = (ToggleButton) v;
            // Same rule as for track: album or track checked forces artist on.
            if (mToggleTrackButton.isChecked() || toggleAlbumButton.isChecked()) {
                mToggleArtistButton.setChecked(true);
            }
            mPresetConfig.setTagsChanged(true);
            setTogglePublicState();
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleAlbumCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mPresetConfig.setAlbum(mMetadata != null ? mMetadata.getAlbum() : "");
            } else {
                mPresetConfig.setAlbum("");
            }
        }
    };

    private View.OnClickListener toggleGenreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Genre has no dependency on the other tags, but it can still enable or disable the
            // public toggle.
            mPresetConfig.setTagsChanged(true);
            setTogglePublicState();
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleGenreCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               mPresetConfig.setGenre(mMetadata != null ? mMetadata.getGenre() : "");
            } else {
                 mPresetConfig.setGenre("");
            }
        }
    };

    private View.OnClickListener toggleMakePublicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only marks the choice as user-made; the shared value itself is written by the
            // checked-change listener.
            mPresetConfig.setTagsChanged(true);
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleMakePublicCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             // Keeps the shared flag in step with the toggle, including when the code unchecks it.
             mPresetConfig.setShared(isChecked);
        }
    };

    private class PresetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The save-path broadcast ends the screen only when there is no network. With a
            // network this branch does nothing, and the screen waits for ACTION_CREATE_PRESET or
            // the saved flag.
            if (action.equals("/api/audio/preset/save")) {
                if (!NetworkUtil.isNetworkConnected(CreatePresetActivity.this)) {
                    dismissProgress();
                    CreatePresetActivity.this.setResult(RESULT_CODE_EXIT);
                    finish();
                    Intent presetsIntent = new Intent(CreatePresetActivity.this, MyPresetsActivity.class);
                    presetsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(presetsIntent);
                }
            } else if (action.equals("ACTION_CREATE_PRESET")) {
                dismissProgress();
                CreatePresetActivity.this.setResult(RESULT_CODE_EXIT);
                finish();
                Intent presetsIntent = new Intent(CreatePresetActivity.this, MyPresetsActivity.class);
                presetsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(presetsIntent);
            }
        }
    }
}
