/*
 * Caches featured presets in the featured_presets table. insert writes one PresetConfig as a
 * hand-built INSERT ... SELECT statement. fetchAllPaired reads every row back through
 * parseCursorToList and populateObject, then hands the list to
 * CloudOptions.convertToPairedPresets. Two create statements are kept, one without and one with
 * the zik_version column. Both insert and populateObject use zik_version, so they need a table
 * built from QUERY_CREATE_TABLE_V_13.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.PairPresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TableFeaturedPresetAdapter, handle featured_presets table operations.
 */
public class TableFeaturedPresetAdapter extends ADataBase {

	public static final String TABLE_NAME = "featured_presets";

	public static final String KEY_PRESET_TYPE = "preset_type";
	public static final String KEY_NAME = "name";
	public static final String KEY_EQ_BANDS = "eq_bands";
	public static final String KEY_ROOM_ANGLE = "room_angle";
	public static final String KEY_GUID = "guid";
	public static final String KEY_ZIK_ID = "zik_id";
	public static final String KEY_ROOM_SIZE = "room_size";
	public static final String KEY_GENRE = "genre";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_SONG = "song";
	public static final String KEY_DESC = "description";
	public static final String KEY_OWNER = "artist_owner";
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_ADS_URL = "ads_url";
	public static final String KEY_SHARED = "shared";
	public static final String KEY_IMAGE_FEATURED = "featured_image_path";
	public static final String KEY_IMAGE = "image_path";
	public static final String KEY_ZIK_VERSION = "zik_version";

	/**
	 * AS and COMMA carry the quotes that close one literal and open the next, so each value is
	 * written as 'value' AS 'column' and consecutive pairs are joined by ' , '.
	 */
	private static final String AS = "' AS '";
	private static final String COMMA = "' , '";
	/**
	 * The type tags include the trailing comma and space, so only the last column, which is typed
	 * without a tag, closes the list.
	 */
	private static final String TAG_TEXT = " TEXT, ";
	private static final String TAG_INTEGER = " INTEGER, ";

	/**
	 * Older layout without zik_version: 19 columns, while insert produces 20 values that fit the
	 * V_13 layout.
	 */
	public static final String QUERY_CREATE_TABLE_V_11 = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " TEXT PRIMARY KEY" + ", " + KEY_PRESET_TYPE + TAG_TEXT + KEY_NAME + TAG_TEXT + KEY_EQ_BANDS + TAG_TEXT + KEY_ROOM_ANGLE + TAG_TEXT + KEY_GUID + TAG_TEXT + KEY_ZIK_ID + TAG_INTEGER + KEY_ROOM_SIZE + TAG_INTEGER + KEY_GENRE + TAG_TEXT + KEY_ARTIST + TAG_TEXT + KEY_ALBUM + TAG_TEXT + KEY_SONG + TAG_TEXT + KEY_DESC + TAG_TEXT + KEY_OWNER + TAG_TEXT + KEY_DISPLAY_NAME + TAG_TEXT + KEY_ADS_URL + TAG_TEXT + KEY_SHARED + TAG_INTEGER + KEY_IMAGE_FEATURED + TAG_TEXT + KEY_IMAGE + " TEXT" + ")";

	/**
	 * Same layout with zik_version added after description. This column order must stay aligned
	 * with the order of values in insert.
	 */
	public static final String QUERY_CREATE_TABLE_V_13 = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " TEXT PRIMARY KEY" + ", " + KEY_PRESET_TYPE + TAG_TEXT + KEY_NAME + TAG_TEXT + KEY_EQ_BANDS + TAG_TEXT + KEY_ROOM_ANGLE + TAG_TEXT + KEY_GUID + TAG_TEXT + KEY_ZIK_ID + TAG_INTEGER + KEY_ROOM_SIZE + TAG_INTEGER + KEY_GENRE + TAG_TEXT + KEY_ARTIST + TAG_TEXT + KEY_ALBUM + TAG_TEXT + KEY_SONG + TAG_TEXT + KEY_DESC + TAG_TEXT + KEY_ZIK_VERSION + TAG_TEXT + KEY_OWNER + TAG_TEXT + KEY_DISPLAY_NAME + TAG_TEXT + KEY_ADS_URL + TAG_TEXT + KEY_SHARED + TAG_INTEGER + KEY_IMAGE_FEATURED + TAG_TEXT + KEY_IMAGE + " TEXT" + ")";

	public TableFeaturedPresetAdapter(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * getName must not be null, because replace is called on it directly. Other optional text
	 * fields fall back to an empty string, and a null zik version falls back to "2". Every single
	 * quote inside a value is doubled so it stays inside its literal; for example, the name Rock'n
	 * Roll is written as 'Rock''n Roll'.
	 */
	public void insert(PresetConfig preset) throws Exception {

		StringBuilder rawSB = new StringBuilder();
		// SQLite fills INSERT ... SELECT by position, not by the AS aliases, so the values must
		// follow the V_13 column order exactly. The text begins SELECT '<new id>' AS '<id column>'
		// , '<preset type>' AS 'preset_type' , and so on. shared is written as 1 or 0. Every
		// value, numbers included, is a quoted literal; SQLite's column affinity stores
		// numeric-looking text in INTEGER columns such as zik_id as numbers.
		rawSB.append("INSERT INTO ").append(TABLE_NAME).append(" SELECT ").append("'").append(getLastIdIncremented()).append(AS).append(KEY_ID).append(COMMA).append(String.valueOf(preset.getPresetType()).replace("'", "''")).append(AS).append(KEY_PRESET_TYPE).append(COMMA).append(preset.getName().replace("'", "''")).append(AS).append(KEY_NAME).append(COMMA).append(String.valueOf(preset.getEqString()).replace("'", "''")).append(AS).append(KEY_EQ_BANDS).append(COMMA).append(preset.getRoomAngle()).append(AS).append(KEY_ROOM_ANGLE).append(COMMA).append(String.valueOf(preset.getGuid()).replace("'", "''")).append(AS).append(KEY_GUID).append(COMMA).append(preset.getZikId()).append(AS).append(KEY_ZIK_ID).append(COMMA).append(preset.getRoomSize() != null ? preset.getRoomSize().replace("'", "''") : "").append(AS).append(KEY_ROOM_SIZE).append(COMMA).append(preset.getGenre() != null ? preset.getGenre().replace("'", "''") : "").append(AS).append(KEY_GENRE).append(COMMA).append(preset.getArtist() != null ? preset.getArtist().replace("'", "''") : "").append(AS).append(KEY_ARTIST).append(COMMA).append(preset.getAlbum() != null ? preset.getAlbum().replace("'", "''") : "").append(AS).append(KEY_ALBUM).append(COMMA).append(preset.getSong() != null ? preset.getSong().replace("'", "''") : "").append(AS).append(KEY_SONG).append(COMMA).append(preset.getDescription() != null ? preset.getDescription().replace("'", "''") : "").append(AS).append(KEY_DESC).append(COMMA).append(preset.getZikVersion() != null ? preset.getZikVersion().replace("'", "''") : "2").append(AS).append(KEY_ZIK_VERSION).append(COMMA).append(preset.getArtistOwner() != null ? preset.getArtistOwner().replace("'", "''") : "").append(AS).append(KEY_OWNER).append(COMMA).append(preset.getDisplayName() != null ? preset.getDisplayName().replace("'", "''") : "").append(AS).append(KEY_DISPLAY_NAME).append(COMMA).append(preset.getAdsUrl() != null ? preset.getAdsUrl().replace("'", "''") : "").append(AS).append(KEY_ADS_URL).append(COMMA).append(preset.isShared() == true ? 1 : 0).append(AS).append(KEY_SHARED).append(COMMA).append(String.valueOf(preset.getFeaturedImage()).replace("'", "''")).append(AS).append(KEY_IMAGE_FEATURED).append(COMMA).append(String.valueOf(preset.getCoverImage()).replace("'", "''")).append(AS).append(KEY_IMAGE).append("'");

		// execSQL returns nothing, so a failed insert reaches the caller only as the SQLException
		// it throws.
		mDb.execSQL(rawSB.toString());

	}

	public List<PairPresetConfig> fetchAllPaired() {
		// No WHERE or ORDER BY clause, so every cached row is returned in whatever order SQLite
		// yields.
		String query = "SELECT * from " + TABLE_NAME;

		Cursor cursor = mDb.rawQuery(query, null);

		// parseCursorToList closes the cursor, so nothing here touches it after this call.
		return CloudOptions.convertToPairedPresets(parseCursorToList(cursor));
	}

	@Override
	protected List<PresetConfig> parseCursorToList(Cursor cursor) {
		List<PresetConfig> objects = new ArrayList<PresetConfig>();
		try {
			// A row that throws ends the loop. Earlier presets are kept, the error is logged, and
			// the cursor is closed in every case.
			while (cursor.moveToNext()) {
				objects.add(populateObject(cursor));
			}
		} catch (Exception e) {
			DLog.e(ADataBase.class.getSimpleName(), ADataBase.class.getSimpleName(), e);
		} finally {
			cursor.close();
		}
		return objects;
	}

	/**
	 * Reads one row by column name. Id, room angle and zik id are read as ints, room size as a
	 * string, and shared is true only when it holds exactly 1.
	 */
	private PresetConfig populateObject(Cursor cursor) {

		int idColumnIndex = cursor.getColumnIndexOrThrow(KEY_ID);
		int keyPresetType = cursor.getColumnIndexOrThrow(KEY_PRESET_TYPE);
		int keyName = cursor.getColumnIndexOrThrow(KEY_NAME);
		int keyEq = cursor.getColumnIndexOrThrow(KEY_EQ_BANDS);
		int keyRoomAngle = cursor.getColumnIndexOrThrow(KEY_ROOM_ANGLE);
		int keyGuid = cursor.getColumnIndexOrThrow(KEY_GUID);
		int keyZikId = cursor.getColumnIndexOrThrow(KEY_ZIK_ID);
		int keyRoomSize = cursor.getColumnIndexOrThrow(KEY_ROOM_SIZE);
		int keyGenre = cursor.getColumnIndexOrThrow(KEY_GENRE);
		int keyArtist = cursor.getColumnIndexOrThrow(KEY_ARTIST);
		int keyAlbum = cursor.getColumnIndexOrThrow(KEY_ALBUM);
		int keySong = cursor.getColumnIndexOrThrow(KEY_SONG);
		int keyDescription = cursor.getColumnIndexOrThrow(KEY_DESC);
		int keyZikVersion = cursor.getColumnIndexOrThrow(KEY_ZIK_VERSION);
		int keyArtistOwner = cursor.getColumnIndexOrThrow(KEY_OWNER);
		int keyDisplayName = cursor.getColumnIndexOrThrow(KEY_DISPLAY_NAME);
		int as = cursor.getColumnIndexOrThrow(KEY_ADS_URL);
		int is = cursor.getColumnIndexOrThrow(KEY_SHARED);
		int ip = cursor.getColumnIndexOrThrow(KEY_IMAGE);
		int ifp = cursor.getColumnIndexOrThrow(KEY_IMAGE_FEATURED);

		int id = cursor.getInt(idColumnIndex);
		String presetType = cursor.getString(keyPresetType);
		String name = cursor.getString(keyName);

		// eq_bands holds a comma-separated list, and each entry becomes one band. A null value
		// makes split throw, which aborts parseCursorToList at this row.
		String[] eqStrings = cursor.getString(keyEq).split(",");
		float[] eqBands = new float[eqStrings.length];

		for (int i = 0; i < eqStrings.length; i++) {
			try {
				eqBands[i] = Float.valueOf(eqStrings[i]);
			} catch (Exception e) {
				DLog.e(ADataBase.class.getSimpleName(), ADataBase.class.getSimpleName(), e);
			}
		}

		int roomAngle = cursor.getInt(keyRoomAngle);
		String guid = cursor.getString(keyGuid);
		int zikId = cursor.getInt(keyZikId);

		String description = cursor.getString(keyDescription);
		String zikVersion = cursor.getString(keyZikVersion);
		String roomSize = cursor.getString(keyRoomSize);
		String genre = cursor.getString(keyGenre);
		String artist = cursor.getString(keyArtist);
		String album = cursor.getString(keyAlbum);
		String song = cursor.getString(keySong);

		String owner = cursor.getString(keyArtistOwner);
		String displayName = cursor.getString(keyDisplayName);
		String admobUrl = cursor.getString(as);

		// Any stored value other than 1 gives false.
		boolean isShared = cursor.getInt(is) == 1 ? true : false;
		String imagePath = cursor.getString(ip);
		String imageFeaturedPath = cursor.getString(ifp);

		PresetConfig object = new PresetConfig();
		object.setId(id);

		object.setZikId(zikId);
		object.setPresetType(presetType);
		object.setName(name);
		object.setEqBands(eqBands);
		object.setRoomAngle(roomAngle);
		object.setGuid(guid);

		object.setDescription(description);
		object.setZikVersion(zikVersion);
		object.setRoomSize(roomSize);
		object.setGenre(genre);
		object.setArtist(artist);
		object.setAlbum(album);
		object.setSong(song);
		object.setShared(isShared);
		object.setCoverImage(imagePath);
		object.setFeaturedImage(imageFeaturedPath);

		object.setArtistOwner(owner);
		object.setDisplayName(displayName);
		object.setAdsUrl(admobUrl);

		return object;
	}

}
