/*
 * Saves PresetConfig objects together with a token as rows of the offline_presets table, and reads
 * rows back selected by a missing guid, by the edited flag or by the deleted flag. insert turns a
 * preset into one value per column, in the table's column order, and runs a positional INSERT ...
 * SELECT. Each fetch method runs a raw query and passes the cursor to parseCursorToList, which
 * builds one OfflinePresetConfig per row through populateObject. The two CREATE TABLE strings
 * define the schema, and the V_17 one holds the liked column that insert and populateObject both
 * use. mDb and getLastIdIncremented are inherited from ADataBase.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.entity.OfflinePresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class TableOfflinePresetAdapter extends ADataBase {

    private static final String TAG = TableOfflinePresetAdapter.class
            .getSimpleName();

    /**
     * Type suffixes for the CREATE TABLE strings. Each one carries the comma that separates it
     * from the next column, which is why the last column is written with a bare " TEXT".
     */
    private static final String TAG_TEXT = " TEXT, ";
    private static final String TAG_INTEGER = " INTEGER, ";
    private static final String COMMA = "' , '";
    private static final String AS = "' AS '";
    /**
     * Query fragments shared by the fetch methods. The surrounding spaces matter because the
     * pieces are joined by plain concatenation.
     */
    private static final String TAG_WHERE = " WHERE ";

    private static final String TAG_SELECT_FROM = "SELECT * from ";

    public TableOfflinePresetAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public static final String TABLE_NAME = "offline_presets";

    /**
     * Column names shared by the CREATE TABLE strings, insert's column array and populateObject's
     * index lookups.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_EQ_BANDS = "eq_bands";
    public static final String KEY_ROOM_ANGLE = "room_angle";
    public static final String KEY_GUID = "guid";
    public static final String KEY_ZIK_ID = "zik_id";
    public static final String KEY_PRESET_TYPE = "preset_type";

    public static final String KEY_ROOM_SIZE = "room_size";

    public static final String KEY_GENRE = "genre";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_ALBUM = "album";
    public static final String KEY_SONG = "song";

    public static final String KEY_DESC = "description";
    public static final String KEY_ZIK_VERSION = "zik_version";

    public static final String KEY_OWNER = "artist_owner";
    public static final String KEY_FULLNAME = "fullname";

    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_ADS_URL = "ads_url";

    public static final String KEY_DELETED = "deleted";
    public static final String KEY_EDITED = "edited";
    public static final String KEY_SHARED = "shared";
    public static final String KEY_TAGGED = "tagged";
    public static final String KEY_LIKED = "liked";
    public static final String KEY_TOKEN = "token";


    public static final String KEY_IMAGE_FEATURED = "featured_image_path";
    public static final String KEY_IMAGE = "image_path";

    /**
     * Schema without the liked column.
     */
    public static final String QUERY_CREATE_TABLE_V_14 =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ( _id TEXT PRIMARY KEY, "
                    + KEY_PRESET_TYPE + TAG_TEXT
                    + KEY_NAME + TAG_TEXT
                    + KEY_EQ_BANDS + TAG_TEXT
                    + KEY_ROOM_ANGLE + TAG_TEXT
                    + KEY_GUID + TAG_TEXT
                    + KEY_ZIK_ID + TAG_INTEGER
                    + KEY_ROOM_SIZE + TAG_INTEGER
                    + KEY_GENRE + TAG_TEXT
                    + KEY_ARTIST + TAG_TEXT
                    + KEY_ALBUM + TAG_TEXT
                    + KEY_SONG + TAG_TEXT
                    + KEY_DESC + TAG_TEXT
                    + KEY_ZIK_VERSION + TAG_TEXT
                    + KEY_OWNER + TAG_TEXT
                    + KEY_FULLNAME + TAG_TEXT
                    + KEY_DISPLAY_NAME + TAG_TEXT
                    + KEY_ADS_URL + TAG_TEXT
                    + KEY_DELETED + TAG_INTEGER
                    + KEY_EDITED + TAG_INTEGER
                    + KEY_SHARED + TAG_INTEGER
                    + KEY_TAGGED + TAG_INTEGER
                    + KEY_TOKEN + TAG_TEXT
                    + KEY_IMAGE_FEATURED + TAG_TEXT
                    + KEY_IMAGE + " TEXT"
                    + ")";

    /**
     * Same columns as V_14 with liked INTEGER added between tagged and token. insert and
     * populateObject both use liked, and insert relies on this exact column order.
     */
    public static final String QUERY_CREATE_TABLE_V_17 =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ( _id TEXT PRIMARY KEY, "
                    + KEY_PRESET_TYPE + TAG_TEXT
                    + KEY_NAME + TAG_TEXT
                    + KEY_EQ_BANDS + TAG_TEXT
                    + KEY_ROOM_ANGLE + TAG_TEXT
                    + KEY_GUID + TAG_TEXT
                    + KEY_ZIK_ID + TAG_INTEGER
                    + KEY_ROOM_SIZE + TAG_INTEGER
                    + KEY_GENRE + TAG_TEXT
                    + KEY_ARTIST + TAG_TEXT
                    + KEY_ALBUM + TAG_TEXT
                    + KEY_SONG + TAG_TEXT
                    + KEY_DESC + TAG_TEXT
                    + KEY_ZIK_VERSION + TAG_TEXT
                    + KEY_OWNER + TAG_TEXT
                    + KEY_FULLNAME + TAG_TEXT
                    + KEY_DISPLAY_NAME + TAG_TEXT
                    + KEY_ADS_URL + TAG_TEXT
                    + KEY_DELETED + TAG_INTEGER
                    + KEY_EDITED + TAG_INTEGER
                    + KEY_SHARED + TAG_INTEGER
                    + KEY_TAGGED + TAG_INTEGER
                    + KEY_LIKED + TAG_INTEGER
                    + KEY_TOKEN + TAG_TEXT
                    + KEY_IMAGE_FEATURED + TAG_TEXT
                    + KEY_IMAGE + " TEXT"
                    + ")";


    /**
     * Recomputes the tagged flag, then writes one row whose id comes from getLastIdIncremented.
     * Any SQL error from execSQL propagates to the caller.
     */
    public void insert(PresetConfig presetConfig, String token) throws Exception {
        DLog.e(TAG, "insert" + presetConfig.toZikStringDownload());
        // Overrides whatever tagged value the caller set. It becomes true when at least one of
        // song, artist, album or genre is non-empty; for example, song "", artist null and album
        // "Live" gives true.
        presetConfig.setTagged(!TextUtils.isEmpty(presetConfig.getSong())
                || !TextUtils.isEmpty(presetConfig.getArtist())
                || !TextUtils.isEmpty(presetConfig.getAlbum())
                || !TextUtils.isEmpty(presetConfig.getGenre()));
        // Lists the columns in the same order as the V_17 table, and the entries of values must
        // match it one for one.
        String[] columns = {
                "_id", KEY_PRESET_TYPE, KEY_NAME, KEY_EQ_BANDS, KEY_ROOM_ANGLE, KEY_GUID,
                KEY_ZIK_ID, KEY_ROOM_SIZE, KEY_GENRE, KEY_ARTIST, KEY_ALBUM, KEY_SONG,
                KEY_DESC, KEY_ZIK_VERSION, KEY_OWNER, KEY_FULLNAME, KEY_DISPLAY_NAME,
                KEY_ADS_URL, KEY_DELETED, KEY_EDITED, KEY_SHARED, KEY_TAGGED, KEY_LIKED,
                KEY_TOKEN, KEY_IMAGE_FEATURED, KEY_IMAGE};
        // Values go through String.valueOf, so a null guid, token or image path is stored as the
        // text "null". The nullable text fields become "" instead, a missing zik version becomes
        // "2", and the booleans become "1" or "0". SQLite's INTEGER affinity turns "1" into the
        // number 1.
        Object[] values = {
                String.valueOf(getLastIdIncremented()),
                String.valueOf(presetConfig.getPresetType()),
                String.valueOf(presetConfig.getName()),
                String.valueOf(presetConfig.getEqString()),
                String.valueOf(presetConfig.getRoomAngle()),
                String.valueOf(presetConfig.getGuid()),
                String.valueOf(presetConfig.getZikId()),
                presetConfig.getRoomSize() != null ? presetConfig.getRoomSize() : "",
                presetConfig.getGenre() != null ? presetConfig.getGenre() : "",
                presetConfig.getArtist() != null ? presetConfig.getArtist() : "",
                presetConfig.getAlbum() != null ? presetConfig.getAlbum() : "",
                presetConfig.getSong() != null ? presetConfig.getSong() : "",
                presetConfig.getDescription() != null ? presetConfig.getDescription() : "",
                presetConfig.getZikVersion() == null ? "2" : String.valueOf(presetConfig.getZikVersion()),
                presetConfig.getArtistOwner() != null ? presetConfig.getArtistOwner() : "",
                presetConfig.getFullname() != null ? presetConfig.getFullname() : "",
                presetConfig.getDisplayName() != null ? presetConfig.getDisplayName() : "",
                presetConfig.getAdsUrl() != null ? presetConfig.getAdsUrl() : "",
                presetConfig.isDeleted() ? "1" : "0",
                presetConfig.isEdited() ? "1" : "0",
                presetConfig.isShared() ? "1" : "0",
                presetConfig.isTagged() ? "1" : "0",
                presetConfig.isLiked() ? "1" : "0",
                String.valueOf(token),
                String.valueOf(presetConfig.getFeaturedImage()),
                String.valueOf(presetConfig.getCoverImage())};

        StringBuilder st = new StringBuilder();

        st.append("INSERT INTO ");
        st.append(TABLE_NAME);

        // Builds "SELECT ? AS _id, ? AS preset_type, ..." with one placeholder per column. The
        // INSERT has no column list, so SQLite assigns the selected values by position and ignores
        // the AS names.
        st.append(" SELECT ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                st.append(", ");
            }
            st.append("? AS ").append(columns[i]);
        }


        // Binds values to the placeholders in array order.
        mDb.execSQL(st.toString(), values);

    }

    /**
     * Matches the literal text 'null', which is what insert writes when the preset's guid is null.
     */
    public List<OfflinePresetConfig> fetchCloudUnsync() {
        Cursor cursor = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_GUID + " = 'null'", null);
        return parseCursorToList(cursor);
    }

    /**
     * Returns rows whose edited flag is 1.
     */
    public List<OfflinePresetConfig> fetchAllEdited() {
        Cursor cursor = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_EDITED + " = 1", null);
        return parseCursorToList(cursor);
    }

    /**
     * Returns rows whose deleted flag is 1.
     */
    public List<OfflinePresetConfig> fetchCloudforDelete() {
        Cursor cursor = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_DELETED + " = 1 ", null);
        return parseCursorToList(cursor);
    }


    @Override
    protected List<OfflinePresetConfig> parseCursorToList(Cursor cursor) {
        List<OfflinePresetConfig> list = new ArrayList<OfflinePresetConfig>();
        try {
            while (cursor.moveToNext()) {
                list.add(populateObject(cursor));
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row.
     * getColumnIndexOrThrow throws if a column is missing, as it is in a table built from V_14 (no
     * liked column); parseCursorToList catches that exception.
     */
    private OfflinePresetConfig populateObject(Cursor cursor) {
        int _idIndex = cursor.getColumnIndexOrThrow("_id");
        int preset_typeIndex = cursor.getColumnIndexOrThrow(KEY_PRESET_TYPE);
        int nameIndex = cursor.getColumnIndexOrThrow(KEY_NAME);
        int eq_bandsIndex = cursor.getColumnIndexOrThrow(KEY_EQ_BANDS);
        int room_angleIndex = cursor.getColumnIndexOrThrow(KEY_ROOM_ANGLE);
        int guidIndex = cursor.getColumnIndexOrThrow(KEY_GUID);
        int zik_idIndex = cursor.getColumnIndexOrThrow(KEY_ZIK_ID);
        int room_sizeIndex = cursor.getColumnIndexOrThrow(KEY_ROOM_SIZE);
        int genreIndex = cursor.getColumnIndexOrThrow(KEY_GENRE);
        int artistIndex = cursor.getColumnIndexOrThrow(KEY_ARTIST);
        int albumIndex = cursor.getColumnIndexOrThrow(KEY_ALBUM);
        int songIndex = cursor.getColumnIndexOrThrow(KEY_SONG);
        int descriptionIndex = cursor.getColumnIndexOrThrow(KEY_DESC);
        int zik_versionIndex = cursor.getColumnIndexOrThrow(KEY_ZIK_VERSION);
        int artist_ownerIndex = cursor.getColumnIndexOrThrow(KEY_OWNER);
        int fullnameIndex = cursor.getColumnIndexOrThrow(KEY_FULLNAME);
        int display_nameIndex = cursor.getColumnIndexOrThrow(KEY_DISPLAY_NAME);
        int ads_urlIndex = cursor.getColumnIndexOrThrow(KEY_ADS_URL);
        int _deleteIndex = cursor.getColumnIndexOrThrow(KEY_DELETED);
        int _editedIndex = cursor.getColumnIndexOrThrow(KEY_EDITED);
        int _sharedIndex = cursor.getColumnIndexOrThrow(KEY_SHARED);
        int _taggedIndex = cursor.getColumnIndexOrThrow(KEY_TAGGED);
        int _likedIndex = cursor.getColumnIndexOrThrow(KEY_LIKED);
        int _imageIndex = cursor.getColumnIndexOrThrow(KEY_IMAGE);
        int _imageFIndex = cursor.getColumnIndexOrThrow(KEY_IMAGE_FEATURED);
        int _tokenIndex = cursor.getColumnIndexOrThrow(KEY_TOKEN);
        // _id is declared TEXT, but getInt converts the stored digits into an int.
        int _id = cursor.getInt(_idIndex);
        String _preset_type = cursor.getString(preset_typeIndex);
        String _name = cursor.getString(nameIndex);
        // The bands are stored as one comma-separated string from getEqString and split back into
        // floats.
        String[] _eq_bands_s = cursor.getString(eq_bandsIndex).split(",");
        float[] _eq_bands_f = new float[_eq_bands_s.length];
        for (int i = 0; i < _eq_bands_s.length; i++) {
            try {
                // A part that does not parse is logged and its slot keeps the default 0.0. For
                // example, "1.5,x,-2" gives [1.5, 0.0, -2.0].
                _eq_bands_f[i] = Float.valueOf(_eq_bands_s[i]);
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
                DLog.e(TAG, "populateObject eq[i]" + _eq_bands_s[i] + " cursor.getString(eq_bandsIndex)" + cursor.getString(eq_bandsIndex) + " " + i);
            }
        }
        int _room_angle = cursor.getInt(room_angleIndex);

        String _guid = cursor.getString(guidIndex);
        int _zik_id = cursor.getInt(zik_idIndex);
        String _description = cursor.getString(descriptionIndex);
        String _room_size = cursor.getString(room_sizeIndex);
        String _genre = cursor.getString(genreIndex);
        String _artist = cursor.getString(artistIndex);
        String _album = cursor.getString(albumIndex);
        String _song = cursor.getString(songIndex);
        String _zikV = cursor.getString(zik_versionIndex);
        String _fullname = cursor.getString(fullnameIndex);
        String _owner = cursor.getString(artist_ownerIndex);
        String _display_name = cursor.getString(display_nameIndex);
        String _ads_url = cursor.getString(ads_urlIndex);
        String _token = cursor.getString(_tokenIndex);


        // A flag is true only when the stored value is exactly 1.
        boolean is_shared = (cursor.getInt(_sharedIndex) == 1);
        boolean is_delete = (cursor.getInt(_deleteIndex) == 1);
        boolean is_edited = (cursor.getInt(_editedIndex) == 1);
        boolean is_tagged = (cursor.getInt(_taggedIndex) == 1);
        boolean is_liked = (cursor.getInt(_likedIndex) == 1);
        String _image = cursor.getString(_imageIndex);
        String _image_F = cursor.getString(_imageFIndex);

        PresetConfig _presetConfig = new PresetConfig();
        _presetConfig.setId(_id);
        _presetConfig.setZikId(_zik_id);
        _presetConfig.setPresetType(_preset_type);
        _presetConfig.setName(_name);
        _presetConfig.setEqBands(_eq_bands_f);
        _presetConfig.setRoomAngle(_room_angle);
        _presetConfig.setGuid(_guid);
        _presetConfig.setDescription(_description);
        _presetConfig.setZikVersion(_zikV);
        // Concert hall is enabled exactly when room_size is non-empty. insert stores a null room
        // size as "", so such a preset reads back with it disabled.
        _presetConfig.setConcertHallEnabled(!TextUtils.isEmpty(_room_size));
        _presetConfig.setRoomSize(_room_size);
        _presetConfig.setGenre(_genre);
        _presetConfig.setArtist(_artist);
        _presetConfig.setAlbum(_album);
        _presetConfig.setSong(_song);

        _presetConfig.setShared(is_shared);
        _presetConfig.setEdited(is_edited);
        _presetConfig.setDeleted(is_delete);
        _presetConfig.setTagged(is_tagged);
        _presetConfig.setLiked(is_liked);
        _presetConfig.setCoverImage(_image);
        _presetConfig.setFeaturedImage(_image_F);
        _presetConfig.setArtistOwner(_owner);
        _presetConfig.setFullname(_fullname);
        _presetConfig.setDisplayName(_display_name);
        _presetConfig.setAdsUrl(_ads_url);

        // Wraps the preset together with the token stored in its row.
        OfflinePresetConfig offlinePresetConfig = new OfflinePresetConfig();
        offlinePresetConfig.setPresetConfig(_presetConfig);
        offlinePresetConfig.setToken(_token);


        return offlinePresetConfig;
    }


}
