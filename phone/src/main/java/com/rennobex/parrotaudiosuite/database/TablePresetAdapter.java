/*
 * Stores equalizer presets in the SQLite table presets and converts rows to and from PresetConfig
 * objects. New rows are written by insert, which builds an INSERT ... SELECT statement with an id
 * from getLastIdIncremented. Existing rows are changed through ContentValues updates keyed by _id
 * or guid. Deletion is mostly a soft flag that the fetch methods filter out and
 * fetchCloudforDelete returns. Every read runs rawQuery and passes the Cursor to one of three
 * parsers; each parser closes the cursor and builds objects through populateObject. The two
 * version lists are cached in fields that keep their contents until a refresh method runs, and
 * syncGuid, syncZikId and deleteLastPreset act on the row with the highest ROWID, so their result
 * depends on which row was inserted last.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.entity.PresetComparator;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TablePresetAdapter extends ADataBase {

    /**
     * Log tag for every DLog call in this class; it holds the simple name of
     * TableOfflinePresetAdapter, not of this class.
     */
    private static final String TAG = TableOfflinePresetAdapter.class.getSimpleName();
    /**
     * Successive table layouts: V_12 adds featured_image_path, V_13 adds zik_version, V_15 adds
     * liked and V_16 adds user_guid. populateObject looks up all of these columns, so only a table
     * in the V_16 layout can be read without getColumnIndexOrThrow failing.
     */
    public static final String QUERY_CREATE_TABLE_V_11 = "CREATE TABLE presets ( _id TEXT PRIMARY KEY, preset_type TEXT, name TEXT, eq_bands TEXT, room_angle TEXT, guid TEXT, zik_id INTEGER, room_size INTEGER, genre TEXT, artist TEXT, album TEXT, song TEXT, description TEXT, artist_owner TEXT, fullname TEXT, display_name TEXT, ads_url TEXT, deleted INTEGER, edited INTEGER, shared INTEGER, tagged INTEGER, image_path TEXT)";
    public static final String QUERY_CREATE_TABLE_V_12 = "CREATE TABLE presets ( _id TEXT PRIMARY KEY, preset_type TEXT, name TEXT, eq_bands TEXT, room_angle TEXT, guid TEXT, zik_id INTEGER, room_size INTEGER, genre TEXT, artist TEXT, album TEXT, song TEXT, description TEXT, artist_owner TEXT, fullname TEXT, display_name TEXT, ads_url TEXT, deleted INTEGER, edited INTEGER, shared INTEGER, tagged INTEGER, featured_image_path TEXT, image_path TEXT)";
    public static final String QUERY_CREATE_TABLE_V_13 = "CREATE TABLE presets ( _id TEXT PRIMARY KEY, preset_type TEXT, name TEXT, eq_bands TEXT, room_angle TEXT, guid TEXT, zik_id INTEGER, room_size INTEGER, genre TEXT, artist TEXT, album TEXT, song TEXT, description TEXT, zik_version TEXT, artist_owner TEXT, fullname TEXT, display_name TEXT, ads_url TEXT, deleted INTEGER, edited INTEGER, shared INTEGER, tagged INTEGER, featured_image_path TEXT, image_path TEXT)";
    public static final String QUERY_CREATE_TABLE_V_15= "CREATE TABLE presets ( _id TEXT PRIMARY KEY, preset_type TEXT, name TEXT, eq_bands TEXT, room_angle TEXT, guid TEXT, zik_id INTEGER, room_size INTEGER, genre TEXT, artist TEXT, album TEXT, song TEXT, description TEXT, zik_version TEXT, artist_owner TEXT, fullname TEXT, display_name TEXT, ads_url TEXT, deleted INTEGER, edited INTEGER, shared INTEGER, tagged INTEGER, liked INTEGER, featured_image_path TEXT, image_path TEXT)";
    public static final String QUERY_CREATE_TABLE_V_16= "CREATE TABLE presets ( _id TEXT PRIMARY KEY, preset_type TEXT, name TEXT, eq_bands TEXT, room_angle TEXT, guid TEXT, zik_id INTEGER, room_size INTEGER, genre TEXT, artist TEXT, album TEXT, song TEXT, description TEXT, zik_version TEXT, artist_owner TEXT, fullname TEXT, user_guid TEXT, display_name TEXT, ads_url TEXT, deleted INTEGER, edited INTEGER, shared INTEGER, tagged INTEGER, liked INTEGER, featured_image_path TEXT, image_path TEXT)";

    /**
     * Table name shared by every query here and returned by getTableName for the base class; the
     * _id column has no constant and is written literally.
     */
    public static final String TABLE_NAME = "presets";
    public static final String KEY_PRESET_TYPE = "preset_type";
    public static final String KEY_NAME = "name";
    public static final String KEY_EQ_BANDS = "eq_bands";
    public static final String KEY_ROOM_ANGLE = "room_angle";
    public static final String KEY_GUID = "guid";
    public static final String KEY_ZIK_ID = "zik_id";
    public static final String KEY_ZIK_VERSION = "zik_version";
    public static final String KEY_ROOM_SIZE = "room_size";
    public static final String KEY_GENRE = "genre";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_ALBUM = "album";
    public static final String KEY_SONG = "song";
    public static final String KEY_DESC = "description";
    public static final String KEY_OWNER = "artist_owner";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_USER_GUID = "user_guid";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_ADS_URL = "ads_url";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_EDITED = "edited";
    public static final String KEY_SHARED = "shared";
    public static final String KEY_TAGGED = "tagged";
    public static final String KEY_LIKED = "liked";
    public static final String KEY_IMAGE_FEATURED = "featured_image_path";
    public static final String KEY_IMAGE = "image_path";

    private static final String TAG_CREATE_TABLE = "CREATE TABLE ";
    private static final String TAG_TEXT = " TEXT, ";
    private static final String TAG_INTEGER = " INTEGER, ";
    private static final String TAG_TEXT_END = " TEXT)";
    private static final String TAG_TEXT_PRIMARY = " TEXT PRIMARY KEY, ";
    /**
     * Appended after the table name so the query returns only the most recent row by ROWID;
     * syncGuid, getLastRow and syncZikId read that single value.
     */
    private static final String TAG_ORDER_BY = " order by ROWID DESC limit 1";
    private static final String TAG_WHERE = " WHERE ";
    private static final String TAG_SELECT_ROWID = "SELECT ROWID from ";
    private static final String TAG_SELECT_FROM = "SELECT * from ";
    /**
     * Spaces on both sides let it sit directly after a column name and before further SQL text.
     */
    private static final String ZERO = " = 0 ";
    /**
     * Closes one quoted value and opens the next, so with AS each field is emitted as 'value' AS
     * 'column', for example 'Rock' AS 'name' , '.
     */
    private static final String COMMA = "' , '";
    private static final String AS = "' AS '";
    private static final String ROWS_AFFECTED = "rows affected= ";

    /**
     * Constructor
     *
     * @param context The Context within which to work
     */
    public TablePresetAdapter(final Context context) {
        super(context);
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Update a preset. Mark this preset as deleted using the row id as identifier
     *
     * @param id Preset row id
     */

    public void updateforDelete(final String id) {
        // Soft delete: the row stays, drops out of fetchAll, existsGUID and the version lists, and
        // is returned by fetchCloudforDelete. An unknown id updates no row and raises no error.
        DLog.e(TAG, "updateforDelete " + id);
        ContentValues cv = new ContentValues();
        cv.put(KEY_DELETED, 1);
        mDb.update(TABLE_NAME, cv, "_id" + "=?", new String[]{id});
    }

    /**
     * Update a preset. Mark this preset as edited using the guid as identifier.
     *
     * @param guid preset's guid
     */
    public void updateforEdit(final String guid, boolean isEdited) {
        // Every row sharing this guid gets the flag, stored as 1 for true and 0 for false.
        final ContentValues cv = new ContentValues();
        cv.put(KEY_EDITED, isEdited == true ? 1 : 0);
        mDb.update(TABLE_NAME, cv, KEY_GUID + "=?", new String[]{guid});
    }

    /**
     * insert a preset in database
     *
     * @param presetConfig
     */
    public void insert(PresetConfig presetConfig) throws Exception {

        // getName must not return null, because replace is called on it directly further down.
        DLog.e(TAG, "insert" + presetConfig.toZikStringDownload());

        // tagged is recomputed from the metadata and overrides any value the caller set: it is
        // true when at least one of song, artist, album or genre is non-empty. update applies the
        // same rule.
        presetConfig.setTagged(!TextUtils.isEmpty(presetConfig.getSong()) || !TextUtils.isEmpty(presetConfig.getArtist())
                || !TextUtils.isEmpty(presetConfig.getAlbum()) || !TextUtils.isEmpty(presetConfig.getGenre()));
        // The id is taken before the statement runs; it becomes the quoted _id value and, after
        // execSQL succeeds, the object's id.
        long lastId = getLastIdIncremented();
        StringBuilder st = new StringBuilder();
        // INSERT INTO ... SELECT has no column list, so values land by position and the AS aliases
        // do not map them. The append order must therefore follow the V_16 column order. Free-text
        // fields have single quotes doubled, for example O'Neil becomes O''Neil. Optional text
        // that is null becomes an empty string, and a null zik version becomes "2". A null guid or
        // image path is appended by StringBuilder as the text null, which is the value
        // fetchCloudUnsync looks for. Flags are written as quoted '1' or '0'; the INTEGER columns
        // convert them to numbers.
        st.append("INSERT INTO ")
                .append(getTableName())
                .append(" SELECT ")
                .append("'" + lastId + AS)
                .append("_id")
                .append(COMMA)
                .append(presetConfig.getPresetType())
                .append(AS)
                .append(KEY_PRESET_TYPE)
                .append(COMMA)
                .append(presetConfig.getName().replace("'", "''"))
                .append(AS)
                .append(KEY_NAME)
                .append(COMMA)
                .append(presetConfig.getEqString())
                .append(AS)
                .append(KEY_EQ_BANDS)
                .append(COMMA)
                .append(presetConfig.getRoomAngle())
                .append(AS)
                .append(KEY_ROOM_ANGLE)
                .append(COMMA)
                .append(presetConfig.getGuid())
                .append(AS)
                .append(KEY_GUID)
                .append(COMMA)
                .append(presetConfig.getZikId())
                .append(AS)
                .append(KEY_ZIK_ID)
                .append(COMMA)
                .append(presetConfig.getRoomSize() != null ? presetConfig.getRoomSize() : "")
                .append(AS)
                .append(KEY_ROOM_SIZE)
                .append(COMMA)
                .append(presetConfig.getGenre() != null ? presetConfig.getGenre().replace("'", "''") : "")
                .append(AS)
                .append(KEY_GENRE)
                .append(COMMA)
                .append(presetConfig.getArtist() != null ? presetConfig.getArtist().replace("'", "''") : "")
                .append(AS)
                .append(KEY_ARTIST)
                .append(COMMA)
                .append(presetConfig.getAlbum() != null ? presetConfig.getAlbum().replace("'", "''") : "")
                .append(AS)
                .append(KEY_ALBUM)
                .append(COMMA)
                .append(presetConfig.getSong() != null ? presetConfig.getSong().replace("'", "''") : "")
                .append(AS)
                .append(KEY_SONG)
                .append(COMMA)
                .append(presetConfig.getDescription() != null ? presetConfig.getDescription().replace("'", "''") : "")
                .append(AS)
                .append(KEY_DESC)
                .append(COMMA)
                .append(presetConfig.getZikVersion() != null ? presetConfig.getZikVersion() : "2")
                .append(AS)
                .append(KEY_ZIK_VERSION)
                .append(COMMA)
                .append(presetConfig.getArtistOwner() != null ? presetConfig.getArtistOwner().replace("'", "''") : "")
                .append(AS)
                .append(KEY_OWNER)
                .append(COMMA)
                .append(presetConfig.getFullname() != null ? presetConfig.getFullname().replace("'", "''") : "")
                .append(AS)
                .append(KEY_FULLNAME)
                .append(COMMA)
                .append(presetConfig.getUserGuid() != null ? presetConfig.getUserGuid() : "")
                .append(AS)
                .append(KEY_USER_GUID)
                .append(COMMA)
                .append(presetConfig.getDisplayName() != null ? presetConfig.getDisplayName().replace("'", "''") : "")
                .append(AS)
                .append(KEY_DISPLAY_NAME)
                .append(COMMA)
                .append(presetConfig.getAdsUrl() != null ? presetConfig.getAdsUrl().replace("'", "''") : "")
                .append(AS)
                .append(KEY_ADS_URL)
                .append(COMMA)
                .append(presetConfig.isDeleted() ? 1 : 0)
                .append(AS)
                .append(KEY_DELETED)
                .append(COMMA)
                .append(presetConfig.isEdited() ? 1 : 0)
                .append(AS)
                .append(KEY_EDITED)
                .append(COMMA)
                .append(presetConfig.isShared() ? 1 : 0)
                .append(AS)
                .append(KEY_SHARED)
                .append(COMMA)
                .append(presetConfig.isTagged() ? 1 : 0)
                .append(AS)
                .append(KEY_TAGGED)
                .append(COMMA)
                .append(presetConfig.isLiked() ? 1 : 0)
                .append(AS)
                .append(KEY_LIKED)
                .append(COMMA)
                .append(presetConfig.getFeaturedImage())
                .append(AS)
                .append(KEY_IMAGE_FEATURED)
                .append(COMMA)
                .append(presetConfig.getCoverImage())
                .append(AS)
                .append(KEY_IMAGE)
                .append("'");


        // If execSQL throws, setId is skipped and the caller receives the exception.
        mDb.execSQL(st.toString());
        // The long id is narrowed to int before it is stored in the object.
        presetConfig.setId((int) lastId);
    }

    /**
     * Delete all preset in database
     *
     * @return number of preset deleted
     */
    @Override
    public int deleteAll() {
        // Hard delete of every row, soft-deleted ones included; the cached version lists keep
        // their contents until a refresh method runs.
        return mDb.delete(TABLE_NAME, null, null);
    }

    /**
     * Test if presets exists using the guid identification
     *
     * @param uuid preset's uuid
     * @return Boolean
     */
    public boolean existsGUID(final String uuid) {

        // The guid is bound as a parameter; String.valueOf turns a null uuid into the text null,
        // which matches rows whose guid was stored that way. Soft-deleted rows are not counted.
        final Cursor c = mDb.rawQuery("select 1 from " + TABLE_NAME +
                TAG_WHERE + KEY_GUID + "=? and " + KEY_DELETED + ZERO, new String[]{String.valueOf(uuid)});
        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    /**
     * Zero means no device id, so the method returns false without querying. Otherwise the id is
     * concatenated as a number and soft-deleted rows are ignored.
     */
    public boolean existsZikId(final int zik_id) {
        boolean exists = false;
        if (zik_id != 0) {
            final Cursor c = mDb.rawQuery("select 1 from " + TABLE_NAME +
                    TAG_WHERE + KEY_ZIK_ID + "=" + zik_id + " and " + KEY_DELETED + ZERO, null);
            exists = (c.getCount() > 0);
            c.close();
        }
        return exists;
    }

    /**
     * Get a list of all presets
     *
     * @return List of presets
     */
    @Override
    public List<PresetConfig> fetchAll() {

        // Only rows not soft-deleted are loaded; the order then comes from PresetComparator, not
        // from the query.
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_DELETED + ZERO, null);
        List<PresetConfig> pp =  parseCursorToList(c);
        Collections.sort(pp, new PresetComparator());
        return pp;
    }

    /**
     * Returns the first matching row or null, and does not skip soft-deleted rows.
     */
    public PresetConfig fetchByGuid(String guid) {
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + " WHERE " + KEY_GUID + " = ?",
                new String[]{String.valueOf(guid)});
        return parseCursorToObj(c);
    }

    /**
     * Like fetchByGuid but matches zik_id; the id is bound as a string. Soft-deleted rows are not
     * skipped.
     */
    public PresetConfig fetchByZikId(String id) {
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + " WHERE " + KEY_ZIK_ID + " = ?",
                new String[]{String.valueOf(id)});
        return parseCursorToObj(c);
    }


    /**
     * Get a thread-safe queue of all PresetConfigs
     *
     * @return Queue of PresetConfig
     */
    public Queue<PresetConfig> fetchAllAsQueue() {
        // Same rows as fetchAll but left in query order, in a ConcurrentLinkedQueue.
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_DELETED + ZERO, null);
        return parseCursorToQueue(c);
    }

    /**
     * Get all presets that does not contains a guid.
     *
     * @return List of presets
     */
    public List<PresetConfig> fetchCloudUnsync() {

        // Matches the four-letter text null written by insert for a missing guid, not SQL NULL.
        // Soft-deleted rows are included.
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + " WHERE " + KEY_GUID + " = 'null'", null);
        return parseCursorToList(c);
    }

    /**
     * get all presets marked as edited.
     *
     * @return List of presetConfig
     */
    public List<PresetConfig> fetchAllEdited() {

        // Soft-deleted rows are included if their edited flag is 1.
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + " WHERE " + KEY_EDITED + " = 1", null);
        return parseCursorToList(c);
    }


    /**
     * Get a list of presets that have been tagged as deleted.
     *
     * @return List of presets
     */
    public List<PresetConfig> fetchCloudforDelete() {

        // Rows flagged by updateforDelete; they stay in the table until removed by deleteByGuid,
        // deleteAll or deleteLastPreset.
        final Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_DELETED + " = 1 ", null);

        return parseCursorToList(c);
    }

    /**
     * Lazy caches: null means not loaded yet, while an empty list means loaded with no rows. No
     * insert, update or delete method in this class resets them.
     */
    List<PresetConfig> cachedPresetZik2 = null;
    List<PresetConfig> cachedPresetZik3 = null;

    /**
     * Repeated calls return the same list instance until refreshPresetZik2 replaces it.
     */
    public List<PresetConfig> fetchPresetZik2() {
        if (cachedPresetZik2 == null) {
            refreshPresetZik2();
        }
        return cachedPresetZik2;
    }

    public void refreshPresetZik2() {
        // Rows with zik_version stored as SQL NULL, which update can write, match neither test.
        // Results are sorted by name, ignoring case.
        Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE +
                "(" + KEY_ZIK_VERSION + " = '2' OR " + KEY_ZIK_VERSION + " = 'null') " +      //also matches versions stored as the text 'null'
                "AND (" + KEY_DELETED + " = '0')" + " order by " + KEY_NAME + " collate nocase", null);
        cachedPresetZik2 = parseCursorToList(c);
    }

    public List<PresetConfig> fetchPresetZik3() {
        if (cachedPresetZik3 == null) {
            refreshPresetZik3();
        }
        return cachedPresetZik3;
    }

    /**
     * Only the exact version text 3 is matched; soft-deleted rows are excluded and names are
     * sorted ignoring case.
     */
    public void refreshPresetZik3() {
        Cursor c = mDb.rawQuery(TAG_SELECT_FROM + TABLE_NAME + TAG_WHERE + KEY_ZIK_VERSION + " = '3' AND " +
                "" + KEY_DELETED + " = '0'" + " order by " + KEY_NAME + " collate nocase", null);
        cachedPresetZik3 = parseCursorToList(c);
    }

    /**
     * Reloads both caches so changes made through this adapter become visible to fetchPresetZik2
     * and fetchPresetZik3.
     */
    public void refreshAllPresets() {
        refreshPresetZik2();
        refreshPresetZik3();
    }

    /**
     * Never returns null. If populateObject throws, the loop stops, the error is logged and the
     * rows parsed so far are returned. The cursor is closed in finally, so callers must not reuse
     * it.
     */
    @Override
    protected List<PresetConfig> parseCursorToList(final Cursor c) {
        List<PresetConfig> mList = new ArrayList<PresetConfig>();
        try {
            while (c.moveToNext()) {
                PresetConfig pp = populateObject(c);
                mList.add(pp);
            }

        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        } finally {
            c.close();
        }
        return mList;
    }


    /**
     * Reads only the first row. It returns null for an empty result or when populateObject throws,
     * and closes the cursor either way.
     */
    private PresetConfig parseCursorToObj(final Cursor c) {
        PresetConfig pp = null;
        try {
            if (c.moveToNext()) {
                pp = populateObject(c);
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        } finally {
            c.close();
        }
        return pp;
    }

    /**
     * Same error handling as parseCursorToList, but the result is a ConcurrentLinkedQueue.
     */
    private ConcurrentLinkedQueue<PresetConfig> parseCursorToQueue(final Cursor c) {
        ConcurrentLinkedQueue<PresetConfig> mList = new ConcurrentLinkedQueue<PresetConfig>();
        try {
            while (c.moveToNext()) {
                PresetConfig pp = populateObject(c);
                mList.add(pp);
            }

        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        } finally {
            c.close();
        }
        return mList;
    }

    /**
     * Column indexes are looked up by name for each row; a missing column, as in a pre-V_16
     * layout, throws IllegalArgumentException, which the calling parser catches.
     */
    private PresetConfig populateObject(Cursor c) {
        final int _idIndex = c.getColumnIndexOrThrow("_id");
        final int preset_typeIndex = c.getColumnIndexOrThrow(KEY_PRESET_TYPE);
        final int nameIndex = c.getColumnIndexOrThrow(KEY_NAME);
        final int eq_bandsIndex = c.getColumnIndexOrThrow(KEY_EQ_BANDS);
        final int room_angleIndex = c.getColumnIndexOrThrow(KEY_ROOM_ANGLE);
        final int guidIndex = c.getColumnIndexOrThrow(KEY_GUID);
        final int zik_idIndex = c.getColumnIndexOrThrow(KEY_ZIK_ID);
        final int room_sizeIndex = c.getColumnIndexOrThrow(KEY_ROOM_SIZE);
        final int genreIndex = c.getColumnIndexOrThrow(KEY_GENRE);
        final int artistIndex = c.getColumnIndexOrThrow(KEY_ARTIST);
        final int albumIndex = c.getColumnIndexOrThrow(KEY_ALBUM);
        final int songIndex = c.getColumnIndexOrThrow(KEY_SONG);
        final int descIndex = c.getColumnIndexOrThrow(KEY_DESC);
        final int zikVersion = c.getColumnIndexOrThrow(KEY_ZIK_VERSION);
        final int ownerIndex = c.getColumnIndexOrThrow(KEY_OWNER);
        final int fullnameIndex = c.getColumnIndexOrThrow(KEY_FULLNAME);
        final int userGuidIndex = c.getColumnIndexOrThrow(KEY_USER_GUID);
        final int displayIndex = c.getColumnIndexOrThrow(KEY_DISPLAY_NAME);
        final int adIndex = c.getColumnIndexOrThrow(KEY_ADS_URL);
        final int deleteIndex = c.getColumnIndexOrThrow(KEY_DELETED);
        final int editIndex = c.getColumnIndexOrThrow(KEY_EDITED);
        final int sharedIndex = c.getColumnIndexOrThrow(KEY_SHARED);
        final int taggedIndex = c.getColumnIndexOrThrow(KEY_TAGGED);
        final int likedIndex = c.getColumnIndexOrThrow(KEY_LIKED);
        final int imageIndex = c.getColumnIndexOrThrow(KEY_IMAGE);
        final int imageFIndex = c.getColumnIndexOrThrow(KEY_IMAGE_FEATURED);

        // _id is a TEXT column that insert fills with a numeric string; getInt converts text such
        // as '12' to 12.
        final int _id = c.getInt(_idIndex);
        final String preset_type = c.getString(preset_typeIndex);
        final String name = c.getString(nameIndex);
        // Bands are split on commas; for example "1.5,-2,0" gives {1.5, -2.0, 0.0}. An entry that
        // fails to parse is logged and left at 0. A NULL eq_bands value throws here and ends
        // parsing of the whole cursor.
        final String[] eq = c.getString(eq_bandsIndex).split(",");
        final float[] eq_bands = new float[eq.length];
        for (int i = 0; i < eq.length; i++) {
            try {
                eq_bands[i] = Float.valueOf(eq[i]);
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
                DLog.e(TAG, "populateObject eq[i]" + eq[i] + " cursor.getString(eq_bandsIndex)" + c.getString(eq_bandsIndex) + " " + i);

            }
        }
        // room_angle is a TEXT column, read as an int.
        final int room_angle = c.getInt(room_angleIndex);
        final String guid = c.getString(guidIndex);
        final int zik_id = c.getInt(zik_idIndex);
        final String description = c.getString(descIndex);
        final String roomSize = c.getString(room_sizeIndex);
        final String genre = c.getString(genreIndex);
        final String artist = c.getString(artistIndex);
        final String album = c.getString(albumIndex);
        final String song = c.getString(songIndex);
        final String versionName = c.getString(zikVersion);
        final String owner = c.getString(ownerIndex);
        final String fullname = c.getString(fullnameIndex);
        final String userGuid = c.getString(userGuidIndex);
        final String display = c.getString(displayIndex);
        final String ads = c.getString(adIndex);
        // Only a stored value of exactly 1 counts as true; 0, NULL or any other number reads as
        // false.
        final boolean shared = (c.getInt(sharedIndex) == 1 ? true : false);
        final boolean deleted = (c.getInt(deleteIndex) == 1 ? true : false);
        final boolean edited = (c.getInt(editIndex) == 1 ? true : false);
        final boolean tagged = (c.getInt(taggedIndex) == 1 ? true : false);
        final boolean liked = (c.getInt(likedIndex) == 1 ? true : false);
        final String image = c.getString(imageIndex);
        final String imageF = c.getString(imageFIndex);

        PresetConfig preset = new PresetConfig();
        preset.setId(_id);
        preset.setZikId(zik_id);
        preset.setPresetType(preset_type);
        preset.setName(name);
        preset.setEqBands(eq_bands);
        preset.setRoomAngle(room_angle);
        preset.setGuid(guid);
        preset.setDescription(description);
        preset.setZikVersion(versionName);
        // Concert hall mode is not stored; it is inferred from a non-empty room size. Because
        // insert stores an empty string for a null size, such a preset reads back with the mode
        // off.
        preset.setConcertHallEnabled(!TextUtils.isEmpty(roomSize));
        preset.setRoomSize(roomSize);
        preset.setGenre(genre);
        preset.setArtist(artist);
        preset.setAlbum(album);
        preset.setSong(song);
        preset.setShared(shared);
        preset.setEdited(edited);
        preset.setDeleted(deleted);
        preset.setTagged(tagged);
        preset.setLiked(liked);
        preset.setCoverImage(image);
        preset.setFeaturedImage(imageF);
        preset.setArtistOwner(owner);
        preset.setFullname(fullname);
        preset.setUserGuid(userGuid);
        preset.setDisplayName(display);
        preset.setAdsUrl(ads);

        return preset;
    }




    /**
     * Sets the guid on the row with the highest ROWID, so it must follow the matching insert.
     */
    public void syncGuid(String guid) {
        DLog.e(TAG, "syncGUID guid " + guid);
        String query = TAG_SELECT_ROWID +
                TABLE_NAME + TAG_ORDER_BY;
        Cursor c = mDb.rawQuery(query, null);
        long lastRow = -1;
        if (c.moveToFirst()) {
            lastRow = c.getLong(0);
        }
        c.close();
        // _id is a TEXT primary key, so ROWID is a separate value; the update changes a row only
        // when its _id text equals its ROWID. On an empty table lastRow stays -1 and nothing
        // changes.
        String strFilter = "_id" + "=" + lastRow;
        ContentValues args = new ContentValues();
        args.put(KEY_GUID, guid);
        int rowAffected = mDb.update(TABLE_NAME, args, strFilter, null);

        DLog.i(TAG, ROWS_AFFECTED + rowAffected);
    }

    /**
     * Returns the highest ROWID in the table, or -1 when it is empty.
     */
    public long getLastRow() {
        String query = TAG_SELECT_ROWID +
                TABLE_NAME + TAG_ORDER_BY;
        Cursor c = mDb.rawQuery(query, null);
        long lastRow = -1;
        if (c.moveToFirst()) {
            lastRow = c.getLong(0);
        }
        c.close();
        return lastRow;
    }

    /**
     * Hard delete of every row with this guid, unlike the soft delete in updateforDelete.
     */
    public void deleteByGuid(String argGuid) {

        DLog.e(TAG, "delete " + argGuid);
        int rowAffected = mDb.delete(TABLE_NAME, KEY_GUID + " = ?", new String[]{String.valueOf(argGuid)});
        DLog.i(TAG, "deleteByGuid rowAffected=" + rowAffected);
    }

    /**
     * Same last-row lookup as syncGuid, but lastRow is bound as a string, and the zik id is stored
     * as text in the INTEGER column, which converts numeric text to a number.
     */
    public void syncZikId(String zikId) {
        String query = TAG_SELECT_ROWID +
                TABLE_NAME + TAG_ORDER_BY;
        Cursor c = mDb.rawQuery(query, null);
        long lastRow = -1;
        if (c.moveToFirst()) {
            lastRow = c.getLong(0);
        }
        c.close();
        DLog.i(TAG, "syncZIK_ID" + zikId);
        ContentValues args = new ContentValues();
        args.put(KEY_ZIK_ID, zikId);
        int rowAffected = mDb.update(TABLE_NAME, args, "_id" + "=?", new String[]{String.valueOf(lastRow)});
        DLog.i(TAG, ROWS_AFFECTED + rowAffected + " lastId " + lastRow);
    }

    /**
     * Removes the row whose _id equals the highest ROWID. When the table is empty the id is -1 and
     * no row matches.
     */
    public void deleteLastPreset() {
        long id = getLastRow();

        DLog.e(TAG, "deleteLastPreset lastId " + id);
        int rowsDeleted = mDb.delete(TABLE_NAME, "_id" + " = " + id, null);
        DLog.w(TAG, ROWS_AFFECTED + rowsDeleted);
    }

    /**
     * Matches by _id; logs how many rows changed but returns nothing, so the caller cannot tell
     * whether the id matched.
     */
    public void updateZikId(int id, String zikId) {
        String strFilter = "_id" + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_ZIK_ID, zikId);
        int rowAffected = mDb.update(TABLE_NAME, args, strFilter, null);
        DLog.w(TAG, "updateZIK_ID rows affected= " + rowAffected + " zik_id " + zikId + " id " + id);
    }

    /**
     * Update the preset
     *
     * @param presetConfig
     */
    public void update(PresetConfig presetConfig) {

        // Matches by _id. preset_type, guid, zik_id, artist_owner, user_guid, display_name and
        // ads_url are not written, so they keep their stored values.
        DLog.e(TAG, "update" + presetConfig.toZikStringDownload());

        presetConfig.setTagged(!TextUtils.isEmpty(presetConfig.getSong()) || !TextUtils.isEmpty(presetConfig.getArtist())
                || !TextUtils.isEmpty(presetConfig.getAlbum()) || !TextUtils.isEmpty(presetConfig.getGenre()));
        // Values are bound through ContentValues, so no quote doubling is needed. Null getters
        // store SQL NULL here, whereas insert writes empty strings.
        String strFilter = "_id" + "=" + presetConfig.getId();
        ContentValues args = new ContentValues();

        args.put(KEY_NAME, presetConfig.getName());
        args.put(KEY_EQ_BANDS, presetConfig.getEqString());
        args.put(KEY_ROOM_ANGLE, presetConfig.getRoomAngle());
        args.put(KEY_ROOM_SIZE, presetConfig.getRoomSize());
        args.put(KEY_GENRE, presetConfig.getGenre());
        args.put(KEY_ARTIST, presetConfig.getArtist());
        args.put(KEY_ALBUM, presetConfig.getAlbum());
        args.put(KEY_SONG, presetConfig.getSong());
        args.put(KEY_DESC, presetConfig.getDescription());
        args.put(KEY_ZIK_VERSION, presetConfig.getZikVersion());
        args.put(KEY_IMAGE, presetConfig.getCoverImage());
        args.put(KEY_IMAGE_FEATURED, presetConfig.getFeaturedImage());
        args.put(KEY_FULLNAME, presetConfig.getFullname());
        args.put(KEY_SHARED, presetConfig.isShared() ? 1 : 0);
        args.put(KEY_DELETED, presetConfig.isDeleted() ? 1 : 0);
        args.put(KEY_EDITED, presetConfig.isEdited() ? 1 : 0);
        args.put(KEY_TAGGED, presetConfig.isTagged() ? 1 : 0);
        args.put(KEY_LIKED, presetConfig.isLiked() ? 1 : 0);
        // The number of changed rows is discarded; an id with no row leaves the table unchanged
        // without error.
        mDb.update(TABLE_NAME, args, strFilter, null);
    }

}
