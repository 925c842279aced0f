/*
 * Stores one avatar per profile guid in the avatar table and maps rows back to ProfileOffline
 * objects. Writers call insert or replaceOrInsert with a ProfileInfo and a token. replaceOrInsert
 * first queries by guid, then either updates the avatar of the row it finds or falls back to
 * insert. Reads go through parseCursorToList, which calls populateObject once per row. Both depend
 * on the column names declared next to the create statement.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ProfileOffline;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TableAvatarAdapter, handle avatar table operations.
 */
public class TableAvatarAdapter extends ADataBase {
	private static final String TAG = TableAvatarAdapter.class.getSimpleName();

	public static final String TABLE_NAME = "avatar";

	public static final String KEY_GUID = "guid";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_TOKEN = "token";

	/**
	 * Readers look columns up by name, so column order here matters only to SELECT * results, not
	 * to populateObject.
	 */
	public static final String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " TEXT PRIMARY KEY" + ", " + KEY_GUID + " TEXT" + ", " + KEY_AVATAR + " TEXT" + ", " + KEY_TOKEN + " TEXT" + ")";

	public TableAvatarAdapter(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public void insert(ProfileInfo profileInfo, String token) {
		ContentValues initialValues = new ContentValues();
		// The row id comes from the base class's getLastIdIncremented, not from SQLite, because
		// the id column is TEXT and not an auto-filled rowid.
		initialValues.put(KEY_ID, getLastIdIncremented());
		initialValues.put(KEY_GUID, profileInfo.getGuid());
		initialValues.put(KEY_AVATAR, profileInfo.getAvatar());
		initialValues.put(KEY_TOKEN, token);

		mDb.insert(TABLE_NAME, null, initialValues);
	}

	@Override
	protected List<ProfileOffline> parseCursorToList(Cursor cursor) {
		List<ProfileOffline> objects = new ArrayList<ProfileOffline>();
		try {
			// Any exception while reading ends the loop and is logged, and the rows read so far
			// are returned. The cursor is closed in every case, so callers must not use it
			// afterwards.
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

	private ProfileOffline populateObject(Cursor cursor) {

		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, which
		// parseCursorToList turns into a shortened list.
		int idColumnIndex = cursor.getColumnIndexOrThrow(KEY_ID);
		int keyGuidIndex = cursor.getColumnIndexOrThrow(KEY_GUID);
		int keyAvatarIndex = cursor.getColumnIndexOrThrow(KEY_AVATAR);
		int keyTokenIndex = cursor.getColumnIndexOrThrow(KEY_TOKEN);

		int id = cursor.getInt(idColumnIndex);
		String guid = cursor.getString(keyGuidIndex);
		String avatar = cursor.getString(keyAvatarIndex);
		String token = cursor.getString(keyTokenIndex);

		ProfileOffline object = new ProfileOffline();
		object.setId(id);
		object.setAvatar(avatar);
		object.setGuid(guid);
		object.setToken(token);

		return object;
	}

	public void replaceOrInsert(ProfileInfo profileInfo, String token) {
		String query = "select * from " + TABLE_NAME + " where " + KEY_GUID + "=?";
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(profileInfo.getGuid())});
		// Only the first matching row is changed, and only its avatar, so its stored token stays
		// as it was even when a different token is passed. With no match, a full new row is
		// written with the given token.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			ProfileOffline object = populateObject(cursor);

			// For a found row with id 3 the where clause is the id column name followed by =3, so
			// no selection arguments are needed.
			String rowKey = KEY_ID + "=" + object.getId();
			ContentValues args = new ContentValues();

			args.put(KEY_AVATAR, profileInfo.getAvatar());

			int rowAffected = mDb.update(TABLE_NAME, args, rowKey, null);

			DLog.e(TAG, "replaceOrInsert UPDATE");
			DLog.e(TAG, "replaceOrInsert rowAffected " + rowAffected);
		} else {
			insert(profileInfo, token);
		}
		// The cursor is closed only after both branches, because populateObject reads from it in
		// the update branch.
		cursor.close();
	}

}
