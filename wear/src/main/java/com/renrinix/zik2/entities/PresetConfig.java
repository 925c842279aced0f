package com.renrinix.zik2.entities;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renrinix.zik2.constants.SoundRooms;
import com.renrinix.zik2.utils.DLog;

public class PresetConfig {

    /**
     * Known values for presetType; setPresetType does not check against them.
     */
    public static final String PRESET_TYPE_USER = "user";
    public static final String PRESET_TYPE_ARTIST = "artist";

    @Expose
    @SerializedName("eq_bands")
    private float[] eqBands;

    @Expose
    @SerializedName("room_angle")
    private int roomAngle;

    @Expose
    String song;

    @Expose
    String album;

    @Expose
    String genre;

    @Expose
    @SerializedName("room_size")
    String roomSize;

    @Expose
    String description;

    @Expose
    String guid;

    @Expose
    private String name;

    @Expose
    String artist;

    @Expose
    boolean shared;

    @Expose
    @SerializedName("cover_image")
    String coverImage;

    @Expose
    @SerializedName("featured_image")
    String featuredImage;

    @Expose
    @SerializedName("preset_type")
    private String presetType;

    @Expose
    @SerializedName("zik_version")
    String zikVersion;

    /**
     * From here on, fields marked serialize = false, deserialize = false stay at their Java
     * defaults after a preset is parsed from JSON.
     */
    @Expose(serialize = false, deserialize = false)
    private int id;


    @Expose(serialize = false, deserialize = false)
    @SerializedName("zik_id")
    int zikId;

    @Expose(serialize = false, deserialize = false)
    boolean deleted;

    @Expose(serialize = false, deserialize = false)
    boolean isChanged;

    @Expose(serialize = false, deserialize = false)
    boolean isSelected;

    @Expose(serialize = false, deserialize = false)
    boolean isPreSelected;


    @Expose(serialize = false, deserialize = false)
    boolean forUpdate;

    @Expose(serialize = false, deserialize = false)
    String imageSystemPath;

    @Expose(serialize = false, deserialize = false)
    boolean canEdit;

    @Expose(serialize = false, deserialize = false)
    String previousDisplayName;

    @Expose(serialize = false, deserialize = false)
    String previousCoverUrl;

    @Expose(serialize = false, deserialize = false)
    String previousFeaturedUrl;

    @Expose
    @SerializedName("artist_owner")
    String artistOwner;

    @Expose
    @SerializedName("display_name")
    String displayName;

    /**
     * Not read from JSON; the copy constructor derives it from roomSize instead.
     */
    @Expose(serialize = false, deserialize = false)
    @SerializedName("concert_hall_enabled")
    boolean concertHallEnabled;


    @Expose(serialize = false, deserialize = false)
    boolean needFlip;

    @Expose(serialize = false, deserialize = false)
    boolean isTagged;

    @Expose(serialize = false, deserialize = false)
    boolean isEdited;

    @Expose
    String fullname;

    @Expose
    @SerializedName("ads_url")
    String adsUrl;

    /**
     * Initialize the class from another instance.
     *
     * @param presetConfig - the instance
     */
    public PresetConfig(final PresetConfig presetConfig) {
        // Only the fields listed here are carried over. zikVersion and the local flags (deleted,
        // isChanged, isSelected, isPreSelected, forUpdate, canEdit, needFlip) are not copied. The
        // same holds for imageSystemPath and the previous* values, which keep their defaults.
        this.id = presetConfig.getId();
        this.presetType = presetConfig.getPresetType();
        this.name = presetConfig.getName();
        // The array is shared with the source preset, not cloned. A write to one preset's bands
        // shows in the other.
        this.eqBands = presetConfig.getEqBands();
        this.roomAngle = presetConfig.getRoomAngle();
        this.zikId = presetConfig.getZikId();

        this.guid = presetConfig.getGuid();
        this.description = presetConfig.getDescription();
        this.displayName = presetConfig.getDisplayName();
        this.artistOwner = presetConfig.getArtistOwner();
        this.fullname = presetConfig.getFullname();
        this.adsUrl = presetConfig.getAdsUrl();
        this.coverImage = presetConfig.getCoverImage();
        this.featuredImage = presetConfig.getFeaturedImage();
        this.roomSize = presetConfig.getRoomSize();
        this.genre = presetConfig.getGenre();
        this.artist = presetConfig.getArtist();
        this.album = presetConfig.getAlbum();
        this.song = presetConfig.getSong();
        this.shared = presetConfig.isShared();
        this.isTagged = presetConfig.isTagged();
        this.isEdited = presetConfig.isEdited();
        // Recomputed, not copied: enabled whenever the copied room size is neither null nor empty,
        // whatever the source flag was.
        this.concertHallEnabled = !TextUtils.isEmpty(roomSize);
    }

    /**
     * Initialize the class with init eqBands and status - disable concert hall.
     */
    public PresetConfig() {
        // Fifteen slots. Indexes 0 to 4 hold whole numbers that getEqString prints without
        // decimals, and 5 to 9 start at 0.4. Indexes 10 to 14 keep Java's default 0.0.
        this.eqBands = new float[15];
        this.eqBands[0] = 100.0f;
        this.eqBands[1] = 200.0f;
        this.eqBands[2] = 500.0f;
        this.eqBands[3] = 1000.0f;
        this.eqBands[4] = 6000.0f;
        this.eqBands[5] = 0.4f;
        this.eqBands[6] = 0.4f;
        this.eqBands[7] = 0.4f;
        this.eqBands[8] = 0.4f;
        this.eqBands[9] = 0.4f;
        // Empty rather than null, so it reads as "no room". toZikStringDownload then leaves out
        // room and angle.
        this.roomSize = "";
        this.concertHallEnabled = false;
        this.roomAngle = 0;
    }

    /**
     * Get the string value of the featured image
     * 
     * @return the string value of the featured image
     */
    public String getFeaturedImage() {
        return featuredImage;
    }

    /**
     * Set the string value of the featured image
     * 
     * @param featuredImage - the string value of the featured image
     */
    public void setFeaturedImage(final String featuredImage) {
        this.featuredImage = featuredImage;
    }

    /**
     * Get the value of the id
     * 
     * @return the value of the id
     */
    public int getId() {
        return id;
    }

    /**
     * Set the value of the id
     * 
     * @param id - the value of the id
     */
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * Get the boolean flag of is shared
     * 
     * @return the boolean flag of is shared
     */
    public boolean isShared() {
        return shared;
    }

    /**
     * Set the boolean flag of is shared
     * 
     * @param shared - the boolean flag of is shared
     */
    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Get the preset type. Like artist or user
     * 
     * @return the preset type. Like artist or user
     */
    public String getPresetType() {
        return presetType;
    }

    /**
     * Posdible type: pre-selected
     * 
     * @return the pre-selected
     */
    public boolean isPreSelected() {
        return isPreSelected;
    }
    
    /**
     * Set the pre-selected
     * @param isPreSelected - the pre-selected
     */
    public void setPreSelected(boolean isPreSelected) {
        this.isPreSelected = isPreSelected;
    }

    /**
     * Get the previous display name
     * 
     * @return the previous display name
     */
    public String getPreviousDisplayName() {
        return previousDisplayName;
    }

    /**
     * Set the previous display name
     * 
     * @param previousDisplayName - the previous display name
     */
    public void setPreviousDisplayName(final String previousDisplayName) {
        this.previousDisplayName = previousDisplayName;
    }

    /**
     * Get the previous cover url
     * 
     * @return the previous cover url or null
     */
    public String getPreviousCoverUrl() {
        return previousCoverUrl;
    }

    /**
     * Set the previous cover url
     * 
     * @param previousCoverUrl -  the previous cover url
     */
    public void setPreviousCoverUrl(final String previousCoverUrl) {
        this.previousCoverUrl = previousCoverUrl;
    }

    /**
     * Get the previous featured url
     * 
     * @return the previous featured url
     */
    public String getPreviousFeaturedUrl() {
        return previousFeaturedUrl;
    }

    /**
     * Set the previous featured url
     * 
     * @param previousFeaturedUrl - the previous featured url
     */
    public void setPreviousFeaturedUrl(final String previousFeaturedUrl) {
        this.previousFeaturedUrl = previousFeaturedUrl;
    }

    /**
     * Set the preset type. Like artist or user
     * 
     * @param presetType - the preset type
     */
    public void setPresetType(final String presetType) {
        this.presetType = presetType;
    }

    /**
     * Get the name
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name
     * @param name - the name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Get equalization setting as array. Default values - [100,200,500,1000,6000,0.4,0.4,0.4,0.4,0.4,0,0,0,0,0].
     * 
     * @return equalization setting as array
     */
    public float[] getEqBands() {
        // Returns the stored array itself; changes to its elements change this preset.
        return eqBands;
    }

    /**
     * Get equalization setting as string "5 elements" + "," + "10 elements". 
     * Example for the default values => "100,200,500,1000,6000,0.4,0.4,0.4,0.4,0.4,0.0,0.0,0.0,0.0,0.0"
     * 
     * @return equalization string
     */
    public String getEqString() {
        // Indexes 0 to 4 are cast to long, which truncates toward zero, so 1000.7 prints as
        // "1000". Later indexes use float formatting, so 0.4 prints "0.4" and 0 prints "0.0". An
        // empty array gives an empty string, and a null array throws NullPointerException.
        StringBuilder eqB = new StringBuilder();
        for (int i = 0; i < eqBands.length; i++) {
            if (i <= 4) {
                eqB.append((long) eqBands[i]);
            } else {
                eqB.append(eqBands[i]);
            }
            // Commas go only between values, so the string never ends with one.
            if(i != (eqBands.length - 1)) {
                eqB.append(",");
            }
        }
        return eqB.toString();
    }

    /**
     * Set equalization setting
     * @param eqBands - the equalization setting
     */
    public void setEqBands(final float[] eqBands) {
        // Stores the given reference without copying or checking its length. getEqString still
        // treats the first five entries as whole numbers.
        this.eqBands = eqBands;
    }

    /**
     * Get the angle for concert hall
     * 
     * @return the angle for concert hall
     */
    public int getRoomAngle() {
        return roomAngle;
    }

    /**
     * Set the angle for concert hall
     * @param roomAngle - the angle for concert hall
     */
    public void setRoomAngle(int roomAngle) {
        this.roomAngle = roomAngle;
    }

    /**
     * Get the global unique identificator
     * 
     * @return the global unique identificator
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Set the global unique identificator
     * @param guid - the global unique identificator
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Get the description
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description
     * @param description - the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the room size for concert hall
     * 
     * @return the room size for concert hall
     */
    public String getRoomSize() {
        return roomSize;
    }

    /**
     * Set the room size for concert hall
     * @param roomSize - the room size for concert hall
     */
    public void setRoomSize(String roomSize) {
        // Accepts any string. switchZikInt sends unknown names to room 0, and an empty or null
        // value drops room and angle from the download query. This setter does not update
        // concertHallEnabled.
        this.roomSize = roomSize;
    }

    /**
     * Get the genre name
     * 
     * @return the genre name
     */
    public String getGenre() {
        return genre;
    }

    /**
     * Set the genre name
     * @param genre - the genre name
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Get the artist name
     * 
     * @return the artist name
     */
    public String getArtist() {
        return artist;
    }

    /**
     * Set the artist name
     * @param artist - the artist name
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Get the album name
     * 
     * @return the album name
     */
    public String getAlbum() {
        return album;
    }

    /**
     * Set the album name
     * @param album - the album name
     */
    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Get the song name
     * 
     * @return the song name
     */
    public String getSong() {
        return song;
    }

    /**
     * Set the song name
     * @param song - the song name
     */
    public void setSong(String song) {
        this.song = song;
    }

    /**
     * Get the id of the zik, who own the current settings
     * 
     * @return the id
     */
    public int getZikId() {
        return zikId;
    }

    /**
     * Set the id of the zik, who own the current settings
     * @param zikId  - the id of the zik
     */
    public void setZikId(int zikId) {
        this.zikId = zikId;
    }

    /**
     * Get the is the preset deleted
     * 
     * @return the deleted flag
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Set the is the preset deleted
     * @param deleted - the deleted flag
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Get the is the preset selected by user
     * 
     * @return the selection
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Set the is the preset selected by user
     * @param isSelected - set the selection of the preset
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Get the path to the remote image of the current preset
     * 
     * @return the path to image
     */
    public String getCoverImage() {
        return coverImage;
    }

    /**
     * Set the path to the remote image of the current preset
     * @param coverImage -  the path to image
     */
    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * Get the path to the local image of the current preset
     * 
     * @return the path to the local image of the current preset
     */
    public String getImageSystemPath() {
        return imageSystemPath;
    }

    /**
     * Set the path to the local image of the current preset
     * @param imageSystemPath - the path to the local image of the current preset
     */
    public void setImageSystemPath(String imageSystemPath) {
        this.imageSystemPath = imageSystemPath;
    }

    /**
     * Get the flag is the current object need to update server version
     * 
     * @return the flag is the current object need to update server version
     */
    public boolean isForUpdate() {
        return forUpdate;
    }

    /**
     * Set the flag is the current object need to update server version
     * @param forUpdate - update server version or not
     */
    public void setForUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
    }

    /**
     * Get need to flip status
     * 
     * @return the need to flip status
     */
    public boolean needFlip() {
        return needFlip;
    }

    /**
     * Set need to flip status
     * @param needFlip - the need to flip status
     */
    public void setFlip(boolean needFlip) {
        this.needFlip = needFlip;
    }

    /**
     * Get that the current object was changed
     * 
     * @return the status that the current object was changed
     */
    public boolean isChanged() {
        return isChanged;
    }

    /**
     * Set that the current object was changed
     * @param isChanged -  set that the current object was changed
     */
    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    /**
     * Get the value of social tag or not
     * 
     * @return the value of social tag or not
     */
    public boolean isTagged() {
        return isTagged;
    }

    /**
     * Set the value of social tag or not
     * @param isTagged - the value of social tag or not
     */
    public void setTagged(boolean isTagged) {
        this.isTagged = isTagged;
    }

    /**
     * Create the query string for downloading the preset
     *
     * @return formated query string with names, links, room and equalization
     */
    public String toZikStringDownload() {
        // An unset (null) name, album, artist, genre or song is sent empty. Each link_* flag is 1
        // when its field is non-empty and 0 when it is empty. For example, album "Live" with the
        // other fields empty gives "&album=Live&link_album=1" and "&artist=&link_artist=0".
        final StringBuilder sb = new StringBuilder();
        sb.append("?name=").append(escapeSpecialChars(getName()))
                .append("&album=").append(escapeSpecialChars(getAlbum()))
                .append("&link_album=").append(getIntValueFromBoolean(!TextUtils.isEmpty(album)))
                .append("&artist=").append(escapeSpecialChars(getArtist()))
                .append("&link_artist=").append(getIntValueFromBoolean(!TextUtils.isEmpty(artist)))
                .append("&genre=").append(escapeSpecialChars(getGenre()))
                .append("&link_genre=").append(getIntValueFromBoolean(!TextUtils.isEmpty(genre)))
                .append("&song=").append(escapeSpecialChars(getSong()))
                .append("&link_song=").append(getIntValueFromBoolean(!TextUtils.isEmpty(song)));

        // Room and angle are sent together, and only when a room size is set. The room number uses
        // switchZikInt numbering, not the *_INDEX constants, so "concert" is sent as room=3.
        if (!TextUtils.isEmpty(getRoomSize())) {
            sb.append("&room=").append(SoundRooms.switchZikInt(getRoomSize()))
                    .append("&angle=").append(getRoomAngle());
        }

        // The equalizer string is always appended last. With the default bands it ends
        // "&equa=100,200,500,1000,6000,0.4,0.4,0.4,0.4,0.4,0.0,0.0,0.0,0.0,0.0".
        sb.append("&equa=").append(getEqString());
        return sb.toString();
    }

    /**
     * Maps true to 1 and false to 0 for the link_* query flags.
     */
    private static int getIntValueFromBoolean(final boolean expression) {
        return expression ? 1 : 0;
    }

    /**
     * Create the query string for saving the preset
     *
     * @return formated query string with names and links
     */
    public String toZikStringSave() {
        // Same fields and null rules as toZikStringDownload, but with no room, angle or equalizer.
        // The id parameter is added right after name only when canEdit is true, for example
        // "?name=A&id=4&album=...".
        final StringBuilder sb = new StringBuilder();
        sb.append("?name=").append(escapeSpecialChars(getName()))
                .append(canEdit ? ("&id=" + zikId) : "")
                .append("&album=").append(escapeSpecialChars(getAlbum()))
                .append("&link_album=").append(getIntValueFromBoolean(!TextUtils.isEmpty(album)))
                .append("&artist=").append(escapeSpecialChars(getArtist()))
                .append("&link_artist=").append(getIntValueFromBoolean(!TextUtils.isEmpty(artist)))
                .append("&genre=").append(escapeSpecialChars(getGenre()))
                .append("&link_genre=").append(getIntValueFromBoolean(!TextUtils.isEmpty(genre)))
                .append("&song=").append(escapeSpecialChars(getSong()))
                .append("&link_song=").append(getIntValueFromBoolean(!TextUtils.isEmpty(song)));

        // Logs the full query string through DLog on every call.
        DLog.e("com.example.audiosuite.entity_PresetConfig.java", "toZikStringSave " + sb.toString());
        return sb.toString();
    }

    /**
     * Only '&' is escaped, as a backslash followed by '&': "Rock & Roll" becomes "Rock \& Roll".
     * '=', spaces and other characters pass unchanged. A null str, a field never set, gives "".
     */
    private static String escapeSpecialChars(final String str) {
        return str == null ? "" : str.replace("&", "\\&");
    }

    /**
     * Get the value of is the current object parametrs was updated
     * 
     * @return the value of is the current object parametrs was updated
     */
    public boolean isEdited() {
        return isEdited;
    }

    /**
     * Set the value of is the current object parametrs was updated
     * @param isEdited - the value of is the current object parametrs was updated
     */
    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    /**
     * Get the artist owner
     * 
     * @return the artist owner
     */
    public String getArtistOwner() {
        return artistOwner;
    }

    /**
     * Set the artist owner
     * @param artistOwner - the artist owner
     */
    public void setArtistOwner(String artistOwner) {
        this.artistOwner = artistOwner;
    }

    /**
     * Get the display name
     * 
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set the display name
     * @param displayName - the display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Get the type of the current room
     * 
     * @return is the concert hall enabled
     */
    public boolean isConcertHallEnabled() {
        // Set only by the copy constructor or this setter. Changing roomSize later does not update
        // it.
        return concertHallEnabled;
    }

    /**
     * Set the type of the current room
     * @param concertHallEnabled is the concert hall enabled
     */
    public void setConcertHallEnabled(boolean concertHallEnabled) {
        this.concertHallEnabled = concertHallEnabled;
    }

    /**
     * Get is the preset can be edited
     * 
     * @return is the preset can be edited
     */
    public boolean isCanEdit() {
        return canEdit;
    }

    /**
     * Set is the preset can be edited
     * @param canEdit - is the preset can be edited
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * Get the full user name
     * 
     * @return the full user name
     */
    public String getFullname() {
        return fullname;
    }

    /**
     * Set the full user name
     * @param fullname - the full user name
     */
    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    /**
     * Get the ads url
     * 
     * @return the ads url
     */
    public String getAdsUrl() {
        return adsUrl;
    }

    /**
     * Set the ads url
     * @param adsUrl - the ads url
     */
    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }

    /**
     * Get the version of zik
     * 
     * @return the version of zik
     */
    public String getZikVersion() {
        return zikVersion;
    }

    /**
     * Set the version of zik
     * @param zikVersion - the version of zik
     */
    public void setZikVersion(String zikVersion) {
        this.zikVersion = zikVersion;
    }

}
