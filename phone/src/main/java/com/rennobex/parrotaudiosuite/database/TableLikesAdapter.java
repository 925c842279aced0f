/*
 * Records per-token like states for presets in the likes table and reads them back as Like
 * objects. replaceOrInsert looks up the row for a preset guid and token pair. It updates that
 * row's liked flag when found and otherwise calls the PresetConfig insert. The two insert
 * overloads choose ids differently: the PresetConfig one asks the base class, while the
 * LikeRequest one takes the highest ROWID plus one.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.Like;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TableLikesAdapter, handle likes table operations.
 */
public class TableLikesAdapter extends ADataBase {
	private static final String TAG = TableLikesAdapter.class.getSimpleName();

	public static final String TABLE_NAME = "likes";

	public static final String KEY_GUID = "guid";
	public static final String KEY_LIKED = "liked";
	public static final String KEY_TOKEN = "token";

	/**
	 * liked holds 1 or 0, and populateObject treats only 1 as liked.
	 */
	public static final String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " TEXT PRIMARY KEY" + ", " + KEY_GUID + " TEXT" + ", " + KEY_LIKED + " INTEGER" + ", " + KEY_TOKEN + " TEXT" + ")";

	public TableLikesAdapter(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public void insert(PresetConfig preset, String token) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, getLastIdIncremented());
		initialValues.put(KEY_LIKED, preset.isLiked() ? 1 : 0);
		initialValues.put(KEY_GUID, preset.getGuid());
		initialValues.put(KEY_TOKEN, token);

		mDb.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * Unlike the other overload, this one derives the id from the table itself. If the latest
	 * ROWID is 7, the new row gets id 8; an empty table gives 1.
	 */
	public void insert(LikeRequest like, String token) {
		DLog.e(TAG, "insert");

		long id = 0;
		// ROWID is SQLite's internal row number, not the id column, so ids written by the other
		// insert overload can differ from it.
		String query = "SELECT ROWID from " + TABLE_NAME + " order by ROWID DESC limit 1";

		Cursor cursor = mDb.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			id = cursor.getLong(0);
		}
		// The cursor is closed before the insert, since only the single ROWID value was needed.
		cursor.close();

		id += 1;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, id);
		initialValues.put(KEY_LIKED, like.isLike() ? 1 : 0);
		initialValues.put(KEY_GUID, like.getPresetGuid());
		initialValues.put(KEY_TOKEN, token);

		mDb.insert(TABLE_NAME, null, initialValues);
	}

	@Override
	protected List<Like> parseCursorToList(Cursor cursor) {
		List<Like> objects = new ArrayList<Like>();
		try {
			// A failing row stops the loop. Rows read before it are returned, the exception is
			// logged, and the cursor is closed in every case.
			while (cursor.moveToNext()) {
				objects.add(populateObject(cursor));
			}
		} catch (Exception e) {
			DLog.e(TAG, TAG, e);
		} finally {
			cursor.close();
		}
		return objects;
	}

	private Like populateObject(Cursor cursor) {

		int idColumnIndex = cursor.getColumnIndexOrThrow(KEY_ID);
		int keyGuidIndex = cursor.getColumnIndexOrThrow(KEY_GUID);
		int keyLikedIndex = cursor.getColumnIndexOrThrow(KEY_LIKED);
		int keyTokenIndex = cursor.getColumnIndexOrThrow(KEY_TOKEN);

		int id = cursor.getInt(idColumnIndex);
		String guid = cursor.getString(keyGuidIndex);
		// Any stored value other than 1 counts as not liked.
		boolean liked = cursor.getInt(keyLikedIndex) == 1 ? true : false;
		String token = cursor.getString(keyTokenIndex);

		Like object = new Like();
		object.setId(id);
		object.setLiked(liked);
		object.setGuid(guid);
		object.setToken(token);

		return object;
	}

	public void replaceOrInsert(PresetConfig presetConfig, String token) {
		// A match needs both guid and token, so the same preset liked under another token gets its
		// own row.
		String query = "select * from " + TABLE_NAME + " where " + KEY_GUID + "=? and " + KEY_TOKEN + "=?";
		// String.valueOf turns a null token into the text null, so such a call matches only rows
		// whose token is that text.
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(presetConfig.getGuid()), String.valueOf(token)});
		// Only the first matching row is changed, and only its liked flag; with no match a full
		// row is inserted.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			Like object = populateObject(cursor);

			String rowKey = KEY_ID + "=" + object.getId();
			ContentValues args = new ContentValues();

			args.put(KEY_LIKED, presetConfig.isLiked() ? 1 : 0);

			int rowAffected = mDb.update(TABLE_NAME, args, rowKey, null);

			DLog.e(TAG, "replaceOrInsert UPDATE");
			DLog.e(TAG, "replaceOrInsert rowAffected " + rowAffected);
		} else {
			insert(presetConfig, token);
		}
		// The cursor is closed after both branches, because the update branch reads from it
		// through populateObject.
		cursor.close();
	}
}
