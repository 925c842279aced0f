/*
 * Models one sound preset: equalizer bands, room size and angle, tag fields (album, artist, genre,
 * song), sharing and ownership data, and many local flags. Fields whose Expose has serialize and
 * deserialize set to false stay out of JSON when Gson is built to require Expose. Two methods turn
 * a preset into query strings: toZikStringDownload carries tags, room and bands, while
 * toZikStringSave carries only tags and an optional id. A copy constructor copies the data and a
 * few local flags, leaving the rest at their defaults.
 */
package com.rennobex.parrotaudiosuite.entity;

import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.constants.SoundRooms;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PresetConfig {

	/**
	 * The possible presetType values; nothing here checks that presetType holds one of them.
	 */
	public static final String PRESET_TYPE_ARTIST = "artist";
	public static final String PRESET_TYPE_USER = "user";

	/**
	 * Skipped in both directions when Gson only handles Expose-annotated fields, so this value
	 * never appears in JSON.
	 */
	@Expose(deserialize = false, serialize = false)
	private int id;

	@Expose(deserialize = false, serialize = false)
	boolean isPreSelected;
	
	@Expose
	@SerializedName("preset_type")
	private String presetType;

	
	@Expose
	private String name;

	@Expose
	@SerializedName("eq_bands")
	private float[] eqBands;

	@Expose
	@SerializedName("room_angle")
	private int roomAngle;

	/**
	 * The SerializedName has no effect while Expose excludes the field; toZikStringSave sends this
	 * value as its id parameter.
	 */
	@Expose(deserialize = false, serialize = false)
	@SerializedName("zik_id")
	int zikId;

	@Expose
	String guid;

	
	@Expose
	String description;
	
	@Expose
	@SerializedName("display_name")
	String displayName; 

	@Expose
	@SerializedName("artist_owner")
	String artistOwner;
	
	@Expose
	String fullname;
	
	@Expose
	@SerializedName("user_guid")
	String userGuid;
	

	@Expose
	@SerializedName("ads_url")
	String adsUrl;
	
	
	@Expose
	@SerializedName("cover_image")
	String coverImage;
	
	@Expose
	@SerializedName("featured_image")
	String featuredImage;
	
	@Expose
	@SerializedName("room_size")
	String roomSize;
	
	@Expose
	String genre;
	
	@Expose
	String artist;
	
	@Expose
	String album;
	
	@Expose
	String song;
	
	@Expose
	boolean shared;

	@Expose(deserialize = false, serialize = false)
	boolean canEdit;

	@Expose(deserialize = false, serialize = false)
	boolean isTagged;

	@Expose(deserialize = false, serialize = false)
	boolean isChanged;

	@Expose(deserialize = false, serialize = false)
	boolean tagsChanged;

	@Expose(deserialize = false, serialize = false)
	boolean isEdited;

	@Expose(deserialize = false, serialize = false)
	boolean isSelected;

	@Expose(deserialize = false, serialize = false)
	String imageSystemPath;

	@Expose(deserialize = false, serialize = false)
	boolean copied;

	@Expose(deserialize = false, serialize = false)
	boolean deleted;

	/**
	 * Starts false in the default constructor and is recomputed from roomSize in the copy
	 * constructor, but setRoomSize does not update it.
	 */
	@Expose(deserialize = false, serialize = false)
	@SerializedName("concert_hall_enabled")
	boolean concertHallEnabled;

	@Expose(deserialize = false, serialize = false)
	boolean needFlip;
	
	@Expose(deserialize = false, serialize = false)
	String previousCoverUrl;
	
	@Expose(deserialize = false, serialize = false)
	String previousFeaturedUrl;
	
	@Expose(deserialize = false, serialize = false)
	String previousDisplayName;
	
	/**
	 * May be null in the field. getZikVersion reports null as "2", but toZikStringDownload reads
	 * the field directly.
	 */
	@Expose
	@SerializedName("zik_version")
	String zikVersion;
	
	@Expose
	boolean liked;

	/**
	 * Builds a 15-slot band array in which slots 0-4 hold the graphic EQ values, slots 5-9 hold
	 * the values below, and slots 10-14 stay 0. roomSize starts empty, so no room or angle goes
	 * into the download string. The name and tag strings start null, so they must be set before
	 * either query builder runs.
	 */
	public PresetConfig() {
		eqBands = new float[15];
		eqBands[0] = 70; // First Graphic EQ
		eqBands[1] = 381; // Second Graphic EQ
		eqBands[2] = 960; // Third Graphic EQ
		eqBands[3] = 2419; // Fourth Graphic EQ
		eqBands[4] = 11000; // Fifth Graphic EQ
		eqBands[5] = 0.3f; // BalBass
		eqBands[6] = 0.8f; // resonance
		eqBands[7] = 1.0f; // bandwidth
		eqBands[8] = 0.8f; // resonance
		eqBands[9] = 0.3f; // bandwidth
		roomSize = "";
		concertHallEnabled = false;
		roomAngle = 0;
	}

	/**
	 * Copies the exposed data plus id, zikId, isTagged and isEdited; canEdit, isSelected, copied,
	 * deleted, the previous values and imageSystemPath keep their defaults. eqBands is the same
	 * array as the source's, so editing the bands on one preset changes both. zikVersion is read
	 * through its getter, so a null source value becomes "2" here. concertHallEnabled is true only
	 * if roomSize is non-null and non-empty.
	 */
	public PresetConfig(PresetConfig cloneConfig) {
		id = cloneConfig.getId();
		presetType = cloneConfig.getPresetType();
		name = cloneConfig.getName();
		eqBands = cloneConfig.getEqBands();
		roomAngle = cloneConfig.getRoomAngle();
		zikId = cloneConfig.getZikId();
		guid = cloneConfig.getGuid();
		description = cloneConfig.getDescription();
		displayName = cloneConfig.getDisplayName();
		artistOwner = cloneConfig.getArtistOwner();
	    fullname = cloneConfig.getFullname();
	    userGuid = cloneConfig.getUserGuid();
	    adsUrl = cloneConfig.getAdsUrl();
	    coverImage = cloneConfig.getCoverImage();
	    featuredImage = cloneConfig.getFeaturedImage();
		roomSize = cloneConfig.getRoomSize();
		genre = cloneConfig.getGenre();
		artist = cloneConfig.getArtist();
		album = cloneConfig.getAlbum();
		song = cloneConfig.getSong();
		shared = cloneConfig.isShared();
		isTagged = cloneConfig.isTagged();
		isEdited = cloneConfig.isEdited();
		zikVersion = cloneConfig.getZikVersion();
		liked = cloneConfig.isLiked();
		concertHallEnabled = !TextUtils.isEmpty(roomSize);
	}

	public String getFeaturedImage() {
		return featuredImage;
	}

	public void setFeaturedImage(String featuredImage) {
		this.featuredImage = featuredImage;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getPresetType() {
		return presetType;
	}

	public boolean isPreSelected() {
		return isPreSelected;
	}

	public void setPreSelected(boolean isPreSelected) {
		this.isPreSelected = isPreSelected;
	}

	public String getPreviousDisplayName() {
		return previousDisplayName;
	}

	public void setPreviousDisplayName(String previousDisplayName) {
		this.previousDisplayName = previousDisplayName;
	}

	public String getPreviousCoverUrl() {
		return previousCoverUrl;
	}

	public void setPreviousCoverUrl(String previousCoverUrl) {
		this.previousCoverUrl = previousCoverUrl;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public String getPreviousFeaturedUrl() {
		return previousFeaturedUrl;
	}

	public void setPreviousFeaturedUrl(String previousFeaturedUrl) {
		this.previousFeaturedUrl = previousFeaturedUrl;
	}

	public void setPresetType(String presetType) {
		this.presetType = presetType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live array rather than a copy; writing through it changes this preset and any
	 * preset copied from it.
	 */
	public float[] getEqBands() {
		return eqBands;
	}

	/**
	 * Joins every band with commas, without a trailing comma. Slots 0-4 are truncated to whole
	 * numbers, slots 5-9 are raised to at least 0.3, and later slots print as floats. With the
	 * default bands the result is 70,381,960,2419,11000,0.3,0.8,1.0,0.8,0.3,0.0,0.0,0.0,0.0,0.0. A
	 * slot-5 value of 0.1 prints as 0.3, and 69.9 in slot 0 prints as 69. A null array throws
	 * NullPointerException.
	 */
	public String getEqString() {
		StringBuilder eqB = new StringBuilder();
		for (int i = 0; i < eqBands.length; i++) {
			if (i <= 4) {
				eqB.append((long)eqBands[i]);
			} else if (i >= 5 && i <= 9) {
				eqB.append(eqBands[i] < 0.3f ? 0.3f : eqBands[i]);
			} else {
				eqB.append(eqBands[i]);
			}
			if (i != eqBands.length - 1){
				eqB.append(",");
			}
		}
		return eqB.toString();
	}

	public void setEqBands(float[] eqBands) {
		this.eqBands = eqBands;
	}

	public int getRoomAngle() {
		return roomAngle;
	}

	public void setRoomAngle(int roomAngle) {
		this.roomAngle = roomAngle;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRoomSize() {
		return roomSize;
	}

	/**
	 * Does not touch concertHallEnabled; any non-empty size makes toZikStringDownload add room and
	 * angle, whatever that flag says.
	 */
	public void setRoomSize(String roomSizes) {
		this.roomSize = roomSizes;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getSong() {
		return song;
	}

	public void setSong(String song) {
		this.song = song;
	}

	public int getZikId() {
		return zikId;
	}

	public void setZikId(int zikId) {
		this.zikId = zikId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getImageSystemPath() {
		return imageSystemPath;
	}

	public void setImageSystemPath(String imageSystemPath) {
		this.imageSystemPath = imageSystemPath;
	}

	public boolean isCopied() {
		return copied;
	}

	public void setCopied(boolean copied) {
		this.copied = copied;
		// Marking the preset as copied drops userGuid; clearing the flag later does not restore
		// it.
		if (copied) {
			userGuid = null;
		}
	}

	public boolean needFlip() {
		return needFlip;
	}

	public void setFlip(boolean needFlip) {
		this.needFlip = needFlip;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public boolean isTagged() {
		return isTagged;
	}

	public void setTagged(boolean isTagged) {
		this.isTagged = isTagged;
	}

	/**
	 * Builds a query string that starts with ?. Each tag is followed by a link flag that is 1 when
	 * the field is non-null and non-empty, else 0. Room and angle are added only for a non-empty
	 * roomSize, with SoundRooms.switchZikInt converting the size. The bands come from getEqString.
	 * With name A&B, empty tags and no room, the output starts ?name=A\&B&album=&link_album=0 and
	 * ends with &equa= and the bands. A null name or tag throws NullPointerException in
	 * escapeSpecialChars.
	 */
	public String toZikStringDownload() {
		StringBuilder sb = new StringBuilder();
		sb.append("?name=").append(escapeSpecialChars(getName())).append("&album=");
		sb.append(escapeSpecialChars(getAlbum())).append("&link_album=");
		sb.append(getIntValueFromBoolean(TextUtils.isEmpty(this.album) ? false : true)).append("&artist=");
		sb.append(escapeSpecialChars(getArtist())).append("&link_artist=");
		sb.append(getIntValueFromBoolean(TextUtils.isEmpty(this.artist) ? false : true)).append("&genre=");
		sb.append(escapeSpecialChars(getGenre())).append("&link_genre=");
		sb.append(getIntValueFromBoolean(TextUtils.isEmpty(this.genre) ? false : true)).append("&song=");
		sb.append(escapeSpecialChars(getSong())).append("&link_song=");
		sb.append(getIntValueFromBoolean(TextUtils.isEmpty(this.song) ? false : true));
		if (!TextUtils.isEmpty(getRoomSize())) {
			sb.append("&room=").append(SoundRooms.switchZikInt(getRoomSize())).append("&angle=")
					.append(getRoomAngle());
		}
		sb.append("&equa=").append(getEqString());
		if (!TextUtils.isEmpty(this.zikVersion)) {
			// Reads the field, not getZikVersion, so a null field adds no modelNumber; any value
			// other than the EVO or CUBA name adds none either.
			if (ZikOptions.DEVICE_TYPE.EVO.toString().equals(this.zikVersion)){
				sb.append("&modelNumber=").append(ZikOptions.DEVICE_TYPE.EVO.toInt());
			} else if (ZikOptions.DEVICE_TYPE.CUBA.toString().equals(this.zikVersion)){
				sb.append("&modelNumber=").append(ZikOptions.DEVICE_TYPE.CUBA.toInt());
			}
		}
		return sb.toString();
	}

	private static int getIntValueFromBoolean(boolean expression) {
		return expression ? 1 : 0;
	}

	/**
	 * Builds the same tag and link-flag query as the download string, but without room, angle,
	 * bands or model. The id goes in only when canEdit is true: canEdit with zikId 7 and name X
	 * gives ?name=X&id=7&album=...; otherwise &album= follows the name directly. The finished
	 * string is logged through DLog.e before it is returned.
	 */
	public  String toZikStringSave() {
		StringBuilder sb = new StringBuilder();
		sb.append("?name=").append(escapeSpecialChars(getName())).append((canEdit ? "&id=" + zikId : ""))
				.append("&album=");
		sb.append(escapeSpecialChars(getAlbum())).append("&link_album=").append(getIntValueFromBoolean(TextUtils.isEmpty(this.album) == false)).append("&artist=");
		sb.append(escapeSpecialChars(getArtist())).append("&link_artist=").append(getIntValueFromBoolean(TextUtils.isEmpty(this.artist) == false)).append("&genre=");
		sb.append(escapeSpecialChars(getGenre())).append("&link_genre=").append(getIntValueFromBoolean(TextUtils.isEmpty(this.genre) == false)).append("&song=");
		sb.append(escapeSpecialChars(getSong())).append("&link_song=").append(getIntValueFromBoolean(TextUtils.isEmpty(this.song) == false));

		DLog.e("com.rennobex.parrotaudiosuite.entity_PresetConfig.java", "toZikStringSave " + sb.toString());
		return sb.toString();
	}

	/**
	 * Puts a backslash before each ampersand, so A&B becomes A\&B; all other characters pass
	 * through unchanged. A null argument throws NullPointerException.
	 */
	private static String escapeSpecialChars(String str) {
		return str.replace("&", "\\&");
	}

	public boolean isEdited() {
		return isEdited;
	}

	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	public String getArtistOwner() {
		return artistOwner;
	}

	public void setArtistOwner(String artistOwner) {
		this.artistOwner = artistOwner;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isConcertHallEnabled() {
		return concertHallEnabled;
	}

	public void setConcertHallEnabled(boolean concertHallEnabled) {
		this.concertHallEnabled = concertHallEnabled;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getAdsUrl() {
		return adsUrl;
	}

	public void setAdsUrl(String adsUrl) {
		this.adsUrl = adsUrl;
	}

	/**
	 * Returns "2" when the field is null, so callers of the getter never see null; the copy
	 * constructor copies this value.
	 */
	public String getZikVersion() {
		return this.zikVersion == null ? "2" :  this.zikVersion;
	}

	public void setZikVersion(String zikVersion) {
		this.zikVersion = zikVersion;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public boolean isTagsChanged() {
		return tagsChanged;
	}

	public void setTagsChanged(boolean tagsChanged) {
		this.tagsChanged = tagsChanged;
	}
}
