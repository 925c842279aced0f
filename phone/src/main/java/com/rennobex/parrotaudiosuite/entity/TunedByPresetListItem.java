/*
 * Holds one entry of a preset list as read from JSON by Gson. Each field takes the value of the
 * JSON key with the same name, or the key given in its SerializedName annotation. The getters and
 * setters read and replace those values with no checks or conversions. The fields are
 * package-private, so code in the same package can also reach them directly, and no field depends
 * on another.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

public class TunedByPresetListItem {
    String guid;
    String album;
    String artist;
    String genre;
    String song;
    String name;

   /**
    * Gson reads this from the snake_case key "zik_version". Without the annotation it would look
    * for "zikVersion" and leave the field null.
    */
   @SerializedName("zik_version")
    String zikVersion;
   @SerializedName("cover_image")
    String coverImage;
   @SerializedName("artist_owner")
    String artistOwner;
   @SerializedName("ads_url")
    String adsUrl;
   /**
    * This is a primitive, so it stays 0 when the key is absent or the object is built by hand.
    * Callers cannot tell a missing type from type 0.
    */
   @SerializedName("preset_type")
    int presetType;

    @SerializedName("featured_image")
    String featuredImage;
    /**
     * The JSON key mixes camel and snake case as "previousCover_image". It must match exactly or
     * the field stays null.
     */
    @SerializedName("previousCover_image")
    String previousCoverImage;
    /**
     * These two have no annotation, so Gson matches the keys "previousArtist" and "needFlip"
     * literally. needFlip defaults to false when its key is absent.
     */
    String previousArtist;
    boolean needFlip;

    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getArtist() {
        return artist;
    }
    public void setArtist(String artist) {
        this.artist = artist;
    }
    public String getGenre() {
        return genre;
    }
    public void setGenre(String genre) {
        this.genre = genre;
    }
    public String getCoverImage() {
        return coverImage;
    }
    /**
     * The parameter name differs from the field, but this writes coverImage, the value read from
     * "cover_image".
     */
    public void setCoverImage(String artistImage) {
        this.coverImage = artistImage;
    }
    public int getPresetType() {
        return presetType;
    }
    public void setPresetType(int presetType) {
        this.presetType = presetType;
    }
    public String getFeaturedImage() {
        return featuredImage;
    }
    public void setFeaturedImage(String featuredImage) {
        this.featuredImage = featuredImage;
    }
    public String getPreviousCoverImage() {
        return previousCoverImage;
    }
    public void setPreviousCoverImage(String previousCoverImage) {
        this.previousCoverImage = previousCoverImage;
    }
    public String getPreviousArtist() {
        return previousArtist;
    }
    public void setPreviousArtist(String previousArtist) {
        this.previousArtist = previousArtist;
    }
    /**
     * These names break the get/set pattern: needFlip() reads the field and setFlip writes it.
     */
    public boolean needFlip() {
        return needFlip;
    }
    public void setFlip(boolean needFlip) {
        this.needFlip = needFlip;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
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
    public String getArtistOwner() {
        return artistOwner;
    }
    public void setArtistOwner(String artistOwner) {
        this.artistOwner = artistOwner;
    }
    public String getFullname() {
        return fullname;
    }
    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
    /**
     * These are declared after the methods that use them, which Java allows. Gson maps them from
     * the keys "description" and "fullname" like the fields above.
     */
    String description;
    String fullname;
    public String getAdsUrl() {
        return adsUrl;
    }
    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }
    public String getZikVersion() {
        return zikVersion;
    }
    public void setZikVersion(String zikVersion) {
        this.zikVersion = zikVersion;
    }
}
